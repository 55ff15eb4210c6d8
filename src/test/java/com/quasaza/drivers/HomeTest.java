/*
 * Runs the driver home screen, ChoferHome, under Robolectric against the local database and
 * message outbox the support helpers provide. Its static helpers do the setup: driver seeds an
 * account, the settings and the Chofer record; open builds the activity and grants the permissions
 * it asks for; node, fix, marker and camera build inputs and read the map. HomeRulesTest uses
 * these helpers too, and uid is shared between them. The tests cover the profile, availability and
 * presence nodes, map markers, panic alerts, voice clips, drawer items and the floating bubble.
 */
package com.quasaza.drivers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasaza.drivers.conductor.Activities.ChoferHome;
import com.quasaza.drivers.conductor.Services.FloatingWidgetService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import standin.LocalApiServer;

import static android.Manifest.permission.*;
import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.field;
import static com.quasaza.drivers.Support.map;
import static com.quasaza.drivers.Support.markers;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.screen;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (ChoferHome) as a signed-in driver uses it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The uid of the account made by the latest driver call. open and the record paths read it,
     * and it changes with every call to driver.
     */
    static String uid;

    /** A driver as MainActivity leaves one: account, "misesion" settings, Chofer record. */
    static void driver(String estado, String version) {
        // Before the screen opens, grants the four permissions the screen needs, creates the
        // account and writes the settings the screen reads: driver id, version and currency.
        Application app = RuntimeEnvironment.getApplication();
        // The on/off sounds are short clips: Robolectric's player needs to be told so.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CALL_PHONE, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        uid = Support.account("luis@taxi.pe", "clave123");
        prefs().edit().putString("id_conductor", uid)
                .putString("version_conductor", version).putString("moneda", "S/").commit();
        // Mixed value types are deliberate: text for prices and rating, numbers for coupon, trips
        // and timeModificacion. The screen has to handle each as stored.
        write("Chofer/" + uid, map("name", "Luis Rojas", "tipo", "Taxi", "avatarperfil", "", "color", "Rojo",
                "año", "2019", "marca", "Toyota", "modelo", "Yaris", "placa", "ABC-123", "phone", "912345678",
                "concesionaria", "Sol", "certificado", "si", "despacho", "no", "recarga", "50", "rates", "4,5",
                "estado", estado, "cupon", 3.5, "viaje", 12, "timeModificacion", 5));
    }

    /**
     * setup runs create, start and resume. At start the activity asks for permissions, and allow
     * answers that request, so every test begins with a granted screen.
     */
    static ActivityController<ChoferHome> open() {
        ActivityController<ChoferHome> c = Robolectric.buildActivity(ChoferHome.class,
                new Intent().putExtra("id_conductor", uid)).setup();
        allow(c.get());
        return c;
    }

    /** Answers the system's permission dialog for the activity's pending request: "Allow". */
    static void allow(Activity a) {
        // The request travels as an activity start carrying the permission names. Its result goes
        // back to the same request through receiveResult.
        Intent request = shadowOf(a).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        Support.idle();
    }

    @Test
    public void profileAndEarnings() {
        driver("No Disponible", "1.5");
        // One price uses a comma and the other a dot, and both are parsed. 12.50 + 7.5 = 20, which
        // shows as "S/ 20" with no decimals.
        write("Historial/" + uid + "/v1", map("precio", "12,50", "timestamp", 1700000000L));
        write("Historial/" + uid + "/v2", map("precio", "7.5", "timestamp", 1700003600L));
        ChoferHome a = open().get();

        assertEquals("Luis Rojas", text(a, R.id.cu_nombres));
        assertEquals("ABC-123", text(a, R.id.cu_placa));
        assertEquals("Toyota Yaris-2019", text(a, R.id.cu_modelo));
        assertEquals("12", text(a, R.id.cu_viajes));
        assertEquals("4,5", text(a, R.id.cu_txtStars));
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.cu_ratingBar)).getRating(), 0);
        assertEquals("S/ 50", text(a, R.id.cu_saldo));
        assertEquals("S/ 3.5", text(a, R.id.cu_ganancia_cupon));
        assertEquals("S/ 20", text(a, R.id.cu_ganancia));
        // The messaging token is fetched here and must be the one the screen wrote to both
        // Chofer/uid/token and Tokens/uid.
        Task<String> device = FirebaseMessaging.getInstance().getToken();
        Support.idle();
        String token = device.getResult();
        assertEquals(token, read("Chofer/" + uid + "/token"));
        assertEquals(token, ((Map<?, ?>) read("Tokens/" + uid)).get("token"));
        assertFalse(((Switch) a.findViewById(R.id.estado_servicio)).isChecked());
    }

    @Test
    public void availability() {
        // Starting as "Ocupado" turns the switch on and rewrites estado to "Disponible" when the
        // screen opens.
        driver("Ocupado", "1.5");
        ActivityController<ChoferHome> c = open();
        ChoferHome a = c.get();
        Switch sw = a.findViewById(R.id.estado_servicio);
        assertTrue(sw.isChecked());
        assertEquals("Disponible", read("Chofer/" + uid + "/estado"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnaudio).getVisibility());

        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // A location fix writes the driver's presence node under Trabajando/Disponible, with
        // coordinates in "l" and the driver's name.
        shadowOf(lm).simulateLocation(fix(-12.05, -77.04));
        Support.idle();
        Map<?, ?> node = (Map<?, ?>) read("Trabajando/Disponible/" + uid);
        assertEquals(Arrays.asList(-12.05, -77.04), node.get("l"));
        assertEquals("Luis Rojas", node.get("conductor"));
        assertNotNull(marker(a, "Luis Rojas"));
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.06, -77.03, -12.06, -77.03, "tok-2"));

        // Switching off copies the node into Trabajando/NoDisponible, with the old latitude kept.
        // The Disponible node is left in place for the moment.
        sw.performClick();
        Support.idle();
        assertEquals("No Disponible", read("Chofer/" + uid + "/estado"));
        assertEquals(View.GONE, a.findViewById(R.id.btnaudio).getVisibility());
        Map<?, ?> off = (Map<?, ?>) read("Trabajando/NoDisponible/" + uid);
        assertEquals("No Disponible", off.get("estado"));
        assertEquals("Luis Rojas", off.get("conductor"));
        assertEquals(Arrays.asList(-12.05, -77.04), off.get("l"));
        assertEquals(-12.05, off.get("latitud_old"));
        assertNotNull(read("Trabajando/Disponible/" + uid));
        // After a further 1.6 s the Disponible node is removed and every marker is cleared from
        // the map.
        advance(1600);
        assertNull(read("Trabajando/Disponible/" + uid));
        assertTrue(markers(a).isEmpty());

        // Switching on again deletes the NoDisponible node and shows the panic button.
        sw.performClick();
        Support.idle();
        assertEquals("Disponible", read("Chofer/" + uid + "/estado"));
        assertNull(read("Trabajando/NoDisponible/" + uid));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnpanico).getVisibility());
        // back on, each node's next update brings its marker back
        shadowOf(lm).simulateLocation(fix(-12.051, -77.041));
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.061, -77.03, -12.06, -77.03, "tok-2"));
        assertNotNull(marker(a, "Luis Rojas"));
        assertNotNull(marker(a, "Ana Paz"));
    }

    /**
     * Builds a GPS fix stamped with the current time.
     */
    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Builds a presence node in the shape the screen reads: "l" as a [lat, lng] list, the previous
     * position, the name, the type and the messaging token. The "g" value is fixed.
     */
    static Map<String, Object> node(String name, double lat, double lng, double oldLat, double oldLng, String token) {
        return map("l", Arrays.asList(lat, lng), "g", "6mc5", "latitud_old", oldLat, "longitud_old", oldLng,
                "conductor", name, "tipo", "Taxi", "token", token);
    }

    /**
     * Reads each map marker's private "title" field and returns the first one that matches, or
     * null.
     */
    static Marker marker(ChoferHome a, String title) {
        for (Object m : markers(a))
            if (title.equals(field(m, "title"))) return (Marker) m;
        return null;
    }

    /**
     * Reads the camera of the screen's private mMap field.
     */
    static CameraPosition camera(ChoferHome a) {
        return ((GoogleMap) field(a, "mMap")).getCameraPosition();
    }

    @Test
    public void mapMarkersAndCamera() {
        driver("No Disponible", "1.5");
        ChoferHome a = open().get();
        // The other driver's node says it moved from (-12.07, -77.05) to (-12.06, -77.03). The
        // marker is placed at the old point first.
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.06, -77.03, -12.07, -77.05, "tok-2"));
        // The driver's own node centres the camera on its position at zoom 16.
        write("Trabajando/Disponible/" + uid, node("Luis Rojas", -12.05, -77.04, -12.05, -77.04, "tok-me"));

        Marker ana = marker(a, "Ana Paz");
        assertEquals(new LatLng(-12.07, -77.05), ana.getPosition());
        assertEquals(new LatLng(-12.05, -77.04), camera(a).target);
        assertEquals(16f, camera(a).zoom, 0);
        // About 5 s later the marker has moved to the node's current "l" position.
        advance(5100);
        assertEquals(new LatLng(-12.06, -77.03), ana.getPosition());

        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // A new device fix moves the camera to that fix.
        shadowOf(lm).simulateLocation(fix(-12.1, -77.0));
        Support.idle();
        assertEquals(new LatLng(-12.1, -77.0), camera(a).target);

        // a removed node drops its marker; when it comes back it gets a new one
        write("Trabajando/Disponible/d2", null);
        assertNull(marker(a, "Ana Paz"));
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.06, -77.03, -12.06, -77.03, "tok-2"));
        assertNotNull(marker(a, "Ana Paz"));
    }

    @Test
    public void panicAlertCallAndCancel() {
        driver("Disponible", "1.5");
        prefs().edit().putString("numero_sos", "987654321").commit();
        // An earlier alert already exists under the driver's key, so the new alert is told apart
        // by its generated key.
        write("Emergencia/" + uid + "/antigua", map("Tipo", "Conductor", "status", "true"));
        write("Trabajando/Disponible/" + uid, node("Luis Rojas", -12.05, -77.04, -12.05, -77.04, "tok-me"));
        ChoferHome a = open().get();
        // another driver's node arrives after the driver's own
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.06, -77.03, -12.06, -77.03, "tok-2"));

        // Panic adds one alert with status "true", the driver's name and phone, the own node's
        // coordinates and a non-empty date.
        a.findViewById(R.id.btnpanico).performClick();
        Support.idle();
        Map<?, ?> alerts = (Map<?, ?>) read("Emergencia/" + uid);
        assertEquals(2, alerts.size());
        Map<?, ?> alert = (Map<?, ?>) alerts.get(alerts.keySet().stream().filter(k -> !k.equals("antigua")).findFirst().get());
        assertEquals("true", alert.get("status"));
        assertEquals("Conductor", alert.get("Tipo"));
        assertEquals("Luis Rojas", alert.get("nombre"));
        assertEquals("912345678", alert.get("telefono"));
        assertEquals(map("latitud", -12.05, "longitud", -77.04), alert.get("location"));
        assertFalse(((String) alert.get("fecha")).isEmpty());
        // The call to the saved SOS number waits for the permission answer.
        allow(a);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:987654321", call.getDataString());

        // Cancelling sets status "false" on every alert under the driver, the earlier one
        // included.
        a.findViewById(R.id.btnpanicoactivado).performClick();
        Support.idle();
        for (Object k : alerts.keySet()) assertEquals("false", read("Emergencia/" + uid + "/" + k + "/status"));
    }

    /** The device's MediaStore: each inserted row is a file the app writes through a descriptor. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                clip(row).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return row;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(clip(uri), ParcelFileDescriptor.parseMode(mode));
        }
        private File clip(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mp4"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers this provider as the MediaStore and starts the local API server before the screen
     * opens.
     */
    @Test
    public void voiceToAllOtherDrivers() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Support.server();
        driver("Disponible", "1.5");
        write("Trabajando/Disponible/" + uid, node("Luis Rojas", -12.05, -77.04, -12.05, -77.04, "tok-me"));
        write("Trabajando/Disponible/d2", node("Ana Paz", -12.06, -77.03, -12.06, -77.03, "tok-2"));
        // The third node has no token. Only d2, whose token is "tok-2", is expected to receive the
        // clip.
        write("Trabajando/Disponible/d3", node("Eva Ruiz", -12.04, -77.02, -12.04, -77.02, null));
        ChoferHome a = open().get();

        talk(a);
        Support.waitFor(() -> "mensaje de voz enviada".equals(ShadowToast.getTextOfLatestToast()));

        // A single press stores one entry under Audios/uid. Its "Voz" URL points at an existing
        // file.
        Map<?, ?> clips = (Map<?, ?>) read("Audios/" + uid);
        assertEquals(1, clips.size());
        String url = (String) ((Map<?, ?>) clips.values().iterator().next()).get("Voz");
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
        // The message data marks the request as "voz" and carries the clip URL as its body. The
        // driver's own token gets nothing.
        JSONObject data = new JSONObject(LocalApiServer.outbox("tok-2").get(0)).getJSONObject("data");
        assertEquals("voz", data.getString("solicitud"));
        assertEquals(url, data.getString("body"));
        assertEquals(1, LocalApiServer.outbox("tok-2").size());
        assertTrue(LocalApiServer.outbox("tok-me").isEmpty());
    }

    /** Presses and releases the microphone button. */
    static void talk(ChoferHome a) {
        // ACTION_DOWN starts recording and ACTION_UP 900 ms later stops and sends it.
        View mic = a.findViewById(R.id.btnaudio);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The recorder of a phone whose microphone another app holds: prepare fails, so start is refused. */
    @Implements(MediaRecorder.class)
    public static class BusyMic extends ShadowMediaRecorder {
        /**
         * raise lets the checked IOException leave prepare, which declares no exceptions. start
         * then refuses, as a recorder that was never prepared would.
         */
        @Implementation protected void prepare() { HomeTest.<RuntimeException>raise(new IOException("busy")); }
        @Implementation protected void start() { throw new IllegalStateException("not prepared"); }
    }

    /**
     * The cast to T is erased at runtime. Called with T as RuntimeException, it throws any
     * Throwable without a throws clause.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> void raise(Throwable t) throws T { throw (T) t; }

    /** A press before the microphone is allowed asks for it; a press while it is busy sends nothing. */
    @Test
    @Config(shadows = BusyMic.class)
    public void voiceWithoutMicrophone() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        driver("Disponible", "1.5");
        Application app = RuntimeEnvironment.getApplication();
        // The first press happens with RECORD_AUDIO denied and only causes a permission request.
        // allow answers it after the grant.
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        ChoferHome a = open().get();
        talk(a);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        allow(a);
        // The second press meets the busy recorder. Nothing is uploaded and no dialog is left
        // open.
        talk(a);
        Support.idle();
        assertNull(read("Audios/" + uid));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Back once asks for a second press, which would go to the home screen and end the app. */
    @Test
    public void backTwiceLeaves() {
        driver("No Disponible", "1.5");
        ChoferHome a = open().get();
        // A single back press only shows the toast and starts no activity.
        a.onBackPressed();
        assertEquals("Presione de nuevo para salir", ShadowToast.getTextOfLatestToast());
        assertNull(screen(a));
    }

    /**
     * Gives the short class name of the next activity started, or null if none was.
     */
    static String startedScreen(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    /**
     * Runs a drawer item's action directly, then idles so its dialogs and intents exist.
     */
    static void pick(ChoferHome a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Support.idle();
    }

    @Test
    public void drawerItems() {
        driver("No Disponible", "1.5");
        // Two fare records exist, and the fares dialog is expected to show s1's values. Numbers
        // are shown in double form, so 5 appears as "5.0".
        write("Servicios/s1", map("Nombre", "Taxi", "Precio_base", 5, "Precio_minimo", 7, "Precio_distancia", 1.5, "Precio_tiempo", 0.3));
        write("Servicios/s2", map("Nombre", "Van", "Precio_base", 8, "Precio_minimo", 10, "Precio_distancia", 2, "Precio_tiempo", 0.5));
        ChoferHome a = open().get();

        pick(a, R.id.nav_historial);
        assertEquals(".conductor.Activities.PostsListActivity", startedScreen(a));
        pick(a, R.id.nav_way_bill);
        assertEquals(".conductor.Activities.EditProfile", startedScreen(a));
        pick(a, R.id.nav_recarga);
        assertEquals(".conductor.Activities.Help", startedScreen(a));
        pick(a, R.id.nav_notificaciones);
        assertEquals(".conductor.Activities.Notificaciones", startedScreen(a));
        // The top-up item first asks for confirmation. Pagos opens only after the positive button.
        pick(a, R.id.nav_recargasa);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertEquals(".conductor.Activities.Pagos", startedScreen(a));

        pick(a, R.id.nav_tarifas_fijas);
        Dialog fares = ShadowDialog.getLatestDialog();
        assertEquals("S/ 5.0", text(fares, R.id.txtbase));
        assertEquals("S/ 7.0", text(fares, R.id.txtminimo));
        assertEquals("S/ 1.5", text(fares, R.id.txtdistancia));
        assertEquals("S/ 0.3", text(fares, R.id.txttiempo));
        fares.findViewById(R.id.btnacep).performClick();
        assertFalse(fares.isShowing());

        // Sign-out goes through while the driver is "No Disponible". The user is signed out and
        // the screen finishes.
        pick(a, R.id.nav_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bubbleWhileAvailable() {
        driver("Disponible", "1.5");
        ActivityController<ChoferHome> c = open();
        // Overlays are allowed before the screen stops. Stopping while available then starts
        // FloatingWidgetService.
        ShadowSettings.setCanDrawOverlays(true);
        c.pause().stop();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), started.getComponent().getClassName());

        FloatingWidgetService bubble = Robolectric.buildService(FloatingWidgetService.class, started).create().get();
        ShadowWindowManagerImpl wm = Shadow.extract(bubble.getSystemService(Context.WINDOW_SERVICE));
        View icon = null;
        // The bubble is found among the views the service added to the window manager. Tapping it
        // reopens ChoferHome.
        for (View v : wm.getViews()) if (v.findViewById(R.id.floating_widget_icon) != null) icon = v.findViewById(R.id.floating_widget_icon);
        icon.performClick();
        assertEquals(ChoferHome.class.getName(), started(app));
    }
}
