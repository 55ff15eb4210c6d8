// Stand-in for Firebase Realtime Database's FirebaseDatabase: the client and, here, the server too. An
// in-memory JSON tree that does the real work: writes, push keys, value/child listeners, queries,
// ".info/connected", goOffline (runs the onDisconnect() operations) and goOnline. Listener callbacks and
// Task results are posted to the main looper, so they arrive after the call returns, as with the real client.
// The state belongs to the running Application (android.app.ActivityThread.currentApplication()): a new
// Application, as each Robolectric test makes, starts with an empty tree and no listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.*;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object app = this;          // the Application this state belongs to (this = none seen yet)
    private Object root;                // null, or a HashMap tree that is never mutated in place
    private boolean online = true;
    private final List<Reg> regs = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();          // {path, normalized value}
    private final List<TaskCompletionSource<Void>> unacknowledged = new ArrayList<>();
    private long lastPushTime;
    private final int[] pushRandom = new int[12];
    private final Random random = new Random();

    private static final class Reg {
        final Query query;
        final Object listener;
        Object last;
        volatile boolean active = true;
        Reg(Query q, Object l) { query = q; listener = l; }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Disconnects: the registered onDisconnect() operations run, ".info/connected" turns false. */
    public synchronized void goOffline() {
        check();
        if (!online) return;
        online = false;
        for (Object[] op : onDisconnect) root = Values.put(root, castPath(op[0]), 0, op[1]);
        onDisconnect.clear();
        fire();
    }

    /** Reconnects: ".info/connected" turns true and writes made while offline are acknowledged. */
    public synchronized void goOnline() {
        check();
        if (online) return;
        online = true;
        fire();
        for (TaskCompletionSource<Void> t : unacknowledged) post(() -> t.setResult(null));
        unacknowledged.clear();
    }

    // ---- engine, used by DatabaseReference, Query and OnDisconnect ----

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> castPath(Object o) { return (List<String>) o; }

    private void check() {
        Object a = currentApplication();
        if (a == app) return;
        app = a;
        root = null;
        online = true;
        for (Reg r : regs) r.active = false;
        regs.clear();
        onDisconnect.clear();
        unacknowledged.clear();
    }

    /** setValue/updateChildren/removeValue: each key of updates is a path below base ("" is base itself). */
    synchronized Task<Void> write(List<String> base, Map<String, ?> updates) {
        check();
        Map<List<String>, Object> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : updates.entrySet())
            normalized.put(Values.concat(base, Values.split(e.getKey())), Values.normalize(e.getValue()));
        for (Map.Entry<List<String>, Object> e : normalized.entrySet()) root = Values.put(root, e.getKey(), 0, e.getValue());
        fire();
        TaskCompletionSource<Void> t = new TaskCompletionSource<>();
        if (online) post(() -> t.setResult(null)); else unacknowledged.add(t);
        return t.getTask();
    }

    synchronized Task<Void> addOnDisconnect(List<String> path, Object value) {
        check();
        onDisconnect.add(new Object[]{path, Values.normalize(value)});
        TaskCompletionSource<Void> t = new TaskCompletionSource<>();
        post(() -> t.setResult(null));
        return t.getTask();
    }

    synchronized void listen(Query q, Object listener, boolean once) {
        check();
        Reg r = new Reg(q, listener);
        r.last = view(q);
        if (!once) regs.add(r);
        events(r, null, r.last);
    }

    synchronized void unlisten(Object listener) {
        check();
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener == listener) { r.active = false; it.remove(); }
        }
    }

    synchronized String pushKey() {
        check();
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = 11;
            while (i > 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            pushRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) pushRandom[i] = random.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) id[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }

    private Object view(Query q) {
        List<String> p = q.path;
        Object node = !p.isEmpty() && p.get(0).equals(".info")
                ? Values.get(Collections.singletonMap("connected", online), p, 1)
                : Values.get(root, p, 0);
        return q.filter(node);
    }

    /** After any change: every listener whose view changed gets its events. */
    private void fire() {
        for (Reg r : regs) {
            Object now = view(r.query);
            if (Objects.equals(now, r.last)) continue;
            Object before = r.last;
            r.last = now;
            events(r, before, now);
        }
    }

    private static void deliver(Reg r, Runnable event) {
        post(() -> { if (r.active) event.run(); });
    }

    private static void events(Reg r, Object before, Object now) {
        DatabaseReference ref = r.query.ref();
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            deliver(r, () -> l.onDataChange(new DataSnapshot(ref, now)));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
        for (String k : Values.keys(before))
            if (!cur.containsKey(k)) {
                DataSnapshot s = new DataSnapshot(ref.child(k), old.get(k));
                deliver(r, () -> l.onChildRemoved(s));
            }
        String previous = null;
        for (String k : Values.keys(now)) {
            Object a = old.get(k);
            DataSnapshot s = new DataSnapshot(ref.child(k), cur.get(k));
            String p = previous;
            if (a == null) deliver(r, () -> l.onChildAdded(s, p));
            else if (!a.equals(cur.get(k))) deliver(r, () -> l.onChildChanged(s, p));
            previous = k;
        }
    }
}
