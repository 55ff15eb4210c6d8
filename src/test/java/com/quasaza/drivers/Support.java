package com.quasaza.drivers;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.conductor.Common.Common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.LocalApiServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the start and the tests share: seeding the stand-ins, the local server, waiting on the main looper. */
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
