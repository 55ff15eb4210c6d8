/*
 * Robolectric tests for the screens a push opens. Before each test, setUp starts the support
 * server and loads the sample data. Two tests drive the cancelled screen and the
 * won-by-another-driver screen: each must clear the stored trip, show the driver's name and return
 * to MainActivity after its delay, or at once when its button is pressed. The third opens the
 * emergency screen for one driver and checks that its map marker follows that driver's stored
 * record until the screen is destroyed.
 */
package com.quasaza.drivers;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.quasaza.drivers.conductor.Activities.Cancelando_conductor;
import com.quasaza.drivers.conductor.Activities.MainActivity;
import com.quasaza.drivers.conductor.Activities.emergencia_conductor;
import com.quasaza.drivers.conductor.Activities.megano_conductor;
import com.quasaza.drivers.conductor.Common.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.field;
import static com.quasaza.drivers.Support.map;
import static com.quasaza.drivers.Support.markers;
import static com.quasaza.drivers.Support.near;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static com.quasaza.drivers.TripTest.position;
import static com.quasaza.drivers.TripTest.storeTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens a push brings up: ride cancelled, ride won by another driver, another driver's emergency. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void setUp() throws Exception {
        Support.server();
        Support.load("stubs/sample-data.json");
    }

    /** Opens the screen over a stored trip; it clears the trip, names the driver, goes home after the delay. */
    private Activity returnsHomeAfter(Class<? extends Activity> screen, long millis) {
        // A stored trip and position 3 give the screen something to clear; the checks below expect
        // position 1 and empty trip values afterwards.
        storeTrip("20.00", 10, "0");
        prefs().edit().putInt("posicion", 3).commit();
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertEquals("Juan Perez", text(a, R.id.txtusu));
        assertEquals(1, prefs().getInt("posicion", 0));
        assertEquals("", prefs().getString("precio", null));
        assertEquals("", prefs().getString("lat2", null));
        assertEquals("", prefs().getString("nombre_pasajero", null));
        // Advancing to 100 ms before the delay and then 200 ms past it brackets the delay. For
        // 5000 ms: nothing has started at 4900 ms, and MainActivity has started by 5100 ms.
        advance(millis - 100);
        assertNull(shadowOf(a).getNextStartedActivity());
        advance(200);
        assertEquals(MainActivity.class.getName(), started(a));
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void cancelledAndWonByAnotherReturnHome() {
        returnsHomeAfter(Cancelando_conductor.class, 5000);
        // Both screens run in one test, so each call stores a fresh trip before its own checks.
        returnsHomeAfter(megano_conductor.class, 8000);
    }

    /** The button goes home at once and only once; a ride request's countdown left running is stopped. */
    @Test
    public void buttonGoesHomeAtOnceAndTimersStop() {
        for (Class<? extends Activity> screen : List.of(Cancelando_conductor.class, megano_conductor.class)) {
            // An array, so the anonymous timer can set the flag.
            boolean[] fired = {false};
            // A running 3 s countdown in Common.countDownTimer. After 10 s onFinish must still not
            // have fired, which shows the screen cancelled it.
            Common.countDownTimer = new CountDownTimer(3000, 1000) {
                @Override public void onTick(long l) { }
                @Override public void onFinish() { fired[0] = true; }
            }.start();
            Activity a = Robolectric.buildActivity(screen).setup().get();
            a.findViewById(R.id.btnCerrar).performClick();
            assertEquals(MainActivity.class.getName(), started(a));
            assertTrue(a.isFinishing());
            // 10 s is longer than both screens' delays; no further start shows that the delayed
            // return was dropped after the button press.
            advance(10000);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(fired[0]);
        }
    }

    @Test
    public void emergencyShowsDriverAndFollowsHisRecord() throws Exception {
        // A second driver's record; only the id passed in the intent may get a marker, so the
        // count below must stay at one.
        write("Trabajando/Disponible/otro", map("conductor", "Otro", "latitud_ini", -12.0, "longitud_ini", -77.0,
                "latitud_old", -12.0, "longitud_old", -77.0));
        write("Trabajando/Disponible/chofer7", map("conductor", "Luis Rojas", "latitud_ini", -12.05, "longitud_ini", -77.04,
                "latitud_old", -12.06, "longitud_old", -77.04));
        Intent in = new Intent(RuntimeEnvironment.getApplication(), emergencia_conductor.class)
                .putExtra("nombre", "Luis Rojas").putExtra("id", "chofer7").putExtra("fecha", "18-12-2026 10:30:00");
        ActivityController<emergencia_conductor> opened = Robolectric.buildActivity(emergencia_conductor.class, in).setup();
        emergencia_conductor alert = opened.get();
        Support.idle();
        assertEquals("Luis Rojas", text(alert, R.id.txtusu));
        assertEquals("18-12-2026 10:30:00", text(alert, R.id.txtfecha));
        TextToSpeech tts = field(alert, "tts");
        assertEquals("Conductor Luis Rojas se encuentra en peligro", shadowOf(tts).getLastSpokenText());

        // The marker is placed at the latitud_ini/longitud_ini pair (-12.05, -77.04), not at the
        // _old pair (-12.06).
        advance(2000);
        List<?> marks = markers(alert);
        assertEquals(1, marks.size());
        assertEquals("Luis Rojas", field(marks.get(0), "title"));
        near(new LatLng(-12.05, -77.04), position(marks.get(0)));

        // The record moves to (-12.04, -77.03): the same marker moves and the camera centres on
        // it, with no second marker added.
        write("Trabajando/Disponible/chofer7", map("conductor", "Luis Rojas", "latitud_ini", -12.04, "longitud_ini", -77.03,
                "latitud_old", -12.05, "longitud_old", -77.04));
        advance(2000);
        assertEquals(1, marks.size());
        near(new LatLng(-12.04, -77.03), position(marks.get(0)));
        assertEquals(new LatLng(-12.04, -77.03), ((CameraPosition) field(field(alert, "mMap"), "camera")).target);

        // closed, the screen no longer follows the record
        opened.pause().stop().destroy();
        // Written after destroy, so the marker must stay at the last followed position (-12.04,
        // -77.03).
        write("Trabajando/Disponible/chofer7", map("conductor", "Luis Rojas", "latitud_ini", -12.03, "longitud_ini", -77.02,
                "latitud_old", -12.04, "longitud_old", -77.03));
        advance(2000);
        near(new LatLng(-12.04, -77.03), position(marks.get(0)));
    }
}
