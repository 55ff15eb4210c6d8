// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a directory, "firebase-storage" under
// the running Application's files dir (android.app.ActivityThread.currentApplication()), or under
// java.io.tmpdir when there is no Application.
package com.google.firebase.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return instance;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    static File bucket() {
        Context app = application();
        return new File(app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "firebase-storage");
    }
}
