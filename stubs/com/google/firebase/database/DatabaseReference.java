// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference): a
// location in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, false, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, path));
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushId());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        // The write applies at once and the returned task is already complete, while real Firebase
        // completes it only after the server accepts the write.
        mDatabase.write(mPath, ClassMapper.toTree(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        setValue(value);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
