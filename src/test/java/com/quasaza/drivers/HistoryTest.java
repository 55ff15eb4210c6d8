/*
 * Robolectric tests of the trip history screen. Each test creates an account, pushes trips under
 * that account's history with timestamps in seconds, then launches the screen, whose range
 * calendar opens at start. pick sets both date pickers and confirms. The checks cover the shown
 * range labels, which trips fall inside the range with whole days counted inclusively,
 * newest-first ordering, and the single-day case. collect finds the pickers by walking the
 * dialog's view tree.
 */
package com.quasaza.drivers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.conductor.Activities.ChoferHome;
import com.quasaza.drivers.conductor.Activities.PostsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.map;
import static com.quasaza.drivers.Support.rows;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trip history (PostsListActivity): the range picked in the calendar and the trips it lists. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set by each test before trip writes under it, so each test fills its own account's history.
     */
    private String uid;

    @Test
    public void pickedRangeListsTheDriversTripsNewestFirst() {
        uid = Support.account("juan@taxi.pe", "secreto1");
        // The third trip falls after the picked range, and the trip on another account below
        // shares the first trip's day; neither may be listed.
        trip("Ana", "08:15", "Av. Arequipa 100", "Miraflores", "12.50", "1.25", seconds(2026, 3, 10, 8, 15, 0));
        trip("Luis", "19:40", "Jr. Puno 5", "Surco", "20.00", "2.00", seconds(2026, 3, 11, 19, 40, 0));
        trip("Eva", "07:00", "Av. Brasil 1", "Lince", "9.00", "0.90", seconds(2026, 3, 14, 7, 0, 0));
        FirebaseDatabase.getInstance().getReference("Historial/otro-uid/x").setValue(
                row("Otro", seconds(2026, 3, 10, 9, 0, 0)));
        PostsListActivity activity = launch(PostsListActivity.class);
        assertTrue("the range picker opens at start", calendar(activity).getDialog().isShowing());

        pick(activity, 2026, 3, 10, 2026, 3, 12);

        // The start is shown at 00:00 and the end at 23:59, so whole days are taken.
        assertEquals("10/03/2026 00:00", text(activity, R.id.txt_fecha));
        assertEquals("12/03/2026 23:59", text(activity, R.id.txt_fecha_fin));
        List<View> rows = rows(activity.findViewById(R.id.recyclerView));
        // Two rows, with the later trip on top: the second trip first, then the first.
        assertEquals(2, rows.size());
        View top = rows.get(0);
        assertEquals("Luis", text(top, R.id.rPasajero));
        assertEquals("19:40", text(top, R.id.rHorainicio));
        assertEquals("Jr. Puno 5", text(top, R.id.rInicio));
        assertEquals("Surco", text(top, R.id.rFin));
        assertEquals("20.00", text(top, R.id.rPrecio));
        assertEquals("2.00", text(top, R.id.rComision));
        assertEquals("Ana", text(rows.get(1), R.id.rPasajero));

        activity.findViewById(R.id.backArrow).performClick();
        assertEquals(ChoferHome.class.getName(), started(activity));
    }

    @Test
    public void rangeBoundsTakeWholeDaysInclusiveAndSingleDayShowsOneDate() {
        uid = Support.account("juan@taxi.pe", "secreto1");
        // Boundary cases: one second before the first day starts and the first second after the
        // last day ends fall outside; the first day's first second and the last day's last second
        // fall inside.
        trip("antes", "", "", "", "", "", seconds(2026, 3, 9, 23, 59, 59));
        trip("primero", "", "", "", "", "", seconds(2026, 3, 10, 0, 0, 0));
        trip("ultimo", "", "", "", "", "", seconds(2026, 3, 12, 23, 59, 59));
        trip("despues", "", "", "", "", "", seconds(2026, 3, 13, 0, 0, 0));

        PostsListActivity activity = launch(PostsListActivity.class);
        pick(activity, 2026, 3, 10, 2026, 3, 12);
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.recyclerView))) names.add(text(row, R.id.rPasajero));
        // Newest first, so the last-day trip comes before the first-day one.
        assertEquals(List.of("ultimo", "primero"), names);

        // the same day in both pickers is a single day: one date, the end date hidden, that day's trip listed
        activity = launch(PostsListActivity.class);
        pick(activity, 2026, 3, 12, 2026, 3, 12);
        // Only the date part is checked; the time shown after it is not fixed here.
        assertTrue(text(activity, R.id.txt_fecha).startsWith("12/03/2026 "));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_fecha_fin).getVisibility());
        List<View> day = rows(activity.findViewById(R.id.recyclerView));
        assertEquals(1, day.size());
        assertEquals("ultimo", text(day.get(0), R.id.rPasajero));
    }

    /**
     * push() gives every trip its own key, so same-name trips never overwrite each other; idle
     * lets the write finish before the next step.
     */
    private void trip(String pasajero, String hora, String inicio, String fin, String precio, String comision, long ts) {
        Map<String, Object> trip = row(pasajero, ts);
        trip.put("horainicio", hora);
        trip.put("inicio", inicio);
        trip.put("fin", fin);
        trip.put("precio", precio);
        trip.put("comision", comision);
        FirebaseDatabase.getInstance().getReference("Historial").child(uid).push().setValue(trip);
        Support.idle();
    }

    private static Map<String, Object> row(String pasajero, long ts) {
        return map("pasajero", pasajero, "timestamp", ts);
    }

    /**
     * clear() zeroes every field, milliseconds included, and the month is turned from 1-12 into
     * Calendar's 0-11. Dividing by 1000 gives seconds in the default time zone, the unit the
     * stored timestamps use.
     */
    private static long seconds(int y, int m, int d, int h, int min, int s) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(y, m - 1, d, h, min, s);
        return cal.getTimeInMillis() / 1000;
    }

    private static DialogFragment calendar(PostsListActivity activity) {
        // The calendar dialog is found by the fragment tag the screen shows it under.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_SLYCALENDAR");
    }

    /** Sets the calendar's "Desde" and "Hasta" pickers (months 1-12) and presses "Aceptar". */
    private static void pick(PostsListActivity activity, int y1, int m1, int d1, int y2, int m2, int d2) {
        // The pickers come back in layout order: the first is Desde, the second Hasta.
        AlertDialog dialog = (AlertDialog) calendar(activity).getDialog();
        List<DatePicker> pickers = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), DatePicker.class, pickers);
        pickers.get(0).updateDate(y1, m1 - 1, d1);
        pickers.get(1).updateDate(y2, m2 - 1, d2);
        // Pressing the positive button applies the range; idle lets the list load before the
        // caller's checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
    }

    /**
     * Depth-first and pre-order, so matching views are collected in the order they appear in the
     * layout.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
