package com.quasaza.drivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Service.MyFirebaseMessaging;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.LocalApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the start and the tests share: seeding the stand-ins, the local server, waiting on the main looper,
 *  and the small helpers every test would otherwise repeat (database, screens, preferences, map stand-in). */
public final class Support {

    private Support() {
    }

    /** Loads a JSON file (stubs/sample-data.json) into the database stand-in. */
    public static void load(String path) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        FirebaseDatabase.getInstance().getReference().setValue(value(new JSONObject(json)));
        idle();
    }

    /** Points the FCM and Google API settings at the local stand-in server. */
    public static void server() {
        String base = LocalApiServer.start();
        Common.FCM_URL = base;
        Common.GOOGLE_API_URL = base;
        LocalApiServer.clearOutbox();
    }

    /** Creates an account in the auth stand-in, signed in; returns its uid. */
    public static String account(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by that much, running what falls due. */
    public static void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** Starts an activity (created, started, resumed, shown) and runs the main looper. */
    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Starts an activity with that intent (created, started, resumed, shown) and runs the main looper. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Starts the activity an intent names, as the system would for a started intent, and runs the main looper. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The value at a database path after idle(), null if none; fails if the stand-in does not answer. */
    public static Object read(String path) {
        Object[] value = {null};
        boolean[] answered = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                value[0] = s.getValue();
                answered[0] = true;
            }

            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        if (!answered[0]) throw new AssertionError("no answer for " + path);
        return value[0];
    }

    /** Writes a value at a database path and lets the listeners run. */
    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** A map of alternating keys and values. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The "misesion" preferences the app keeps its session in. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("misesion", 0);
    }

    /** The text of a TextView below a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a TextView of an activity. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of a TextView of a dialog. */
    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A private field of the app or of a stand-in, declared in its class or a superclass (the map stand-in has no getters). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(new NoSuchFieldException(name));
    }

    /** The markers on the activity's map (its field mMap). */
    public static List<?> markers(Activity a) {
        return field(field(a, "mMap"), "markers");
    }

    /** Asserts two points are the same to 1e-4 degrees (a move animation may end just past its point). */
    public static void near(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }

    /** The class name of the next activity started from an activity (or the application), null if none. */
    public static String started(ContextWrapper from) {
        Intent i = Shadow.<ShadowContextWrapper>extract(from).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The next screen the activity started, passing over permission requests (they have no component); null if none. */
    public static Intent screen(Activity a) {
        Intent next;
        do {
            next = shadowOf(a).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The rows of a list as the user sees them, top to bottom (laid out on a 1080 x 1600 screen). */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    /** What a device does at the app's start and Robolectric doesn't: creates the manifest's PicassoProvider. */
    public static void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quasaza.drivers.com.squareup.picasso");
    }

    /** Delivers a push as FCM does: a start of the messaging service whose extras are the message. */
    public static void push(String... keyValues) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessaging.class);
        for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(MyFirebaseMessaging.class, message).create().startCommand(0, 1);
        idle();
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(value(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
