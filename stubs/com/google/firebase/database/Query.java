// Stand-in for Firebase Realtime Database (com.google.firebase.database.Query): a read of the
// in-memory tree, optionally ordered by a child and filtered to one child value.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    final String mOrderBy;
    final boolean mFiltered;
    final Object mEqual;

    Query(FirebaseDatabase database, List<String> path, String orderBy, boolean filtered, Object equal) {
        mDatabase = database;
        mPath = path;
        mOrderBy = orderBy;
        mFiltered = filtered;
        mEqual = equal;
    }

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, path, mFiltered, mEqual);
    }

    public Query equalTo(String value) {
        return new Query(mDatabase, mPath, mOrderBy, true, value);
    }

    public Query equalTo(double value) {
        return new Query(mDatabase, mPath, mOrderBy, true, ClassMapper.toTree(value));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = mDatabase.snapshot(this);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Called at once and again after every write that changes what the query selects. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(this, listener);
        return listener;
    }
}
