// Stand-in for Firebase Storage (com.google.firebase.storage.UploadTask): a finished upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        private final StorageReference mReference;

        TaskSnapshot(StorageReference reference) {
            mReference = reference;
        }

        public StorageReference getStorage() {
            return mReference;
        }
    }

    UploadTask(TaskSnapshot snapshot) {
        complete(snapshot, null);
    }
}
