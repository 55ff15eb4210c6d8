// Stand-in for Firebase Realtime Database's OnDisconnect: operations kept by the FirebaseDatabase
// engine and run when the client disconnects (goOffline).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    @NonNull
    public Task<Void> removeValue() {
        return db.addOnDisconnect(path, null);
    }
}
