// Stand-in for Firebase Storage (com.google.firebase.storage.StorageReference): a path in the
// in-memory bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        StringBuilder sb = new StringBuilder(mPath);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(s);
        }
        return new StorageReference(mStorage, sb.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (mStorage) {
            mStorage.mObjects.put(mPath, bytes.clone());
        }
        return new UploadTask(new UploadTask.TaskSnapshot());
    }

    public Task<Uri> getDownloadUrl() {
        synchronized (mStorage) {
            if (!mStorage.mObjects.containsKey(mPath)) return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.parse(toString()));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (mStorage) {
            bytes = mStorage.mObjects.get(mPath);
        }
        if (bytes == null) return Tasks.forException(notFound());
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException("The maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes.clone());
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + mPath);
    }

    @Override
    public String toString() {
        return FirebaseStorage.BUCKET + mPath;
    }
}
