/*
 * Draws the app's icon as an overlay window on top of other apps and keeps it there until a tap or
 * any app screen resumes. onCreate checks the overlay permission, inflates and adds the view,
 * wires the tap, then registers an activity lifecycle callback. Either path ends in stopSelf, and
 * onDestroy undoes both the registration and the window, so the overlay lives exactly as long as
 * the service.
 */
package com.quasaza.drivers.conductor.Services;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Activities.ChoferHome;

/**
 * The bubble shown over other apps while the driver is available and the app is in the
 * background. A tap brings ChoferHome back; the bubble goes away as soon as any screen of the
 * app is in front again.
 */
public class FloatingWidgetService extends Service {

    /**
     * Kept so onDestroy can remove the same view from the same window manager.
     */
    private WindowManager mWindowManager;
    /**
     * Stays null when onCreate returns early, which is what onDestroy checks before removing
     * anything.
     */
    private View mFloatingWidget;

    /**
     * Only onActivityResumed acts: any screen of this application coming to the front stops the
     * service, and with it the overlay.
     */
    private final Application.ActivityLifecycleCallbacks enPrimerPlano = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            stopSelf();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 6 the overlay permission is granted separately. Without it addView would
        // fail, so the service stops before inflating anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        mFloatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
        // From Android 8 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions take TYPE_PHONE.
        int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath while the bubble is
        // shown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                tipo,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchored to the top-left corner, 100 pixels down from the top.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingWidget, params);
        mFloatingWidget.findViewById(R.id.floating_widget_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingWidgetService.this, ChoferHome.class);
                // NEW_TASK is required to start an activity from a service context;
                // REORDER_TO_FRONT brings an existing ChoferHome forward instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                stopSelf();
            }
        });
        // Registered only after the view is added, so the early return never leaves a callback
        // behind.
        getApplication().registerActivityLifecycleCallbacks(enPrimerPlano);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated if the system kills it; the next start comes from the app.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first so a later resume cannot call stopSelf on a destroyed service.
        getApplication().unregisterActivityLifecycleCallbacks(enPrimerPlano);
        if (mFloatingWidget != null) {
            mWindowManager.removeView(mFloatingWidget);
            mFloatingWidget = null;
        }
    }
}
