// Stand-in for Firebase Auth's FirebaseAuth: accounts kept in memory (email and password), sign-in,
// the signed-in user, sign-out, deletion and password-reset mail. Results arrive as Tasks completed on
// the main looper. The state belongs to the running Application: a new Application starts with no accounts.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.*;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";

    private final Object app;
    private final Map<String, String[]> accounts = new HashMap<>();   // lower-case email -> {uid, password}
    private FirebaseUser currentUser;

    private FirebaseAuth(Object app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        Object a = currentApplication();
        if (instance == null || instance.app != a) instance = new FirebaseAuth(a);
        return instance;
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Registers the account and signs it in; fails for a malformed email, a password under 6
     *  characters or an email already registered. */
    @NonNull
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return complete(null, new IllegalArgumentException("The email address is badly formatted."));
        if (password.length() < 6)
            return complete(null, new IllegalArgumentException("The given password is invalid. [ Password should be at least 6 characters ]"));
        if (accounts.containsKey(key))
            return complete(null, new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        StringBuilder uid = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        String[] account = {uid.toString(), password};
        accounts.put(key, account);
        return complete(account, null);
    }

    /** Signs in; an unknown email or a wrong password fails the Task. */
    @NonNull
    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String[] account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) return complete(null, new IllegalArgumentException(NO_USER));
        if (!account[1].equals(password))
            return complete(null, new IllegalArgumentException("The password is invalid or the user does not have a password."));
        return complete(account, null);
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Succeeds for a registered email (the mail itself goes nowhere); fails for an unknown one. */
    @NonNull
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return complete(null, new IllegalArgumentException("Given String is empty or null"));
        if (!accounts.containsKey(key)) return complete(null, new IllegalArgumentException(NO_USER));
        TaskCompletionSource<Void> t = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> t.setResult(null));
        return t.getTask();
    }

    /** Removes the account of that uid and signs it out. */
    synchronized Task<Void> delete(String uid) {
        accounts.values().removeIf(account -> account[0].equals(uid));
        if (currentUser != null && currentUser.getUid().equals(uid)) currentUser = null;
        TaskCompletionSource<Void> t = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> t.setResult(null));
        return t.getTask();
    }

    /** Completes on the main looper: signs the account in (when given) and answers, or fails. */
    private <T> Task<T> complete(String[] account, Exception error) {
        TaskCompletionSource<T> t = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) { t.setException(error); return; }
            FirebaseUser user = new FirebaseUser(account[0]);
            synchronized (this) { currentUser = user; }
            @SuppressWarnings("unchecked") T result = (T) new AuthResult() {};
            t.setResult(result);
        });
        return t.getTask();
    }
}
