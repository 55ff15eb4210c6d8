// Stand-in for Firebase Auth's AuthResult: the result of a sign-in or registration (the app reads
// the signed-in user through FirebaseAuth.getCurrentUser()).
package com.google.firebase.auth;

public interface AuthResult {
}
