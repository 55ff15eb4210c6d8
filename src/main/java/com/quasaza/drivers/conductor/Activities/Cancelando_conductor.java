/*
 * Shows the driver's name after a cancellation, clears the stored trip fields in the "misesion"
 * preferences, and then returns to MainActivity after five seconds or when the close button is
 * pressed. onCreate cancels the timer held in Common, resets the trip state, and only then starts
 * its own timer. Either exit path launches MainActivity as a new task and finishes this screen.
 */
package com.quasaza.drivers.conductor.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Remote.IFCMService;

public class Cancelando_conductor extends AppCompatActivity {


    IFCMService mFCMService;
    TextView edtusu ;
    String conductor;

    Button btnCerrar;
    Context ctx;


    SharedPreferences pref;
    CountDownTimer countDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancelando_conductor);

        mFCMService = Common.getFCMService();
        edtusu = (TextView) findViewById(R.id.txtusu);

        btnCerrar = (Button) findViewById(R.id.btnCerrar);

        ctx = this;
        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        conductor = pref.getString(getString(R.string.nombre_conductor), "");
        // Common.countDownTimer may be null when no timer was set, so it is cancelled only if
        // present.
        if(Common.countDownTimer != null){
            Common.countDownTimer.cancel();
        }

        SharedPreferences.Editor editor = pref.edit();
        // posicion becomes 1 and each trip field is overwritten with an empty string rather than
        // removed, so later reads get "" instead of their defaults.
        editor
                .putInt(getString(R.string.posicion), 1)
                .putString(getString(R.string.id), "")
                .putString(getString(R.string.lat), "")
                .putString(getString(R.string.lng), "")
                .putString(getString(R.string.lat2), "")
                .putString(getString(R.string.lng2), "")
                .putString(getString(R.string.precio), "")
                .putString(getString(R.string.nombre_pasajero), "")
                .putString(getString(R.string.telefono_pasajero), "")
                .putString(getString(R.string.address), "");
        // commit writes synchronously, so the cleared values are stored before MainActivity can
        // start and read them.
        editor.commit();

        // Runs 5000 ms with ticks every 1000 ms; onTick is empty, so only onFinish has an effect.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent i = new Intent(getBaseContext(),MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

            }
        }.start();

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling first keeps onFinish from starting MainActivity a second time.
                countDownTimer.cancel();
                Intent i = new Intent(getBaseContext(),MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

            }
        });

        // Shows "" if no driver name was stored.
        edtusu.setText(conductor);




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen before the five seconds stops the timer, so it cannot start
        // MainActivity later from the background.
        countDownTimer.cancel();
    }



}
