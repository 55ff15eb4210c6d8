// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// (child paths with '/'), writes (setValue, updateChildren with path keys, removeValue) that return
// Task<Void>, push() keys that sort in push order, and onDisconnect().
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.*;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        return new DatabaseReference(db, Values.concat(path, Values.split(pathString)));
    }

    /** A new child with a unique, time-ordered key; nothing is written. */
    @NonNull
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes a map, list, String, number, Boolean or bean (by its getters); null removes. */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return db.write(path, Collections.singletonMap("", value));
    }

    /** Sets each entry; keys may be paths below this location. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        return db.write(path, update);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    @NonNull
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }
}
