// Stand-in for Firebase Realtime Database's value mapping: Java values to the tree (objects by their
// public getters and fields) and back (objects through the no-arg constructor and setters).
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ClassMapper {

    private static final String TAG = "ClassMapper";

    /** A written value in tree form; null values and empty objects are absent. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            double d = n.doubleValue();
            boolean fraction = value instanceof Double || value instanceof Float;
            return !fraction || (d == Math.rint(d) && Math.abs(d) < 9.2e18) ? (Object) n.longValue() : (Object) d;
        }
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            // Any key is turned into a string with String.valueOf, while real Firebase throws a
            // DatabaseException for a map whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(i++), item);
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            try {
                // Annotations such as @Exclude and @PropertyName are not read here, unlike real
                // Firebase, which skips or renames those properties.
                for (Method m : value.getClass().getMethods()) {
                    String name = propertyName(m.getName(), "get", "is");
                    if (name != null && m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                        put(map, name, m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) put(map, f.getName(), f.get(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    /** getFooBar/isFooBar/setFooBar to fooBar (a leading upper-case run is lower-cased), else null. */
    private static String propertyName(String method, String... prefixes) {
        for (String prefix : prefixes) {
            if (method.startsWith(prefix) && method.length() > prefix.length()) {
                char[] chars = method.substring(prefix.length()).toCharArray();
                for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
                return new String(chars);
            }
        }
        return null;
    }

    /** Tree form to plain values: HashMap, or ArrayList where the keys are mostly 0..n-1. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer i = FirebaseDatabase.intKey((String) key);
            max = i == null || i < 0 ? Integer.MAX_VALUE : Math.max(max, i);
            if (max == Integer.MAX_VALUE) break;
        }
        if (max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), toPlain(e.getValue()));
        return result;
    }

    /** A plain value as the given type: numbers narrowed, lists and maps by element type, objects by setters. */
    static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (List.class.isAssignableFrom(raw) && value instanceof List) {
                ArrayList<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(convert(item, args[0]));
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), convert(e.getValue(), args[1]));
                return map;
            }
            throw fail(value, raw);
        }
        if (!(type instanceof Class)) return value;
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) return value;
        if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            if (cls == String.class ? value instanceof String : value instanceof Boolean) return value;
            throw fail(value, cls);
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(value instanceof Number)) throw fail(value, cls);
            Number n = (Number) value;
            // Narrows without a range check, so a long beyond 32 bits wraps, while real Firebase
            // throws a DatabaseException for a value outside the int range.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == double.class || cls == Double.class) return n.doubleValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            if (cls == short.class || cls == Short.class) return n.shortValue();
            if (cls == byte.class || cls == Byte.class) return n.byteValue();
            throw fail(value, cls);
        }
        if (cls.isEnum() && value instanceof String) {
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw fail(value, cls);
        }
        if ((List.class.isAssignableFrom(cls) && value instanceof List) || (Map.class.isAssignableFrom(cls) && value instanceof Map)) return value;
        if (!(value instanceof Map) || cls.isArray() || cls.isInterface()) throw fail(value, cls);
        return toBean((Map<?, ?>) value, cls);
    }

    private static Object toBean(Map<?, ?> map, Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = null;
                for (Method m : cls.getMethods()) {
                    if (m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers()) && key.equalsIgnoreCase(propertyName(m.getName(), "set"))) {
                        setter = m;
                        break;
                    }
                }
                Field field = null;
                for (Field f : cls.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(key)) field = f;
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                } else {
                    Log.w(TAG, "No setter/field for " + key + " found on class " + cls.getName());
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + cls.getName(), e);
        }
    }

    private static DatabaseException fail(Object value, Class<?> cls) {
        return new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + cls.getName());
    }
}
