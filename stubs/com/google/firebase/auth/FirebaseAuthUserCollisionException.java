// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email is already in use.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends IllegalStateException {
    public FirebaseAuthUserCollisionException(String code, String message) {
        super(message);
    }
}
