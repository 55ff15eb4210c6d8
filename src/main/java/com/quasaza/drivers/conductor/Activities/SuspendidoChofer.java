/*
 * Shows the suspended driver's name from the "nombre" extra. Its only button closes every activity
 * of the task and ends the process.
 */
package com.quasaza.drivers.conductor.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasaza.drivers.R;

/**
 * Suspended-account screen: shows the name passed in the "nombre" extra and closes the app.
 */
public class SuspendidoChofer extends AppCompatActivity {
    TextView edtusu;
    String regresousu;
    Button btnCerrar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspendido_chofer);
        edtusu=findViewById(R.id.txtusu);
        btnCerrar=findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and those below it in the task before the
                // process is ended.
                finishAffinity();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // With no "nombre" extra, regresousu stays null and the field is shown empty.
        if (getIntent() != null) {
            regresousu = getIntent().getStringExtra("nombre");
        }
        edtusu.setText(regresousu);
    }
}
