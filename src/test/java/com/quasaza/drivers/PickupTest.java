/*
 * Follows one accepted ride from the accept button into DriverTracking, which drives to the
 * pickup. The @Before step accepts a request built through RideRequestTest's helpers, clears the
 * message outbox and launches the tracking screen, so every test starts at the pickup with the
 * outbox empty. The tests cover the map and route refresh, arrival, starting the trip, navigation
 * and calls, voice clips and cancellation reasons. The outbox and the database are checked after
 * each step.
 */
package com.quasaza.drivers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.quasaza.drivers.conductor.Activities.*;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Services.ServicioSegundo2;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Constructor;
import java.util.*;

import standin.LocalApiServer;

import static com.quasaza.drivers.RideRequestTest.*;
import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.field;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.near;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Driving to the pickup (DriverTracking), reached by accepting a request. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PickupTest {

    /**
     * The pickup point in the request, expected on the pickup marker, on the circle centre and at
     * the route's end.
     */
    static final LatLng PICKUP = new LatLng(-12.056, -77.03);
    String uid;
    Activity tracking;

    @Before
    public void accept() throws Exception {
        // Accepting sends one message each to the passenger and the dispatcher. Clearing the
        // outbox afterwards makes later counts start from zero.
        uid = signedInDriver();
        Activity call = requested(request("20.00"));
        call.findViewById(R.id.btnAccept).performClick();
        Support.idle();
        Intent next = shadowOf(call).getNextStartedActivity();
        sentToBoth(1);
        LocalApiServer.clearOutbox();
        tracking = launch(next);
    }

    /** The driver's record, as the trip service writes it while he moves. */
    void driverAt(double lat, double lng, double oldLat, double oldLng) {
        // Replaces the whole node, so any field not listed here is dropped.
        write("Trabajando/Disponible/" + uid, Map.of("l", List.of(lat, lng), "latitud_old", oldLat,
                "longitud_old", oldLng, "tipo", "particular", "conductor", "Juan Perez"));
    }

    /**
     * The first point of a drawn polyline, read through its private options.
     */
    static LatLng start(Object polyline) {
        return Support.<List<LatLng>>field(field(polyline, "options"), "points").get(0);
    }

    /** The pickup: driver busy, trip service on, details, map with pickup, driver and route; arrival, then start. */
    @Test
    public void pickupThenStartTheTrip() throws Exception {
        assertEquals("Ocupado", read("Chofer/" + uid + "/estado"));
        // Opening the pickup screen starts ServicioSegundo2 and sets the driver to "Ocupado".
        assertTrue(among(shadowOf(tracking)::getNextStartedService, ServicioSegundo2.class));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Ana Diaz", text(details, R.id.nombre_sajero));
        assertEquals("Nota: Puerta azul", text(details, R.id.txtnotita));
        details.findViewById(R.id.btnaceptaaa).performClick();

        driverAt(-12.0464, -77.0428, -12.0460, -77.0420);
        // 6 s let the map load and draw the driver's marker from the node written just before.
        advance(6000);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) tracking).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        Support.idle();
        List<Marker> markers = field(map[0], "markers");
        // The first marker is the pickup and the second is the driver. The circle is centred on
        // the pickup.
        assertEquals(PICKUP, markers.get(0).getPosition());
        near(new LatLng(-12.0464, -77.0428), markers.get(1).getPosition());
        List<Object> circles = field(map[0], "circles"), lines = field(map[0], "polylines");
        assertEquals(PICKUP, field(field(circles.get(0), "options"), "center"));
        // The route request is answered asynchronously. Its line runs from the driver to the
        // pickup.
        Support.waitFor(() -> lines.size() == 1);
        Object first = lines.get(0);
        List<LatLng> route = field(field(first, "options"), "points");
        near(new LatLng(-12.0464, -77.0428), route.get(0));
        near(PICKUP, route.get(route.size() - 1));
        driverAt(-12.0500, -77.0350, -12.0464, -77.0428);
        // After 150 s the route is requested again from the new position. The old line is
        // replaced, so exactly one line remains.
        advance(150_000);
        Support.waitFor(() -> lines.size() == 1 && lines.get(0) != first);
        near(new LatLng(-12.0500, -77.0350), start(lines.get(0)));
        // An answer with no route, or one that is not JSON, draws nothing.
        Constructor<?> parser = Class.forName(DriverTracking.class.getName() + "$ParserTask").getDeclaredConstructor(DriverTracking.class);
        parser.setAccessible(true);
        for (String answer : new String[]{"{\"status\":\"ZERO_RESULTS\",\"routes\":[]}", "<html></html>"}) {
            AsyncTask<String, ?, ?> task = ((AsyncTask<String, ?, ?>) parser.newInstance(tracking)).execute(answer);
            Support.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(1, lines.size());
        }

        // Arrival hides the circle, shows the start button, sets the passenger's request to
        // "Esperando al Cliente" and sends "LLEGO" to both.
        tracking.findViewById(R.id.llegaste).performClick();
        Support.idle();
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.btnStartTrip).getVisibility());
        assertTrue(circles.isEmpty());
        assertEquals("Esperando al Cliente", read("Usuarios/p1/solicitud"));
        sentToBoth(1);
        // cont goes up when the dispatcher's answer comes back, so it reaches 1 only after that
        // reply.
        Support.waitFor(() -> Support.<Integer>field(tracking, "cont") == 1);   // the dispatcher's answer counts
        assertNotNull(sent(PASAJERO, "LLEGO"));
        assertNotNull(sent(CENTRAL, "LLEGO"));

        // Starting opens DriverTracking2, sets "Transportando al Cliente" and sends "ocultando".
        // The passenger's copy carries the passenger token as its message.
        tracking.findViewById(R.id.btnStartTrip).performClick();
        Support.idle();
        assertEquals(DriverTracking2.class.getName(), started(tracking));
        assertEquals("Transportando al Cliente", read("Usuarios/p1/solicitud"));
        sentToBoth(2);
        assertEquals(PASAJERO, sent(PASAJERO, "ocultando").getString("message"));
        assertNotNull(sent(CENTRAL, "ocultando"));

        // Once the screen is gone, neither the driver's moves nor the route refresh reach its map.
        Instrumentation gone = InstrumentationRegistry.getInstrumentation();
        // The screen is destroyed by hand. Later node writes and route timers must then leave its
        // map untouched.
        gone.callActivityOnPause(tracking);
        gone.callActivityOnStop(tracking);
        gone.callActivityOnDestroy(tracking);
        Object last = lines.get(0);
        driverAt(-12.0550, -77.0310, -12.0500, -77.0350);
        advance(150_000);
        // The driver marker keeps its last position and the earlier line stays the only one.
        near(new LatLng(-12.0500, -77.0350), markers.get(1).getPosition());
        assertEquals(List.of(last), lines);
    }

    /** Arriving before the map is ready still tells the passenger and offers the start. */
    @Test
    public void arrivalBeforeTheMapIsReady() {
        // Only create runs, so the map is not ready. Arrival must still update the request and
        // show the start button.
        Activity early = Robolectric.buildActivity(DriverTracking.class).create().get();
        early.findViewById(R.id.llegaste).performClick();
        Support.idle();
        assertEquals(View.VISIBLE, early.findViewById(R.id.btnStartTrip).getVisibility());
        assertEquals("Esperando al Cliente", read("Usuarios/p1/solicitud"));
    }

    /** The navigation choice opens Waze or Maps at the pickup; the phone button calls the passenger. */
    @Test
    public void navigateAndCall() {
        Spinner apps = tracking.findViewById(R.id.spinnernavega);
        // Choices 1 and 2 each start navigation to the pickup coordinates: a web link, then a
        // navigation URI restricted to the maps package. The advance lets the selection callback
        // run.
        apps.setSelection(1);
        advance(1000);
        assertEquals("https://www.waze.com/ul?ll=-12.056,-77.03&navigate=yes&zoom=17", shadowOf(tracking).getNextStartedActivity().getDataString());
        apps.setSelection(2);
        advance(1000);
        Intent maps = shadowOf(tracking).getNextStartedActivity();
        assertEquals("google.navigation:q=-12.056,-77.03", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        shadowOf(tracking.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the phone button dials the passenger's number straight away.
        tracking.findViewById(R.id.llamaafuera).performClick();
        Intent call = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:999111222", call.getDataString());
    }

    /** Holding the microphone records a clip; on release it is uploaded, listed under Audios and sent to the passenger. */
    @Test
    public void voiceClipReachesThePassenger() throws Exception {
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        // Robolectric's recorder writes nothing, so reading the clip back yields these three
        // registered bytes for the upload.
        shadowOf(tracking.getContentResolver()).registerInputStream(MediaStand.CLIP, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(tracking.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);   // no storage grant, as from Android 13
        View mic = tracking.findViewById(R.id.btnaudioll);
        // Held for 3 s and released. The next 2 s and the wait cover the upload, the Audios entry
        // and the message to the passenger.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        advance(3000);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 5, 5, 0));
        advance(2000);
        Support.waitFor(() -> LocalApiServer.outbox(PASAJERO).size() == 1 && "exito al enviar!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Map<String, Object>> audios = (Map<String, Map<String, Object>>) read("Audios/" + uid);
        // The URL sent to the passenger equals the one stored under Audios.
        assertEquals(sent(PASAJERO, "voz").getString("body"), audios.values().iterator().next().get("Voz"));
    }

    /** MediaStore for the recording: a file to write (Robolectric's recorder writes nothing; the bytes read are registered above). */
    public static class MediaStand extends ContentProvider {
        /**
         * Every insert returns this same URI, and openFile always opens the same cache file. So
         * each recording goes to one known place.
         */
        static final Uri CLIP = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return CLIP;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "clip.m4a"), ParcelFileDescriptor.parseMode(mode));
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Cancelling needs a reason; each records it, frees the passenger, tells him and the dispatcher, and goes home. */
    @Test
    public void cancellationReasons() throws Exception {
        // The "detail" reason with empty text is refused with a toast. Nothing is recorded and the
        // passenger stays "ocupado".
        cancelWith(R.id.rbdetallar, "");
        assertEquals("Detallar motivo de cancelación", ShadowToast.getTextOfLatestToast());
        assertNull(read("Cancelaciones_conductor/" + uid));
        assertEquals("ocupado", read("Usuarios/p1/estado"));

        // The free-text reason records the typed text. Each fixed reason records its own label
        // even though the text field holds text. "El pasajero no llegó" asks for reassignment, and
        // the other three finish the request.
        String[][] cases = {{"Llanta baja", "Finalizado"}, {"El pasajero cambió de opinión", "Finalizado"},
                {"El pasajero no llegó", "Reasignar"}, {"El pasajero canceló el servicio", "Finalizado"}};
        int[] reasons = {R.id.rbdetallar, R.id.rbcambio, R.id.rbnollego, R.id.rbcancelo};
        for (int i = 0; i < reasons.length; i++) {
            if (i > 0) {
                // Each later round resets the passenger to "ocupado" and opens a new tracking
                // screen, since a cancellation finishes the current one.
                Common.cambio_estado_usuario("p1", "Usuarios", "ocupado");
                tracking = launch(new Intent(tracking, DriverTracking.class));
            }
            cancelWith(reasons[i], "Llanta baja");
            assertEquals("libre", read("Usuarios/p1/estado"));
            assertEquals(cases[i][1], read("Usuarios/p1/solicitud"));
            assertEquals("Disponible", read("Chofer/" + uid + "/estado"));
            assertEquals(ChoferHome.class.getName(), started(tracking));
            assertTrue(tracking.isFinishing());
            assertTrue(among(shadowOf(tracking)::getNextStoppedService, ServicioSegundo2.class));
            // The TreeMap orders records by key, and generated keys sort by creation. So the
            // record at index i is the one just written.
            Map<String, Map<String, Object>> records = new TreeMap<>((Map<String, Map<String, Object>>) read("Cancelaciones_conductor/" + uid));
            assertEquals(i + 1, records.size());
            Map<String, Object> record = new ArrayList<>(records.values()).get(i);
            assertEquals(cases[i][0], record.get("motivo"));
            assertEquals("Ana Diaz", record.get("pasajero"));
            assertEquals("20.00", record.get("precio"));
            sentToBoth(i + 1);
            assertNotNull(sent(CENTRAL, "conductorcancela"));
        }
        // After the four cancellations the passenger's points stand at 4.
        assertEquals(4L, read("Usuarios/p1/puntos"));

        // A passenger booked by phone is kept in Usuarios_telefonicos: his points go up there.
        write("Usuarios_telefonicos/p1", Map.of("estado", "ocupado", "token", PASAJERO, "puntos", 7));
        // With service type "TL" the passenger is looked up in Usuarios_telefonicos, and a
        // cancellation raises the points there from 7 to 8.
        Support.prefs().edit().putString("serviciotipo", "TL").commit();
        tracking = launch(new Intent(tracking, DriverTracking.class));
        cancelWith(R.id.rbcambio, "");
        assertEquals(8L, read("Usuarios_telefonicos/p1/puntos"));
    }

    /**
     * Opens the cancel dialog, picks the reason, fills the description and sends, then idles so
     * the writes and the screen change complete.
     */
    void cancelWith(int reason, String text) {
        tracking.findViewById(R.id.btncancela).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(reason).performClick();
        ((EditText) dialog.findViewById(R.id.descripcion)).setText(text);
        dialog.findViewById(R.id.btnenviar).performClick();
        Support.idle();
    }
}
