/*
 * Runs the driver's location updates as a foreground service for the length of a trip. onCreate
 * registers a low-importance channel where needed, builds an ongoing notification and calls
 * startForeground before starting cBroadcastReciverLocation. Because that listener stops any
 * previously active one, only this service's listener writes the record. onDestroy calls cerrar,
 * which removes this listener's updates.
 */
package com.quasaza.drivers.conductor.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Activities.MainActivity;

/**
 * Foreground service of a trip: keeps the driver's location record updating, with its ongoing
 * notification, until the trip screens stop it.
 */
public class ServicioSegundo2 extends Service {

    /**
     * Channel id, registered once from Android 8, where every notification must name a channel.
     */
    private static final String CHANNEL_ID = "com.quasaza.drivers.viaje";
    /**
     * Id of the ongoing notification; it must stay different from the app's other notification ids
     * or they would replace each other.
     */
    private static final int NOTIFICACION_ID = 2;
    private cBroadcastReciverLocation locationReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without a sound.
            NotificationChannel canal = new NotificationChannel(CHANNEL_ID, "Viaje", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(canal);
        }
        // A tap opens the launcher screen, which resumes the trip at its stored position.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Viaje en curso")
                .setSmallIcon(R.drawable.logoe)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        // Foreground state with a visible notification keeps the system from stopping the service
        // as a background one.
        startForeground(NOTIFICACION_ID, notification);
        // setContext must come before iniciar, which reads the context to get the location
        // manager.
        locationReceiver = new cBroadcastReciverLocation();
        locationReceiver.setContext(getApplicationContext());
        locationReceiver.iniciar();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it; onCreate then runs
        // again and restarts the updates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationReceiver != null) {
            // Null when onCreate failed before creating the listener; cerrar clears the shared
            // active slot only if this listener still holds it.
            locationReceiver.cerrar();
        }
    }
}
