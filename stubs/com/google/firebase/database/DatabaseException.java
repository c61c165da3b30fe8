// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseException): a value
// that can't be written or read as the asked type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
