// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one
// in-memory JSON tree for the process. Writes apply at once; listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random sRandom = new Random();
    private static long sLastPushTime;
    private static final int[] sLastRandom = new int[12];

    /** Nested TreeMaps (KEY_ORDER) whose leaves are String, Long, Double or Boolean; null when empty. */
    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        // No app setup is needed here, while real Firebase throws IllegalStateException when the
        // default FirebaseApp has not been initialized.
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join(Collections.<String>emptyList(), path));
    }

    static List<String> join(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        // Segments are not checked for the characters . # $ [ ], which make real Firebase throw a
        // DatabaseException for an invalid path.
        for (String s : path.split("/")) {
            if (!s.isEmpty()) result.add(s);
        }
        return Collections.unmodifiableList(result);
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** A push id: 8 characters of time then 12 random ones, so ids sort in creation order. */
    static synchronized String nextPushId() {
        long now = Math.max(System.currentTimeMillis(), sLastPushTime);
        boolean sameTime = now == sLastPushTime;
        sLastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) sLastRandom[i] = sRandom.nextInt(64);
        } else {
            int i = 11;
            for (; i >= 0 && sLastRandom[i] == 63; i--) sLastRandom[i] = 0;
            if (i >= 0) sLastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(sLastRandom[i]);
        return new String(id);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Writes a value already in tree form (null removes) and tells the listeners whose data changed. */
    synchronized void write(List<String> path, Object value) {
        mRoot = set(mRoot, path, 0, value);
        for (final Registration r : mRegistrations) {
            List<String> p = r.query.mPath;
            int n = Math.min(p.size(), path.size());
            if (!p.subList(0, n).equals(path.subList(0, n))) continue;
            final DataSnapshot snapshot = snapshot(r.query);
            if (Objects.equals(snapshot.mNode, r.last)) continue;
            r.last = snapshot.mNode;
            post(new Runnable() {
                @Override
                public void run() {
                    r.listener.onDataChange(snapshot);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (!(node instanceof TreeMap) && value == null) return node;
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    synchronized void listen(Query query, final ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        final DataSnapshot snapshot = snapshot(query);
        r.last = snapshot.mNode;
        mRegistrations.add(r);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A private copy of the data the query selects, its children in the query's order. */
    synchronized DataSnapshot snapshot(final Query query) {
        Object node = copy(get(mRoot, query.mPath));
        DatabaseReference ref = new DatabaseReference(this, query.mPath);
        if (!(node instanceof Map) || (query.mOrderBy == null && !query.mFiltered)) {
            return new DataSnapshot(ref, query.mOrderBy == null && !query.mFiltered ? node : null);
        }
        final List<String> orderBy = query.mOrderBy == null ? Collections.<String>emptyList() : join(Collections.<String>emptyList(), query.mOrderBy);
        final Map<?, ?> children = (Map<?, ?>) node;
        List<String> keys = new ArrayList<>();
        for (Object key : children.keySet()) {
            if (!query.mFiltered || compareValues(get(children.get(key), orderBy), query.mEqual) == 0) keys.add((String) key);
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = compareValues(get(children.get(a), orderBy), get(children.get(b), orderBy));
                return c != 0 ? c : KEY_ORDER.compare(a, b);
            }
        });
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) result.put(key, children.get(key));
        return new DataSnapshot(ref, result.isEmpty() ? null : result);
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) result.put((String) e.getKey(), copy(e.getValue()));
        return result;
    }

    /** Query order of values: absent, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
