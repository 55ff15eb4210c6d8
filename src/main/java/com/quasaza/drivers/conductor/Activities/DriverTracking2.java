/*
 * Runs the trip from pickup to destination. onCreate reads the passenger, addresses, price and
 * coordinates from the "misesion" preferences, records the trip start unless this is a resume, and
 * starts ServicioSegundo2 in the foreground. Once the map is ready, a database listener moves the
 * driver's marker and adds up the distance, and a handler runnable redraws the Directions route
 * every 150 s. Finishing writes a Historial entry, sets the passenger's solicitud to "Finalizado"
 * and hands minutes and kilometres to TripDetail. onDestroy stops both the runnable and the
 * listener.
 */
package com.quasaza.drivers.conductor.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Constans.DirectionJSONParser;
import com.quasaza.drivers.conductor.Remote.IGoogleAPI;
import com.quasaza.drivers.conductor.Services.ServicioSegundo2;
import com.quasaza.drivers.conductor.utils.MobUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The trip from the pickup to the destination (posicion 3). It follows the driver's location
 * record, draws the route to lat2/lng2, and on finishing records the trip under Historial/<uid>
 * and opens TripDetail with "time" (minutes) and "distance" (km travelled).
 */
public class DriverTracking2 extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady. setMarker and getDirection dereference it, and both are started only
     * from there, so it is non-null whenever they run.
     */
    private GoogleMap mMap;
    /**
     * Route line currently drawn. Each new Directions answer removes it and draws a new one, so
     * the map never shows more than one route.
     */
    private Polyline direction;
    /**
     * Created on the first location fix and moved on each later fix.
     */
    private Marker driverMarker;
    IGoogleAPI mService;
    SharedPreferences pref;
    String key_google,zonahoraria,uid_conductor,recojouidpasajero,recojoprecio,recojonombrepasajero,direccion1,direccion2,horainicio;
    /**
     * Commission as a whole percentage; it is 0 when the preference is absent.
     */
    int comision;
    /**
     * Trip start in epoch milliseconds, kept in preferences so a resumed screen measures from the
     * real start.
     */
    long inicio_viaje;
    /**
     * Distance travelled in metres, kept in preferences as each fix is added.
     */
    float distancia;
    double lati2,longi2;
    /**
     * location stays null until the first fix arrives; until then routes start from the pickup
     * point, recojo.
     */
    LatLng location,recojo;
    TextView txtpasajero,txtdestino;
    Button btnFinalizar;
    DatabaseReference posicionRef;
    ValueEventListener posicionListener;
    /**
     * Created on the main thread with the activity, so the route runnable runs there and may touch
     * the map.
     */
    final Handler handler = new Handler();
    Runnable r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_tracking2);
        // Keeps the display on for the length of the trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        key_google=pref.getString(getString(R.string.key),"");
        zonahoraria=pref.getString(getString(R.string.zona_horaria),"");
        comision=pref.getInt(getString(R.string.comision),0);
        uid_conductor=pref.getString(getString(R.string.id_conductor),"");
        recojouidpasajero=pref.getString(getString(R.string.uid_pasajero),"");
        recojoprecio=pref.getString(getString(R.string.precio),"");
        recojonombrepasajero=pref.getString(getString(R.string.nombre_pasajero),"");
        direccion1=pref.getString(getString(R.string.direccion1),"");
        direccion2=pref.getString(getString(R.string.direccion2),"");
        // The stored coordinates must be numeric strings: parseDouble throws NumberFormatException
        // on the "" default and onCreate fails.
        recojo=new LatLng(Double.parseDouble(pref.getString(getString(R.string.lat),"")), Double.parseDouble(pref.getString(getString(R.string.lng),"")));
        lati2=Double.parseDouble(pref.getString(getString(R.string.lat2),""));
        longi2=Double.parseDouble(pref.getString(getString(R.string.lng2),""));

        // The trip starts the first time this screen opens; when MainActivity reopens it at
        // posicion 3 the stored start and distance are kept.
        SharedPreferences.Editor editor = pref.edit();
        if (pref.getInt(getString(R.string.posicion),0) != 3) {
            editor.putLong("inicio_viaje", System.currentTimeMillis());
            editor.putString("horainicio", MobUtils.obtenerFechaActual(zonahoraria));
            editor.putFloat("distancia", 0);
        }
        editor.putInt(getString(R.string.posicion), 3);
        // commit writes synchronously, so the start time and position are stored before the
        // service starts.
        editor.commit();
        // Read back from preferences, so a resumed trip gets the earlier start, start hour and
        // distance rather than fresh values.
        inicio_viaje=pref.getLong("inicio_viaje", System.currentTimeMillis());
        horainicio=pref.getString("horainicio","");
        distancia=pref.getFloat("distancia",0);
        // Keeps the location record updating, also when the trip is resumed after a restart.
        ContextCompat.startForegroundService(DriverTracking2.this, new Intent(DriverTracking2.this,ServicioSegundo2.class));

        mService = Common.getGoogleAPI();
        txtpasajero=(TextView) findViewById(R.id.txtpasajero);
        txtdestino=(TextView) findViewById(R.id.txtdestino);
        txtpasajero.setText(recojonombrepasajero);
        txtdestino.setText(direccion2);
        btnFinalizar=(Button) findViewById(R.id.btnFinalizar);
        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizar();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2);
        // onMapReady is called later on the main thread. Everything that needs mMap starts from
        // there.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Same zoom that setMarker animates to, so following the driver never tries to zoom
        // further in.
        mMap.setMaxZoomPreference(16);
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(lati2, longi2))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markerusuario))
                .title(getString(R.string.destinofinal))).showInfoWindow();
        // The listener is attached before the first route request, which runs 1 s later, so a fix
        // that arrives in that second makes the route start at the driver.
        subscribeToUpdates();
        ejecutar();
    }

    //sigue el registro de ubicacion del conductor
    private void subscribeToUpdates() {
        posicionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setMarker(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The driver's live location record, the one ServicioSegundo2 is started to keep updating.
        posicionRef = FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible").child(uid_conductor);
        posicionRef.addValueEventListener(posicionListener);
    }

    /**
     * Reads "l" [lat, lng] of the location record, adds the stretch from the previous fix to the
     * distance travelled, and moves the driver's marker and the camera there.
     */
    private void setMarker(DataSnapshot dataSnapshot) {
        try {
            // Expects a map whose "l" entry is a two-element list. A null value, a missing "l" or
            // a non-numeric entry throws, and the catch skips that update without moving anything.
            List<Object> coordinates = (List<Object>) ((HashMap) dataSnapshot.getValue()).get("l");
            LatLng nueva = new LatLng(((Number) coordinates.get(0)).doubleValue(), ((Number) coordinates.get(1)).doubleValue());
            // The first fix only sets the starting point. After a reopen location is null again,
            // so the stretch between the last fix before and the first fix after is not counted.
            // Example: two fixes 0.001° of latitude apart add about 111 m.
            if (location != null) {
                float[] metros = new float[1];
                Location.distanceBetween(location.latitude, location.longitude, nueva.latitude, nueva.longitude, metros);
                distancia += metros[0];
                // Stored on each fix so the total survives the activity being recreated.
                pref.edit().putFloat("distancia", distancia).apply();
            }
            location = nueva;
            if (driverMarker == null) {
                driverMarker = mMap.addMarker(new MarkerOptions().title("Disponible")
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.particular))
                        .anchor(0.5f, 0.5f));
            } else {
                driverMarker.setPosition(location);
            }
            // The camera recentres on the driver with every fix.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //actualiza la ruta periodicamente (cada 2.5 minutos), desde el conductor o, sin ubicacion aun, desde el recojo
    private void ejecutar() {
        r = new Runnable() {
            @Override
            public void run() {
                // Starts at the driver's last fix or, before any fix, at the pickup point.
                getDirection(location != null ? location : recojo);
                // Reposts itself every 150000 ms (2.5 min) until onDestroy removes it.
                handler.postDelayed(this, 150000);
            }
        };
        handler.postDelayed(r, 1000);
    }

    //trazar ruta al destino
    private void getDirection(LatLng origen) {
        // Doubles concatenate with a '.' decimal point whatever the locale, so the coordinates
        // stay valid in the query.
        String requestApi = Common.GOOGLE_API_URL + "maps/api/directions/" +
                "json?mode=driving&" +
                "origin=" + origen.latitude + "," + origen.longitude + "&" +
                "destination=" + lati2 + "," + longi2 + "&" +
                "key=" + key_google;
        mService.getPath(requestApi)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            // A null or unparsable body, or an answer with no routes (rutas.get(0)
                            // fails), throws. The catch then leaves the previous route on the map.
                            List<List<HashMap<String, String>>> rutas = new DirectionJSONParser().parse(new JSONObject(response.body()));
                            ArrayList<LatLng> points = new ArrayList<>();
                            for (HashMap<String, String> point : rutas.get(0)) {
                                points.add(new LatLng(Double.parseDouble(point.get("lat")), Double.parseDouble(point.get("lng"))));
                            }
                            // The old line is removed before the new one is added.
                            if (null != direction) {
                                direction.remove();
                            }
                            direction = mMap.addPolyline(new PolylineOptions().addAll(points).width(6).color(Color.BLACK).geodesic(true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Only a toast. The schedule continues and the next run tries again.
                        Toast.makeText(DriverTracking2.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //registra el viaje en el historial del conductor y pasa al detalle
    private void finalizar() {
        // Whole minutes, truncated: 150000 ms gives 2.
        long minutos = (System.currentTimeMillis() - inicio_viaje) / 60000;
        // The price may use a decimal comma. It must be numeric once the comma is swapped, or
        // parseDouble throws.
        double precio = Double.parseDouble(recojoprecio.replace(",", "."));
        Map<String, Object> viaje = new HashMap<>();
        viaje.put("horainicio", horainicio);
        viaje.put("pasajero", recojonombrepasajero);
        viaje.put("inicio", direccion1);
        viaje.put("fin", direccion2);
        viaje.put("precio", recojoprecio);
        // Commission is price × comision / 100 to two decimals, with the locale's comma turned
        // into a point. Example: "12,50" at 10 gives 1.25, stored as "1.25".
        viaje.put("comision", String.format("%.2f", precio * comision / 100).replace(",", "."));
        // Stored in seconds, while inicio_viaje is kept in milliseconds.
        viaje.put("timestamp", inicio_viaje / 1000);
        // push() gives each trip its own generated key, so trips never overwrite one another.
        FirebaseDatabase.getInstance().getReference("Historial").child(uid_conductor).push().setValue(viaje);
        Common.cambio_solicitud(this, "Finalizado", recojouidpasajero);

        Intent intent = new Intent(DriverTracking2.this, TripDetail.class);
        intent.putExtra("time", String.valueOf(minutos));
        // Metres to kilometres at two decimals: 2345.6 m becomes "2.35".
        intent.putExtra("distance", String.format("%.2f", distancia / 1000).replace(",", "."));
        startActivity(intent);
        // This screen is closed, so going back from TripDetail does not reopen the trip.
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(r);
        if (posicionRef != null) {
            // Without this the listener would keep moving a marker and adding distance after the
            // screen is gone.
            posicionRef.removeEventListener(posicionListener);
        }
        super.onDestroy();
    }

    /**
     * Back is ignored: the trip is left only by finishing it.
     */
    @Override
    public void onBackPressed() {
    }
}
