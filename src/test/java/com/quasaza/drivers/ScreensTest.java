/*
 * Checks three driver screens under Robolectric. On Help, the phone, web and mail icons start a
 * call, the help page and a WhatsApp message. On Pagos, a WebView holds the payment page, and the
 * back key walks its history before closing. On Notificaciones, stored announcements are listed
 * newest first, the list reloads when an announcement push arrives, and one opened from a tray
 * push is stored once. Announcements enter through Support.push as the messaging service receives
 * them, and stored ones are read back through SqliteDatabase.
 */
package com.quasaza.drivers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.quasaza.drivers.conductor.Activities.Help;
import com.quasaza.drivers.conductor.Activities.Notificaciones;
import com.quasaza.drivers.conductor.Activities.Pagos;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Model.PushNotification;
import com.quasaza.drivers.conductor.Model.User;
import com.quasaza.drivers.conductor.database.SqliteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.rows;
import static com.quasaza.drivers.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, payments (Pagos) and notifications screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void picasso() {
        // Runs before each test so that notification rows can load their pictures through Picasso.
        Support.picasso();
    }

    /**
     * A file URI to an image inside the project, so a notification picture loads without the
     * network.
     */
    private static final String PICTURE = Uri.fromFile(new File("src/main/res/drawable/particular.png").getAbsoluteFile()).toString();

    @Test
    public void helpCallsTheCentralOpensTheWebAndWritesOnWhatsApp() {
        User user = new User();
        user.setName("Juan Quispe");
        // The WhatsApp text is built from Common.currentUser's name. The field is static, so
        // finally clears it to keep it out of the other tests.
        Common.currentUser = user;
        try {
            Help help = Robolectric.buildActivity(Help.class).setup().get();
            help.findViewById(R.id.img_phone).performClick();
            // Without the CALL_PHONE permission granted, tapping the phone starts nothing; after
            // it is granted, the same tap dials the central.
            assertNull("no call without CALL_PHONE", shadowOf(help).getNextStartedActivity());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            help.findViewById(R.id.img_phone).performClick();
            Intent call = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:987654321", call.getDataString());

            help.findViewById(R.id.img_web).performClick();
            Intent web = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(Common.HELP_URL, web.getDataString());

            help.findViewById(R.id.img_mail).performClick();
            Uri whatsapp = shadowOf(help).getNextStartedActivity().getData();
            // Only the scheme and host are compared, and the query parameters are decoded
            // separately, so the URI's encoding does not matter.
            assertEquals("whatsapp://send", whatsapp.getScheme() + "://" + whatsapp.getHost());
            assertEquals("987654321", whatsapp.getQueryParameter("phone"));
            assertEquals("Hola, soy el conductor Juan Quispe y tengo una consulta.", whatsapp.getQueryParameter("text"));
            assertEquals("Abriendo WhatsApp…", ShadowToast.getTextOfLatestToast());
        } finally {
            Common.currentUser = null;
        }
    }

    @Test
    public void paymentsBackGoesBackInThePageThenCloses() {
        Pagos pagos = Robolectric.buildActivity(Pagos.class).setup().get();
        WebView web = pagos.findViewById(R.id.visorWeb);
        assertEquals("https://pagos.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // the page's own navigation: the loaded page, then a link followed in it
        shadowOf(web).pushEntryToHistory("https://pagos.example/");
        // The WebView shadow keeps no navigation of its own, so two history entries are pushed to
        // give the page something to go back to.
        shadowOf(web).pushEntryToHistory("https://pagos.example/recarga");
        // The first back goes back one page and keeps the screen open; the second, with one entry
        // left, finishes it.
        back(pagos);
        assertEquals("https://pagos.example/", web.getUrl());
        assertFalse(pagos.isFinishing());
        back(pagos);
        assertTrue(pagos.isFinishing());
    }

    @Test
    public void notificationsListNewestOnTopAndReloadWhenOneArrives() throws Exception {
        Notificaciones screen = Robolectric.buildActivity(Notificaciones.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noMessages).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rv_notifications_list).getVisibility());
        // A second screen is built and destroyed, but its list is kept, to check that a later
        // arrival sets no adapter on it.
        ActivityController<Notificaciones> closed = Robolectric.buildActivity(Notificaciones.class).setup();
        RecyclerView closedList = closed.get().findViewById(R.id.rv_notifications_list);
        closed.pause().stop().destroy();

        comunicado("Aviso 1", "Tarifa nueva", "");
        comunicado("Aviso 2", "Paro el lunes", PICTURE);
        assertNull("a closed screen no longer reloads", closedList.getAdapter());

        // The open screen reloaded on each arrival: the empty message is hidden and both rows are
        // shown, the later one on top.
        assertEquals(View.GONE, screen.findViewById(R.id.noMessages).getVisibility());
        List<View> rows = rows(screen.findViewById(R.id.rv_notifications_list));
        assertEquals(2, rows.size());
        View top = rows.get(0);
        assertEquals("Aviso 2", text(top, R.id.txtTituloNotificacion));
        assertEquals("Paro el lunes", text(top, R.id.txtDescripcionNotificacion));
        // The date is shown as dd-MM-yyyy HH:mm:ss.
        assertTrue(text(top, R.id.txtFechaNotificacion).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        ImageView picture = top.findViewById(R.id.imgNotificacion);
        // Picasso loads on its own threads and hands the picture over after a delay: let time pass
        Support.waitFor(() -> {
            advance(50);
            return picture.getDrawable() != null;
        });
        assertEquals("Aviso 1", text(rows.get(1), R.id.txtTituloNotificacion));
    }

    @Test
    public void openedFromAPushItStoresThatNotificationOnceDatedInTheSessionZone() throws Exception {
        // The session zone is stored as Asia/Tokyo, and the stored date must be written in it.
        prefs().edit().putString("zona_horaria", "Asia/Tokyo").commit();
        ActivityController<Notificaciones> opened = Robolectric.buildActivity(Notificaciones.class, push("Aviso", "Sin foto", null)).setup();
        // coming back to the screen and turning the phone store nothing more
        opened.pause().resume();
        // recreate rebuilds the screen with the same push intent, so a second store here would
        // make the count 2.
        opened.recreate();

        List<PushNotification> stored = new SqliteDatabase(RuntimeEnvironment.getApplication()).listNotificaciones();
        assertEquals(1, stored.size());
        SimpleDateFormat tokyo = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // The stored date is parsed as Tokyo time and compared with now. Anything from 0 to 5 s
        // old means it was written just now in that zone.
        long age = System.currentTimeMillis() - tokyo.parse(stored.get(0).getFecha()).getTime();
        assertTrue("dated now in the session zone, was " + stored.get(0).getFecha(), age >= 0 && age < 5000);

        // opened again from the drawer: the stored one is listed, once, without a picture
        Notificaciones again = Robolectric.buildActivity(Notificaciones.class).setup().get();
        List<View> rows = rows(again.findViewById(R.id.rv_notifications_list));
        assertEquals(1, rows.size());
        assertEquals("Sin foto", text(rows.get(0), R.id.txtDescripcionNotificacion));
        // A push with no image gives a row whose picture is hidden.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.imgNotificacion).getVisibility());
    }

    /** An announcement push ("Comunicado") as FCM hands it to the app's messaging service. */
    private static void comunicado(String title, String body, String image) {
        // Key/value pairs: solicitud "Comunicado" marks an announcement, and the gcm.notification
        // keys carry the title and body as FCM's notification part does.
        Support.push("solicitud", "Comunicado", "image", image, "gcm.notification.title", title, "gcm.notification.body", body);
    }

    /** The intent a tapped system-tray push opens the screen with: the message's data as extras. */
    private static Intent push(String solicitud, String body, String image) {
        return new Intent(RuntimeEnvironment.getApplication(), Notificaciones.class)
                .putExtra("solicitud", solicitud).putExtra("body", body).putExtra("image", image);
    }

    private static void back(Activity activity) {
        // A full key press, down then up, is sent to the activity, as a hardware back key would
        // arrive.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
