// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): a copy of
// the data at a location (or selected by a query) when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    /** Tree form: a Map (children in order), a leaf, or null when nothing is there. */
    final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public boolean exists() {
        return mNode != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mNode instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) mNode).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** HashMap for objects, ArrayList for lists, Long for whole numbers, Double, Boolean or String. */
    public Object getValue() {
        return ClassMapper.toPlain(mNode);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ClassMapper.convert(getValue(), valueType);
    }
}
