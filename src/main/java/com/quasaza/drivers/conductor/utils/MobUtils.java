package com.quasaza.drivers.conductor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MobUtils {

    /**
     * Now as "dd-MM-yyyy HH:mm:ss" in the given zone (an id such as "America/Lima"); "" means the
     * device's zone.
     */
    public static String obtenerFechaActual(String zonaHoraria) {
        SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        if (!TextUtils.isEmpty(zonaHoraria)) {
            formato.setTimeZone(TimeZone.getTimeZone(zonaHoraria));
        }
        return formato.format(new Date());
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True only in instrumented Espresso runs, where no picker or crop screen can be driven.
     */
    public static boolean isRunningTest() {
        try {
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A small square picture that stands in for a picked photo in those runs.
     */
    public static Bitmap generateBitmap(Context context) {
        int lado = 200;
        Bitmap bitmap = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(lado / 2f, lado / 2f, lado / 3f, paint);
        return bitmap;
    }
}
