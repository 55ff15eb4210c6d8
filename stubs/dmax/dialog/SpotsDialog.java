// Stand-in for the SpotsDialog library's dmax.dialog.SpotsDialog: an android.app.AlertDialog
// showing a progress spinner and a waiting message.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SpotsDialog extends AlertDialog {
    public SpotsDialog(Context context) {
        super(context);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        // A platform ProgressBar spinner stands in for the library's animated row of spots.
        row.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("Cargando…");
        text.setTextSize(16);
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        setView(row);
        setCanceledOnTouchOutside(false);
    }
}
