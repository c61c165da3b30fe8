// Stand-in for Firebase Storage (com.google.firebase.storage.StorageException): a missing object or
// one larger than the reader allows.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {

    public StorageException(String message) {
        super(message);
    }
}
