/*
 * The constructor creates the announcement channel on Android O and later, so it has to run before
 * a notification built here is posted. getRapiNotification returns a builder tied to that channel;
 * the caller posts it through getManager().
 */
package com.quasaza.drivers.conductor.Constans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.quasaza.drivers.R;

/**
 * Builds the announcement notifications on their own channel (Android O and later).
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * Used both when creating the channel and when building, so notifications land on this
     * channel.
     */
    private static final String CHANNEL_ID = "com.quasaza.drivers.comunicados";
    private static final String CHANNEL_NAME = "Comunicados";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets these notifications appear as heads-up. Creating a channel that
            // already exists with this id does not reset settings the user changed.
            NotificationChannel canal = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            canal.enableLights(true);
            canal.enableVibration(true);
            canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(canal);
        }
    }

    public NotificationManager getManager() {
        // Looked up once and cached in the field.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public Notification.Builder getRapiNotification(String title, Bitmap bitmap, String body, PendingIntent contentIntent, Uri soundUri) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(R.drawable.logoe);
        // With an image, the image is the large icon and the expanded picture, with the body as
        // its summary. Without one, the body expands as long text.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(body));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(body));
        }
        // Returns the builder unposted; the caller decides when to notify.
        return builder;
    }
}
