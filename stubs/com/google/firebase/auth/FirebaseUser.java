// Stand-in for Firebase Auth's FirebaseUser: the signed-in account, which can be deleted.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    /** Deletes this account; it is signed out. */
    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(uid);
    }
}
