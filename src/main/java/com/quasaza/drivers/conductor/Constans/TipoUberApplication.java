package com.quasaza.drivers.conductor.Constans;

import android.app.Activity;
import android.app.Application;

/**
 * The application. isAppOpen is false while the driver's screens are in the background (the
 * floating widget then stands for the app); the screens set it as they come and go.
 */
public class TipoUberApplication extends Application {

    public static boolean isAppOpen = false;
    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
