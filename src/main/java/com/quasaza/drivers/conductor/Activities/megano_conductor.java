/*
 * Shows the stored driver name, clears the saved trip fields and returns to MainActivity after
 * eight seconds or when the close button is pressed. On creation it cancels the countdown held in
 * Common and writes position 1 and empty trip values into the misesion preferences, then starts
 * its own countdown. The button and the countdown both start MainActivity in a new task and finish
 * this screen.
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

public class megano_conductor extends AppCompatActivity {
    IFCMService mFCMService;
    Context ctx;
    TextView edtusu;
    Button btnCerrar;
    SharedPreferences pref;
    String conductor;
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.megano_conductor);

        mFCMService = Common.getFCMService();

        edtusu= (TextView) findViewById(R.id.txtusu);
        btnCerrar=(Button) findViewById(R.id.btnCerrar);
        ctx=this;

        // The same preferences file supplies the name and receives the cleared trip fields.
        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        // Shows an empty label when no name was saved.
        conductor=pref.getString(getString(R.string.nombre_conductor),"");

        // Stops any countdown left in the shared Common field before the trip data is cleared.
        if (Common.countDownTimer != null) {
            Common.countDownTimer.cancel();
        }

        SharedPreferences.Editor editor=pref.edit();
        // Fields are overwritten with empty strings rather than removed, so later getString calls
        // get "" instead of their own defaults.
        editor.putInt(getString(R.string.posicion),1);
        editor.putString(getString(R.string.id),"");
        editor.putString(getString(R.string.lat),"");
        editor.putString(getString(R.string.lng),"");
        editor.putString(getString(R.string.lat2),"");
        editor.putString(getString(R.string.lng2),"");
        editor.putString(getString(R.string.precio),"");
        editor.putString(getString(R.string.nombre_pasajero),"");
        editor.putString(getString(R.string.telefono_pasajero),"");
        editor.putString(getString(R.string.address),"");
        // commit writes synchronously, so the values are stored before the next screen can read
        // them.
        editor.commit();


        // Eight seconds with one-second ticks; onTick does nothing, so only onFinish acts.
        countDownTimer = new CountDownTimer(8000, 1000) {
            @Override public void onTick(long millisUntilFinished) {}

            @Override public void onFinish() {
                Intent i = new Intent(megano_conductor.this.getBaseContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }.start();
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancelled first so the countdown cannot start MainActivity a second time.
                countDownTimer.cancel();

                Intent i = new Intent(megano_conductor.this.getBaseContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        });

        edtusu.setText(conductor);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen before the eight seconds stops the timer, so it cannot start
        // MainActivity later from the background.
        countDownTimer.cancel();
    }
}
