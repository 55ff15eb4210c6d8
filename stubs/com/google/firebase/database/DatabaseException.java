// Stand-in for Firebase Realtime Database's DatabaseException: failed conversions and cancelled listens.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
