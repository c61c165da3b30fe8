// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseError). The
// in-memory tree refuses no read, so nothing creates one yet.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
