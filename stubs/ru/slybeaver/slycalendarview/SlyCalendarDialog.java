// Stand-in for the SlyCalendarView library's ru.slybeaver.slycalendarview.SlyCalendarDialog: a
// DialogFragment with "Desde"/"Hasta" date pickers (only "Desde" with setSingle(true)). On
// "Aceptar" the callback gets the first date from 00:00:00 and the second to 23:59:59 (swapped
// if picked backwards; null when single, or when both show the same day: a single day picked in
// range mode) with the current hour and minute. "Cancelar" or
// dismissing calls onCancelled.
package ru.slybeaver.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import java.util.Calendar;

public class SlyCalendarDialog extends DialogFragment {
    public interface Callback {
        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }

    private boolean single, answered;
    private Callback callback;
    private DatePicker first, second;

    public SlyCalendarDialog setSingle(boolean single) { this.single = single; return this; }

    public SlyCalendarDialog setCallback(Callback callback) { this.callback = callback; return this; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = requireContext();
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, 0);
        first = picker(c, box, single ? "Fecha" : "Desde");
        if (!single) second = picker(c, box, "Hasta");
        ScrollView scroll = new ScrollView(c);
        scroll.addView(box);
        return new AlertDialog.Builder(c).setView(scroll)
                .setPositiveButton("Aceptar", (d, w) -> select())
                .setNegativeButton("Cancelar", (d, w) -> cancelled())
                .create();
    }

    private static DatePicker picker(Context c, LinearLayout box, String title) {
        TextView t = new TextView(c);
        t.setText(title);
        box.addView(t);
        // Spinner-style date pickers stand in for the library's tappable month calendar grid, and
        // no time picker is shown.
        DatePicker p = new DatePicker(c, null, 0, android.R.style.Widget_DatePicker);
        p.setCalendarViewShown(false);
        Calendar today = Calendar.getInstance();
        p.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), null);
        box.addView(p);
        return p;
    }

    private static Calendar day(DatePicker p, int h, int m, int s) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(p.getYear(), p.getMonth(), p.getDayOfMonth(), h, m, s);
        return cal;
    }

    private void select() {
        answered = true;
        if (callback == null) return;
        Calendar now = Calendar.getInstance(), a = day(first, 0, 0, 0), b = null;
        if (!single) {
            b = day(second, 23, 59, 59);
            if (b.before(a)) {
                a = day(second, 0, 0, 0);
                b = day(first, 23, 59, 59);
            } else if (day(second, 0, 0, 0).equals(a)) {
                b = null;
            }
        }
        // The hours and minutes passed on are the current clock time, whereas the library's dialog
        // reports the time the user picks in it.
        callback.onDataSelected(a, b, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private void cancelled() {
        answered = true;
        if (callback != null) callback.onCancelled();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!answered) cancelled();
    }
}
