// Stand-in for Firebase Storage (com.google.firebase.storage.UploadTask): a finished upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }

    UploadTask(TaskSnapshot snapshot) {
        complete(snapshot, null);
    }
}
