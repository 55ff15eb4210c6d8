// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this install's registration token, made
// once and kept in the running Application's SharedPreferences ("com.google.firebase.messaging"),
// so it stays the same for the install; delivered as a Task on the main looper.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

/**
 * Makes the token locally from random SecureRandom characters and keeps it in SharedPreferences,
 * or in a field when no Application is found, unlike Firebase, which gets it from the FCM server;
 * the returned Task here never fails.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private String tokenWithoutApplication;

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    @NonNull
    public Task<String> getToken() {
        String token = token();
        TaskCompletionSource<String> t = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> t.setResult(token));
        return t.getTask();
    }

    private synchronized String token() {
        Context app = null;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable ignored) {
        }
        SharedPreferences prefs = app == null ? null : app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs != null ? prefs.getString("token", null) : tokenWithoutApplication;
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 22; i++) b.append(CHARS.charAt(random.nextInt(CHARS.length())));
            b.append(":APA91b");
            for (int i = 0; i < 134; i++) b.append(CHARS.charAt(random.nextInt(CHARS.length())));
            token = b.toString();
            if (prefs != null) prefs.edit().putString("token", token).commit();
            else tokenWithoutApplication = token;
        }
        return token;
    }
}
