/*
 * Drives the ride request screen against the local API server, always from the state
 * signedInDriver builds before each test: a driver account, a free passenger p1 under Usuarios,
 * the driver's preferences and a last location in Common. request builds the intent extras, and
 * requested launches the screen and waits until the route answer fills in the address. The results
 * are read back from three places: database paths through read, started activities and services
 * through the shadows, and push bodies queued per token in the server outbox. sent and sentToBoth
 * read that outbox, and exact counts on both tokens catch a push that is sent twice.
 */
package com.quasaza.drivers;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.quasaza.drivers.conductor.Activities.*;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Services.Service_audio;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.Supplier;

import standin.LocalApiServer;

import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ride request screen (CustommerCall): what it shows, the countdown, declining and the accept check. */
@RunWith(RobolectricTestRunner.class)
public class RideRequestTest {

    /**
     * PASAJERO is the token stored in Usuarios/p1 and passed as "customer". CENTRAL is both the
     * "customer2" extra and the stored tokens_despachador, so a push that falls back to the stored
     * dispatcher still lands in the same outbox.
     */
    static final String PASAJERO = "tok-pasajero", CENTRAL = "tok-central";
    String uid;

    @Before
    public void setUp() throws Exception {
        // setUp runs before each test, so every test starts with p1 "libre" again.
        uid = signedInDriver();
    }

    /** The state when a request arrives: settings, a signed-in driver and his preferences, a free passenger, a fix. */
    static String signedInDriver() throws Exception {
        Support.server();
        Support.load("stubs/sample-data.json");
        String uid = Support.account("chofer@example.com", "secreto1");
        write("Usuarios/p1", Map.of("estado", "libre", "token", PASAJERO, "puntos", 3));
        // comision 10 is the percentage that acceptCheck's cases are worked from, duracion 30 sits
        // just under the 31_000 ms the timeout test advances, and comision_conductor "50.00" is
        // the balance the accept check reads.
        prefs().edit().putString("id_conductor", uid).putString("nombre_conductor", "Juan Perez")
                .putString("fotografia_conductor", "file:/foto.png").putString("tokens_despachador", CENTRAL)
                .putInt("comision", 10).putInt("duracion", 30).putString("comision_conductor", "50.00").commit();
        // A fixed position, so the route request to the pickup at -12.0560, -77.0300 gives the
        // distance and time that acceptingTakesTheRide asserts.
        Common.mLastLocation = new Location("gps");
        Common.mLastLocation.setLatitude(-12.0464);
        Common.mLastLocation.setLongitude(-77.0428);
        return uid;
    }

    /** The request as MyFirebaseMessaging hands it on. */
    static Intent request(String precio) {
        return new Intent(RuntimeEnvironment.getApplication(), CustommerCall.class)
                .putExtra("uid", "p1").putExtra("lat", "-12.0560").putExtra("lng", "-77.0300")
                .putExtra("lat2", "-12.1000").putExtra("lng2", "-77.0500").putExtra("precio", precio)
                .putExtra("nombre", "Ana Diaz").putExtra("telefono", "999111222").putExtra("cupon", "0")
                .putExtra("customer", PASAJERO).putExtra("customer2", CENTRAL).putExtra("emisora", "Radio 1")
                .putExtra("bateria", "Si").putExtra("conversacion", "No").putExtra("instruccion", "Puerta azul")
                .putExtra("metodo", "Efectivo").putExtra("serviciotipo", "UA").putExtra("direccion2", "Av. Arequipa 100");
    }

    /** The data of the FCM message with that title sent to a token. */
    static JSONObject sent(String token, String title) throws Exception {
        // Scans the bodies sent to the token in order and returns the data of the first one with
        // that title. It returns null when none matches, so a getString chained on the result
        // throws and the test fails.
        for (String body : LocalApiServer.outbox(token)) {
            JSONObject data = new JSONObject(body).getJSONObject("data");
            if (title.equals(data.optString("title"))) return data;
        }
        return null;
    }

    /** Opens the request screen and waits for the route's answer, which fills in the address. */
    static Activity requested(Intent request) throws Exception {
        Activity call = launch(request);
        // The address field stays empty until the route answer arrives, and it then shows the
        // pickup to five decimals, e.g. "-12.05600, -77.03000".
        Support.waitFor(() -> !text(call, R.id.txtAddress).isEmpty());
        return call;
    }

    /** Waits until a cancelBooking answer has started ChoferHome (the other one finds the screen finishing). */
    static void answeredHome(Activity call) throws Exception {
        // The one-element array lets the lambda keep a flag between polls. With |=, a ChoferHome
        // seen once stays true even if a later call to started returns something else.
        boolean[] home = {false};
        Support.waitFor(() -> home[0] |= ChoferHome.class.getName().equals(started(call)));
    }

    static void sentToBoth(int count) throws Exception {
        // Both outboxes must hold exactly count bodies, so an extra push keeps the condition
        // false.
        Support.waitFor(() -> LocalApiServer.outbox(PASAJERO).size() == count && LocalApiServer.outbox(CENTRAL).size() == count);
    }

    /** Whether a service of that class is among the started or stopped service intents not yet read. */
    static boolean among(Supplier<Intent> next, Class<?> service) {
        // Pulls intents until the supplier returns null or one names the service. It stops at the
        // first match, so intents after it stay unread for the next call.
        for (Intent i; (i = next.get()) != null; ) if (i.getComponent().getClassName().equals(service.getName())) return true;
        return false;
    }

    /** The request shows passenger and route, rings; accepting takes the ride. */
    @Test
    public void acceptingTakesTheRide() throws Exception {
        Activity call = requested(request("20.00"));
        // A started Service_audio means the request rings.
        assertTrue(among(shadowOf(call)::getNextStartedService, Service_audio.class));
        assertEquals("Ana Diaz", text(call, R.id.txtnombre));
        assertEquals("Precio : 20.00", text(call, R.id.txtpreciaso));
        assertEquals("Pago : Efectivo", text(call, R.id.txtmetodo));
        assertEquals("Av. Arequipa 100", text(call, R.id.txtdireccion2));
        assertEquals("1.8 km", text(call, R.id.txtDistance));
        assertEquals("4 mins", text(call, R.id.txtTime));
        assertEquals("-12.05600, -77.03000", text(call, R.id.txtAddress));

        call.findViewById(R.id.btnAccept).performClick();
        Support.idle();
        // Accepting stops the ringing service.
        assertTrue(among(shadowOf(call)::getNextStoppedService, Service_audio.class));
        assertEquals("ocupado", read("Usuarios/p1/estado"));
        assertEquals("Conductor en camino", read("Usuarios/p1/solicitud"));
        assertEquals("Juan Perez", read("Usuarios/p1/conductor"));
        assertEquals(DriverTracking.class.getName(), started(call));
        assertEquals("p1", prefs().getString("uid_pasajero", ""));
        assertEquals("-12.05600, -77.03000", prefs().getString("address", ""));
        sentToBoth(1);
        for (String token : new String[]{PASAJERO, CENTRAL}) {
            JSONObject gano = sent(token, "gano");
            // "gano" carries the driver's photo under message, his uid under cuerpo and his name
            // under precio; receivers read these keys with those contents.
            assertEquals("file:/foto.png", gano.getString("message"));
            assertEquals(uid, gano.getString("cuerpo"));
            assertEquals("Juan Perez", gano.getString("precio"));
        }
    }

    /** When the countdown ends, or on declining, "Cancelado" goes to passenger and dispatcher (the stored one if the request names none), once. */
    @Test
    public void timeoutAndDeclineCancel() throws Exception {
        Activity call = requested(request("20.00"));
        // 31 s is one second past the 30 s duracion, so the countdown has ended.
        advance(31_000);
        assertFalse(call.findViewById(R.id.btnAccept).isEnabled());
        // The screen finishes and answers with ChoferHome, and exactly one Cancelado goes to each
        // token.
        answeredHome(call);
        assertTrue(call.isFinishing());
        sentToBoth(1);
        assertEquals(uid, sent(PASAJERO, "Cancelado").getString("cuerpo"));
        assertEquals(uid, sent(CENTRAL, "Cancelado").getString("cuerpo"));

        // Cleared so that the decline half counts only its own pushes.
        LocalApiServer.clearOutbox();
        Intent noDispatcher = request("20.00");
        // Without customer2 the cancel has to use the stored tokens_despachador, which equals
        // CENTRAL, so sentToBoth(1) still holds.
        noDispatcher.removeExtra("customer2");
        Activity declined = requested(noDispatcher);
        declined.findViewById(R.id.btnDecline).performClick();
        answeredHome(declined);
        sentToBoth(1);
        assertTrue(among(shadowOf(declined)::getNextStoppedService, Service_audio.class));
        // Letting the countdown run out after a decline must not send a second Cancelado, and p1
        // stays "libre".
        advance(31_000);
        Support.idle();
        assertEquals(1, LocalApiServer.outbox(PASAJERO).size());
        assertEquals("libre", read("Usuarios/p1/estado"));
    }

    /** The balance must exceed comision% of the price ("0.00" counts as 8.00), and the passenger must still be free. */
    @Test
    public void acceptCheck() throws Exception {
        // Each row holds the price, the stored balance, the expected toast and the expected
        // started screen (null for none). At 10%, 20.00 needs more than 2.00, so 2.0 fails. "0.00"
        // counts as 8.00 and needs more than 0.80, so 0.5 fails and 0.9 passes. Row four has
        // enough balance but p1 is already "ocupado" from row three, so the screen reports another
        // driver and goes home.
        String[][] cases = {{"20.00", "2.0", "Saldo insuficiente", null}, {"0.00", "0.5", "Saldo insuficiente", null},
                {"0.00", "0.9", null, DriverTracking.class.getName()},
                {"20.00", "50.00", "Viaje aceptado por otro conductor", ChoferHome.class.getName()}};
        for (String[] c : cases) {
            prefs().edit().putString("comision_conductor", c[1]).commit();
            // Reset so that a toast from an earlier row is not read as this row's.
            ShadowToast.reset();
            Activity call = requested(request(c[0]));
            call.findViewById(R.id.btnAccept).performClick();
            Support.idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(c[3], started(call));
            // The two refused rows leave p1 "libre"; the accepted row and every row after it see
            // "ocupado".
            assertEquals(c[3] == null ? "libre" : "ocupado", read("Usuarios/p1/estado"));
        }
        // Only the accepted row sends a push pair, and idling afterwards must not add a second
        // one.
        sentToBoth(1);
        Support.idle();
        assertEquals(1, LocalApiServer.outbox(PASAJERO).size());
    }

    /** No service type reads the phone users' node; an absent passenger is not free to take. */
    @Test
    public void acceptWithoutServiceTypeOrPassenger() throws Exception {
        // Without serviciotipo the screen reads and marks the passenger under Usuarios_telefonicos
        // instead of Usuarios, so the record is put there first.
        write("Usuarios_telefonicos/p1", Map.of("estado", "libre", "token", PASAJERO));
        Intent phone = request("20.00");
        phone.removeExtra("serviciotipo");
        Activity call = requested(phone);
        call.findViewById(R.id.btnAccept).performClick();
        Support.idle();
        assertEquals("ocupado", read("Usuarios_telefonicos/p1/estado"));
        assertEquals(DriverTracking.class.getName(), started(call));

        // p9 has no record at all, and the screen treats it like a passenger already taken.
        Activity absent = requested(request("20.00").putExtra("uid", "p9"));
        absent.findViewById(R.id.btnAccept).performClick();
        Support.idle();
        assertEquals("Viaje aceptado por otro conductor", ShadowToast.getTextOfLatestToast());
        assertEquals(ChoferHome.class.getName(), started(absent));
    }

    /** A destroyed screen stops following the passenger; an HTTP error from the push service changes nothing. */
    @Test
    public void closedScreenAndErrorAnswers() throws Exception {
        // The screen is created and destroyed before any change. Writing "ocupado" afterwards must
        // leave its private status field at "libre", which shows the passenger listener was
        // detached.
        CustommerCall closed = Robolectric.buildActivity(CustommerCall.class, request("20.00")).setup().pause().stop().destroy().get();
        write("Usuarios/p1/estado", "ocupado");
        assertEquals("libre", Support.field(closed, "status"));

        // Appending this path makes the local server answer push requests with an HTTP error.
        Common.FCM_URL += "caido/";
        Activity call = requested(request("20.00"));
        call.findViewById(R.id.btnDecline).performClick();
        // The sleep gives the push request's own thread time to get its error answer before the
        // main looper is idled.
        Thread.sleep(1000);
        Support.idle();
        // On the error answer the screen neither finishes nor starts ChoferHome.
        assertFalse(call.isFinishing());
        assertNull(started(call));
    }
}
