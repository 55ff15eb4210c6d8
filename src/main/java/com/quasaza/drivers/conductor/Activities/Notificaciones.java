/*
 * Shows the notifications kept in the local SQLite store and keeps that list current while the
 * screen is open. onCreate reads the saved time zone, opens the database, fills the list and
 * registers a local receiver for the "carga" action. onResume runs after onCreate, so the receiver
 * is already registered when a push opening stores its notification and sends "carga"; the
 * receiver then reloads the list. Either the list or the empty-state view is visible, never both.
 * onDestroy unregisters the receiver.
 */
package com.quasaza.drivers.conductor.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Constans.NotificacionesAdapter;
import com.quasaza.drivers.conductor.Model.PushNotification;
import com.quasaza.drivers.conductor.database.SqliteDatabase;
import com.quasaza.drivers.conductor.utils.MobUtils;

import java.util.List;

public class Notificaciones extends AppCompatActivity {
    RecyclerView notificationsView;
    View noMessages;
    String zonahoraria;
    ImageView backImg;
    private SqliteDatabase mDatabase;
    SharedPreferences pref;
    /** True until this opening's push extras are stored; a screen restored after a turn has stored them. */
    boolean guardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notifications);
        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        // Falls back to an empty string when no zone was saved; the value is used only to date
        // notifications stored in onResume.
        zonahoraria=pref.getString(getString(R.string.zona_horaria), "");
        mDatabase = new SqliteDatabase(this);
        guardar = savedInstanceState == null;

        backImg=findViewById(R.id.backArrownoti);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notificationsView = (RecyclerView)findViewById(R.id.rv_notifications_list);
        noMessages = findViewById(R.id.noMessages);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // A reversed layout puts item 0 at the bottom, so later rows of the database list appear
        // above earlier ones.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        notificationsView.setLayoutManager(llm);
        // Changes to the adapter's contents do not resize the RecyclerView itself.
        notificationsView.setHasFixedSize(true);
        actualiza_lista();
        // Registering here, before onResume broadcasts "carga", lets the notification stored on
        // opening reach the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(actualizando_lista, new IntentFilter("carga"));
    }

    /**
     * Reads every stored notification and builds a new adapter each time rather than updating the
     * old one; an empty result swaps in the noMessages view.
     */
    public void actualiza_lista(){
        List<PushNotification> list = mDatabase.listNotificaciones();

        if (list.size() > 0) {
            notificationsView.setVisibility(View.VISIBLE);
            noMessages.setVisibility(View.GONE);
            NotificacionesAdapter adapter = new NotificacionesAdapter(this, list);
            notificationsView.setAdapter(adapter);
        } else {
            noMessages.setVisibility(View.VISIBLE);
            notificationsView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the same reload as actualiza_lista on each "carga" broadcast sent through the app's
     * LocalBroadcastManager, whoever sends it.
     */
    public BroadcastReceiver actualizando_lista = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<PushNotification> list = mDatabase.listNotificaciones();
            if (list.size() > 0) {
                notificationsView.setVisibility(View.VISIBLE);
                noMessages.setVisibility(View.GONE);
                NotificacionesAdapter adapter = new NotificacionesAdapter(Notificaciones.this, list);
                notificationsView.setAdapter(adapter);
            } else {
                noMessages.setVisibility(View.VISIBLE);
                notificationsView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onResume() {
        // Extras are present when the screen is opened from a push; their title, body and image
        // become a stored notification, once for each opening: coming back to the screen or
        // turning the phone stores nothing more.
        if (guardar && getIntent().getExtras() != null) {
            // Cleared before the database write, so a failure inside the try still stores nothing
            // more on a later resume.
            guardar = false;
            Bundle bundle=getIntent().getExtras();
            Log.e("ContentValues","comunicado: "+bundle.getString("solicitud"));
            try {
                // The date is the device's current time in the saved zone at storing, not a value
                // from the push; missing extras give null fields.
                PushNotification push = new PushNotification(bundle.getString("solicitud"),bundle.getString("body"),MobUtils.obtenerFechaActual(zonahoraria),bundle.getString("image"));
                Log.e("ContentValues","comunicado1: "+bundle.getString("solicitud"));
                Log.e("ContentValues","comunicado2: "+bundle.getString("body"));
                mDatabase.addNotificacion(push);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("carga"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actualizando_lista);
        super.onDestroy();
    }
}
