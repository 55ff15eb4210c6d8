/*
 * Tests the trip screen (DriverTracking2), the trip summary (TripDetail) and the route parser
 * under Robolectric. Before each test, setUp starts the local server and loads the sample data.
 * The helpers then put a trip into the "misesion" preferences and seed the driver and passenger
 * records. Each test launches a screen and drives it through clicks, database writes and looper
 * time. It then checks the shown text, the map's private fields, the database and the next
 * activity. The parser test only feeds JSON to DirectionJSONParser.
 */
package com.quasaza.drivers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.developer.kalert.KAlertDialog;
import com.google.android.gms.maps.model.LatLng;
import com.quasaza.drivers.conductor.Activities.DriverTracking2;
import com.quasaza.drivers.conductor.Activities.MainActivity;
import com.quasaza.drivers.conductor.Activities.TripDetail;
import com.quasaza.drivers.conductor.Constans.DirectionJSONParser;
import com.quasaza.drivers.conductor.Services.ServicioSegundo2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.field;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.map;
import static com.quasaza.drivers.Support.markers;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip (DriverTracking2), its summary (TripDetail), their arithmetic and the route parser. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * The driver uid and passenger uid used both as preference values and as database path keys,
     * so every path written here matches what the screens read.
     */
    static final String UID = "chofer1", PAX = "pasajero1";

    @Before
    public void setUp() throws Exception {
        // The server must start before any screen launches, because it rewrites the FCM and Google
        // API base URLs the app reads for directions and pushes.
        Support.server();
        Support.load("stubs/sample-data.json");
    }

    // ---- helpers (storeTrip and position shared with AlertsTest) ----

    /** Stores the trip as CustommerCall, DriverTracking and MainActivity leave it. */
    static void storeTrip(String precio, int comision, String cupon) {
        // The commission is a percentage of the price, so 10 on "20.00" gives the 2.00 asserted
        // later. posicion 2 is the state the trip screen starts from. commit() writes
        // synchronously, so the values are present when the activity is created right after.
        prefs().edit().putInt("posicion", 2).putInt("comision", comision).putString("id_conductor", UID)
                .putString("nombre_conductor", "Juan Perez").putString("uid_pasajero", PAX).putString("serviciotipo", "UA")
                .putString("nombre_pasajero", "Ana").putString("precio", precio).putString("moneda", "S/")
                .putString("direccion1", "Av. Inicio 1").putString("direccion2", "Jr. Fin 2")
                .putString("lat", "-12.05").putString("lng", "-77.05").putString("lat2", "-12.1").putString("lng2", "-77.0")
                .putString("cupon", cupon).putString("codigocupon", "BIENVENIDO").putString("viaje_conductor", "3")
                .putString("zona_horaria", "America/Lima").commit();
    }

    static LatLng position(Object marker) {
        // The map's marker objects have no getters, so the point is read from their private field
        // by reflection.
        return field(marker, "position");
    }

    static void seedDriver(String recarga, double cupon) {
        // The balance "recarga" is stored as a string and the coupon as a double. The trip count
        // is stored as an int but read back as a Long, hence the 4L assertions.
        write("Chofer/" + UID, map("recarga", recarga, "cupon", cupon, "viaje", 3, "estado", "Ocupado"));
        write("Usuarios/" + PAX, map("estado", "ocupado", "solicitud", "Transportando al Cliente"));
    }

    // ---- jobs ----

    @Test
    public void tripShowsRouteFollowsDriverAndRecordsItOnFinishing() throws Exception {
        storeTrip("20.00", 10, "0");
        seedDriver("50.00", 0);
        // The driver's live position is an [lat, lng] list under "l" at this path. The trip screen
        // places the driver marker from it.
        write("Trabajando/Disponible/" + UID, map("l", Arrays.asList(-12.06, -77.05)));
        DriverTracking2 trip = launch(DriverTracking2.class);
        // Launching the trip screen must start ServicioSegundo2, and TripDetail is later expected
        // to stop it.
        assertEquals(ServicioSegundo2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("Ana", text(trip, R.id.txtpasajero));
        assertEquals("Jr. Fin 2", text(trip, R.id.txtdestino));
        // Opening the trip moves posicion from 2 to 3.
        assertEquals(3, prefs().getInt("posicion", 0));
        List<?> marks = markers(trip);
        // There are two markers: index 0 is the destination (lat2, lng2) and index 1 is the driver
        // at the live position.
        assertEquals(2, marks.size());
        assertEquals(new LatLng(-12.1, -77.0), position(marks.get(0)));
        assertEquals(new LatLng(-12.06, -77.05), position(marks.get(1)));

        // The directions request is issued after a delay on the main looper. Its answer arrives
        // over HTTP on another thread, so waitFor keeps idling the looper until a polyline
        // appears.
        advance(1000);
        List<?> lines = field(field(trip, "mMap"), "polylines");
        Support.waitFor(() -> !lines.isEmpty());
        List<LatLng> route = field(field(lines.get(0), "options"), "points");
        // The drawn route runs from the driver's position to the destination, the two points the
        // local server's directions answer yields here.
        assertEquals(Arrays.asList(new LatLng(-12.06, -77.05), new LatLng(-12.1, -77.0)), route);

        // The driver moves 0.01 degrees of latitude north (1.11 km).
        write("Trabajando/Disponible/" + UID, map("l", Arrays.asList(-12.05, -77.05)));
        // The database write alone, with no extra idle, already moves the same driver marker
        // object to the new point.
        assertEquals(new LatLng(-12.05, -77.05), position(marks.get(1)));
        trip.findViewById(R.id.btnFinalizar).performClick();
        Support.idle();

        // Finishing adds exactly one record under the driver's history. Its commission "2.00" is
        // 10% of "20.00" with two decimals.
        Map<?, ?> historial = (Map<?, ?>) read("Historial/" + UID);
        assertEquals(1, historial.size());
        Map<?, ?> viaje = (Map<?, ?>) historial.values().iterator().next();
        assertEquals("Ana", viaje.get("pasajero"));
        assertEquals("Av. Inicio 1", viaje.get("inicio"));
        assertEquals("Jr. Fin 2", viaje.get("fin"));
        assertEquals("20.00", viaje.get("precio"));
        assertEquals("2.00", viaje.get("comision"));
        assertEquals("Finalizado", read("Usuarios/" + PAX + "/solicitud"));
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals(TripDetail.class.getName(), next.getComponent().getClassName());
        // The time extra is "0" because finishing happens at once after launch. The distance extra
        // "1.11" is the 0.01-degree move in km with two decimals.
        assertEquals("0", next.getStringExtra("time"));
        assertEquals("1.11", next.getStringExtra("distance"));
        assertTrue(trip.isFinishing());
    }

    @Test
    public void summaryWithCouponClosesTheTrip() throws Exception {
        storeTrip("20.00", 10, "5");
        seedDriver("50.00", 2.5);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), TripDetail.class)
                .putExtra("time", "12").putExtra("distance", "1.11");
        TripDetail detail = launch(TripDetail.class, in);
        // The summary stops the service the trip screen started.
        assertEquals(ServicioSegundo2.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("12 min", text(detail, R.id.txtTime));
        assertEquals("1.11 km", text(detail, R.id.txtDistance));
        assertTrue(text(detail, R.id.txtDate).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The price keeps its stored text "20.00". The commission is printed as a raw double, 10%
        // of 20 = "2.0", and the balance 50.00 is printed as "50.0".
        assertEquals("S/ 20.00", text(detail, R.id.txtFee));
        assertEquals("S/ 2.0", text(detail, R.id.txtdescuento));
        assertEquals("S/ 50.0", text(detail, R.id.txtsaldoactual));
        // The balance after commission, 50 − 2 = 48, is printed with two decimals.
        assertEquals("S/ 48.00", text(detail, R.id.txtsaldototaldescuento));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mostrar_ganancia_descuento).getVisibility());
        // With a coupon of "5" the earnings line is shown: the driver's stored coupon 2.5 plus 5
        // gives 7.5.
        assertEquals("S/ 7.5", text(detail, R.id.txtgananciadescuento));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KAlertDialog && dialog.isShowing());
        // Using the coupon takes one from the coupon's count. The coupon-free test sees the same
        // count still at 10.
        assertEquals(9L, read("Cupones/c1/Cant"));

        detail.onBackPressed();
        // Back is refused with a toast, so only the close button ends the summary.
        assertEquals("Presione Finalizar para cerrar el viaje", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.btncerrar).performClick();
        Support.idle();
        Map<?, ?> chofer = (Map<?, ?>) read("Chofer/" + UID);
        // Closing writes the reduced balance, raises the trip count 3 → 4, stores the new coupon
        // total and frees both driver and passenger.
        assertEquals("48.00", chofer.get("recarga"));
        assertEquals(4L, chofer.get("viaje"));
        assertEquals(7.5, chofer.get("cupon"));
        assertEquals("Disponible", chofer.get("estado"));
        assertEquals("libre", read("Usuarios/" + PAX + "/estado"));
        Map<?, ?> hist = (Map<?, ?>) ((Map<?, ?>) read("Usuarios/" + PAX + "/Historial")).values().iterator().next();
        assertEquals("Juan Perez", hist.get("conductor"));
        assertEquals("20.00", hist.get("precio"));
        assertEquals("Jr. Fin 2", hist.get("fin"));
        // After closing, posicion returns to 1, the price is cleared to "", and the new count and
        // balance are kept in the preferences.
        assertEquals(1, prefs().getInt("posicion", 0));
        assertEquals("", prefs().getString("precio", null));
        assertEquals("4", prefs().getString("viaje_conductor", null));
        assertEquals("48.00", prefs().getString("comision_conductor", null));
        assertEquals(MainActivity.class.getName(), started(detail));
    }

    /** Close tapped before the driver's record is read waits for it, then closes with the trip's figures. */
    @Test
    public void closeWaitsForTheDriverRecord() {
        storeTrip("20.00", 10, "0");
        seedDriver("50.00", 2.5);
        // The activity is only created, with no start, resume or looper idle, so the driver record
        // it asks for has not yet been delivered when close is tapped.
        TripDetail detail = Robolectric.buildActivity(TripDetail.class).create().get();
        detail.findViewById(R.id.btncerrar).performClick();
        Support.idle();
        // The first tap changes nothing: the activity stays open, the coupon stays at 2.5 and the
        // passenger stays "ocupado". It only waits for the record.
        assertFalse(detail.isFinishing());
        assertEquals(2.5, read("Chofer/" + UID + "/cupon"));
        assertEquals("ocupado", read("Usuarios/" + PAX + "/estado"));
        // The idle after the first tap delivered the record, so this tap closes the trip. The
        // coupon stays 2.5 because the trip's coupon is "0".
        detail.findViewById(R.id.btncerrar).performClick();
        Support.idle();
        assertEquals(4L, read("Chofer/" + UID + "/viaje"));
        assertEquals(2.5, read("Chofer/" + UID + "/cupon"));
        assertEquals("libre", read("Usuarios/" + PAX + "/estado"));
    }

    // ---- rules ----

    /** Without a coupon nothing is added or taken; a comma price and an odd commission round to cents. */
    @Test
    public void commissionAndCouponArithmetic() throws Exception {
        storeTrip("12,50", 15, "0");
        seedDriver("50", 2.5);
        // Service type "TL" sends the passenger update to "Usuarios_telefonicos" instead of
        // "Usuarios", which is why the latter stays "ocupado" below.
        prefs().edit().putString("serviciotipo", "TL").commit();
        write("Usuarios_telefonicos/" + PAX, map("estado", "ocupado"));
        Intent in = new Intent(RuntimeEnvironment.getApplication(), TripDetail.class)
                .putExtra("time", "3").putExtra("distance", "0.50");
        TripDetail detail = launch(TripDetail.class, in);
        // A comma price is still read as 12.50. 15% of it is 1.875, shown unrounded, and 50 −
        // 1.875 = 48.125 is rounded to "48.13".
        assertEquals("S/ 1.875", text(detail, R.id.txtdescuento));
        assertEquals("S/ 48.13", text(detail, R.id.txtsaldototaldescuento));
        assertEquals(View.GONE, detail.findViewById(R.id.mostrar_ganancia_descuento).getVisibility());
        // Without a coupon, no dialog is shown and the coupon count stays at 10.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(10L, read("Cupones/c1/Cant"));
        detail.findViewById(R.id.btncerrar).performClick();
        Support.idle();
        assertEquals("48.13", read("Chofer/" + UID + "/recarga"));
        assertEquals(2.5, read("Chofer/" + UID + "/cupon"));
        assertEquals("libre", read("Usuarios_telefonicos/" + PAX + "/estado"));
        assertEquals("ocupado", read("Usuarios/" + PAX + "/estado"));

        // The trip's own record takes the same commission of a comma price, rounded to cents; a trip
        // reopened at posicion 3 (MainActivity after a restart) keeps its start and distance so far.
        storeTrip("12,50", 15, "0");
        // The start time is set 12 minutes and 500 ms back, so the elapsed time reaches the screen
        // as whole minutes, "12". The stored 1500 m distance comes out as "1.50" km.
        prefs().edit().putInt("posicion", 3).putLong("inicio_viaje", System.currentTimeMillis() - 12 * 60000 - 500)
                .putString("horainicio", "01-01-2026 10:00:00").putFloat("distancia", 1500).commit();
        write("Trabajando/Disponible/" + UID, map("l", Arrays.asList(-12.05, -77.05)));
        DriverTracking2 trip = launch(DriverTracking2.class);
        trip.findViewById(R.id.btnFinalizar).performClick();
        Support.idle();
        Map<?, ?> viaje = (Map<?, ?>) ((Map<?, ?>) read("Historial/" + UID)).values().iterator().next();
        // The history record rounds the same 1.875 to "1.88", and keeps the stored start time
        // rather than a new one.
        assertEquals("1.88", viaje.get("comision"));
        assertEquals("01-01-2026 10:00:00", viaje.get("horainicio"));
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals("12", next.getStringExtra("time"));
        assertEquals("1.50", next.getStringExtra("distance"));
    }

    /** Steps of every leg are joined per route; a broken route keeps the ones before it. */
    @Test
    public void routeParser() throws Exception {
        String step1 = "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}";
        String step2 = "{\"polyline\":{\"points\":\"_mqNvxq`@\"}}";
        // There are three routes. The first has two legs with one step each, the second repeats
        // the second step, and the third has no legs.
        String json = "{\"routes\":[{\"legs\":[{\"steps\":[" + step1 + "]},{\"steps\":[" + step2 + "]}]},"
                + "{\"legs\":[{\"steps\":[" + step2 + "]}]},{\"nolegs\":1}]}";
        List<List<HashMap<String, String>>> routes = new DirectionJSONParser().parse(new JSONObject(json));
        // The legless third route ends the parse, so only the first two routes come back.
        assertEquals(2, routes.size());
        List<HashMap<String, String>> first = routes.get(0);
        // The first route joins its legs' steps into one list: two points from the first step and
        // one from the second.
        assertEquals(3, first.size());
        assertEquals(map("lat", "38.5", "lng", "-120.2"), first.get(0));
        assertEquals(map("lat", "40.7", "lng", "-120.95"), first.get(1));
        // The second step's deltas start again from zero.
        assertEquals(map("lat", "2.552", "lng", "-5.503"), first.get(2));
        // The second route holds only the second step, so its first point equals the first route's
        // third point.
        assertEquals(first.get(2), routes.get(1).get(0));
        // An answer with no routes gives an empty list rather than an error.
        assertTrue(new DirectionJSONParser().parse(new JSONObject("{\"status\":\"NOT_FOUND\",\"routes\":[]}")).isEmpty());
    }
}
