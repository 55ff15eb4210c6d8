// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of a node of the in-memory
// tree (children in query order for a query, key order otherwise).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.*;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    /** HashMap, ArrayList, String, Long, Double, Boolean or null: a copy. */
    @Nullable
    public Object getValue() {
        return Values.toPlain(value);
    }

    /** The value as a bean (by setters or public fields, unknown keys skipped), a boxed number, String... */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        return new DataSnapshot(ref.child(path), Values.get(value, Values.split(path), 0));
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (String k : Values.keys(value)) out.add(new DataSnapshot(ref.child(k), ((Map<?, ?>) value).get(k)));
        return out;
    }
}
