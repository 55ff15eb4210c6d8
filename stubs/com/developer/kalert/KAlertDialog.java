// Stand-in for the KAlertDialog library's com.developer.kalert.KAlertDialog: a Dialog with a
// symbol for its type (0 normal, 1 error, 2 success, 3 warning), a title, a text and an OK button.
package com.developer.kalert;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KAlertDialog extends Dialog {
    private final TextView title, content;

    public KAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Types above 3, such as the library's progress type, fall back to the plain normal layout
        // here, with no spinner or image.
        int type = alertType >= 0 && alertType < 4 ? alertType : 0;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        text(box, "i✕✓!".substring(type, type + 1), 40).setTextColor(new int[]{0xFF607D8B, 0xFFF27474, 0xFFA5DC86, 0xFFF8BB86}[type]);
        title = text(box, null, 20);
        content = text(box, null, 14);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(v -> dismiss());
        box.addView(ok);
        setContentView(box);
    }

    private TextView text(LinearLayout box, String s, int size) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(size);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 12, 0, 12);
        box.addView(t);
        return t;
    }

    public KAlertDialog setTitleText(String text) { title.setText(text); return this; }

    public KAlertDialog setContentText(String text) { content.setText(text); return this; }
}
