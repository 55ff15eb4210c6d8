/*
 * Robolectric tests of how incoming push messages are routed by their solicitud value. Each test
 * sends a message through Support.push as alternating key and value strings, then inspects
 * whichever effect that kind should have: the started activity, the SQLite notification list, the
 * notifications posted to NotificationManager, a local "carga" broadcast or the media player.
 * Values are compared exactly, so these tests pin down the keys the handler reads.
 */
package com.quasaza.drivers;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quasaza.drivers.conductor.Activities.*;
import com.quasaza.drivers.conductor.Model.PushNotification;
import com.quasaza.drivers.conductor.database.SqliteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.*;

import standin.LocalApiServer;

import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.push;
import static com.quasaza.drivers.Support.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Incoming pushes (MyFirebaseMessaging): each "solicitud" and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * All notifications posted so far, read through the Robolectric shadow of the system
     * NotificationManager.
     */
    List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A ride request opens the request screen with every field of the request. */
    @Test
    public void rideRequestOpensTheRequestScreen() {
        // The message is flattened into key and value pairs: solicitud=servicio first, then every
        // extra of a sample ride-request intent, then codigo; each of those extras must reappear
        // unchanged on the CustommerCall intent.
        Bundle request = RideRequestTest.request("20.00").getExtras();
        List<String> message = new ArrayList<>(List.of("solicitud", "servicio"));
        for (String key : request.keySet()) message.addAll(List.of(key, request.getString(key)));
        message.addAll(List.of("codigo", "BIENVENIDA"));
        push(message.toArray(new String[0]));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CustommerCall.class.getName(), call.getComponent().getClassName());
        assertEquals("BIENVENIDA", call.getStringExtra("codigo"));
        for (String key : request.keySet()) assertEquals(key, request.getString(key), call.getStringExtra(key));
    }

    /** Cancellation and "won by another" open their screens; a message without solicitud is dropped. */
    @Test
    public void otherMessagesRouteOrAreDropped() {
        // started(app) is expected to give the class name of the next started activity, or null
        // when nothing started.
        push("solicitud", "cancelo_viaje");
        assertEquals(Cancelando_conductor.class.getName(), started(app));
        push("solicitud", "teganaron");
        assertEquals(megano_conductor.class.getName(), started(app));
        // Without a solicitud key nothing starts, nothing is stored and no notification is posted.
        push("title", "Hola", "body", "sin solicitud");
        assertNull(started(app));
        assertTrue(new SqliteDatabase(app).listNotificaciones().isEmpty());
        assertTrue(shown().isEmpty());
    }

    /** An announcement is stored (title, body, date in the stored zone, image), shown, and announced by "carga". */
    @Test
    public void announcementIsStoredShownAndBroadcast() throws Exception {
        // The stored date is parsed back in this zone and must lie within two minutes of now, so a
        // date written in another zone would miss by hours unless the offsets matched.
        prefs().edit().putString("zona_horaria", "Asia/Tokyo").commit();
        // A one-element array lets the anonymous receiver count "carga" broadcasts; exactly one is
        // expected.
        int[] carga = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                carga[0]++;
            }
        }, new IntentFilter("carga"));
        // The URL is expected back verbatim in the stored image column.
        String image = LocalApiServer.start() + "imagen-ausente.png";
        // This message carries both gcm.notification keys and a plain body: the stored title comes
        // from gcm.notification.title, while the posted notification's title is the solicitud
        // value Comunicado.
        push("solicitud", "Comunicado", "gcm.notification.title", "Aviso", "gcm.notification.body", "Reunión el lunes",
                "body", "Reunión el lunes", "image", image);

        List<PushNotification> stored = new SqliteDatabase(app).listNotificaciones();
        assertEquals(1, stored.size());
        assertEquals("Aviso", stored.get(0).getTitle());
        assertEquals("Reunión el lunes", stored.get(0).getDescription());
        assertEquals(image, stored.get(0).getImage());
        SimpleDateFormat tokyo = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // 120_000 ms allows two minutes between the handler stamping the date and this check.
        assertTrue(Math.abs(tokyo.parse(stored.get(0).getFecha()).getTime() - System.currentTimeMillis()) < 120_000);
        assertEquals(1, carga[0]);

        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        assertEquals("Comunicado", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reunión el lunes", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping the posted notification must open Notificaciones.
        assertEquals(Notificaciones.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A data-only announcement, the way one reaches this handler in the background.
        push("solicitud", "Comunicado", "title", "Aviso 2", "body", "Sin parte de notificación", "image", image);
        // Without gcm.notification.title the stored title comes from the plain title key; it is
        // the second row, and a second notification is posted.
        assertEquals("Aviso 2", new SqliteDatabase(app).listNotificaciones().get(1).getTitle());
        assertEquals(2, shown().size());
    }

    /** A voice message plays the clip named in its body. */
    @Test
    public void voiceMessagePlaysTheClip() {
        String clip = "file:/data/audio/Audio-1.mp3";
        // Robolectric's media player can only prepare a data source with registered media info;
        // here 3000 ms is the duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener records every player built, so the last one is the player the voice
        // message made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        push("solicitud", "voz", "body", clip);
        ShadowMediaPlayer played = shadowOf(players.get(players.size() - 1));
        assertEquals(DataSource.toDataSource(clip), played.getDataSource());
        // STARTED means the handler both set the clip from body and started playback.
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }
}
