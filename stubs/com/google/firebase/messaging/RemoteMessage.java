// Stand-in for Firebase Cloud Messaging's RemoteMessage, read from a Bundle as FCM carries it: every
// extra is a data entry (text), except "gcm.notification.title" and "gcm.notification.body", which
// form the notification part, and the other "gcm."/"google." keys, "from" and "collapse_key".
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(@NonNull Bundle bundle) {
        for (String k : bundle.keySet()) {
            Object v = bundle.get(k);
            if (v != null && !k.startsWith("gcm.") && !k.startsWith("google.") && !k.equals("from") && !k.equals("collapse_key"))
                data.put(k, String.valueOf(v));
        }
        String title = bundle.getString("gcm.notification.title"), body = bundle.getString("gcm.notification.body");
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    @Nullable
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
