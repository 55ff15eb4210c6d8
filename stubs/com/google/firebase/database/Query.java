// Stand-in for Firebase Realtime Database's Query: a location plus ordering (orderByChild, orderByKey;
// otherwise key order) and range (startAt, endAt, equalTo) in Firebase's order (null, false, true,
// numbers, strings, objects; ties by key). Listeners attach to the FirebaseDatabase engine.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.*;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderChild;   // orderByChild path, or null
    private final boolean byKey;
    private final Object start, end;   // normalized bounds (null is a bound too: the null value)
    private final boolean hasStart, hasEnd;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, false, null, false, null, false);
    }

    private Query(FirebaseDatabase db, List<String> path, String orderChild, boolean byKey,
                  Object start, boolean hasStart, Object end, boolean hasEnd) {
        if (byKey && (hasStart && !(start instanceof String) || hasEnd && !(end instanceof String)))
            throw new IllegalArgumentException("orderByKey() takes only String values in startAt(), endAt() and equalTo()");
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.byKey = byKey;
        this.start = start;
        this.hasStart = hasStart;
        this.end = end;
        this.hasEnd = hasEnd;
    }

    public Query orderByChild(@NonNull String childPath) {
        return new Query(db, path, childPath, false, start, hasStart, end, hasEnd);
    }

    public Query orderByKey() {
        return new Query(db, path, null, true, start, hasStart, end, hasEnd);
    }

    public Query startAt(double value) {
        return new Query(db, path, orderChild, byKey, Values.normalize(value), true, end, hasEnd);
    }

    public Query endAt(double value) {
        return new Query(db, path, orderChild, byKey, start, hasStart, Values.normalize(value), true);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderChild, byKey, value, true, value, true);
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        db.unlisten(listener);
    }

    /** The node at this location as the query sees it: a plain location gives the node itself; a query
     *  gives a LinkedHashMap of the matching children in query order (null when none match). */
    @SuppressWarnings("unchecked")
    Object filter(Object node) {
        if (orderChild == null && !byKey && !hasStart && !hasEnd) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        entries.sort((a, b) -> {
            int r = orderChild == null ? 0 : Values.compareValues(index(a), index(b));  // then by key
            return r != 0 ? r : Values.compareKeys(a.getKey(), b.getKey());
        });
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries)
            if ((!hasStart || compare(e, start) >= 0) && (!hasEnd || compare(e, end) <= 0)) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object index(Map.Entry<String, Object> e) {
        return Values.get(e.getValue(), Values.split(orderChild), 0);
    }

    private int compare(Map.Entry<String, Object> e, Object bound) {
        // without orderBy the order is by priority, which this stand-in never sets (null for all)
        return byKey ? Values.compareKeys(e.getKey(), (String) bound) : Values.compareValues(orderChild != null ? index(e) : null, bound);
    }
}
