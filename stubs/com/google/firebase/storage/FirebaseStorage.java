// Stand-in for Firebase Storage (com.google.firebase.storage.FirebaseStorage): one in-memory bucket
// of byte objects for the process, addressed as gs://<bucket>/<path>.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    static final String BUCKET = "gs://stand-in.appspot.com/";

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    /** Stored objects by path. */
    final Map<String, byte[]> mObjects = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes an address made by StorageReference.getDownloadUrl(). */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith(BUCKET)) throw new IllegalArgumentException("The storage Uri is not in this bucket: " + url);
        return getReference().child(url.substring(BUCKET.length()));
    }
}
