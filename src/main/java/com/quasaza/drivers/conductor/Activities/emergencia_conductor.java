/*
 * Shows an emergency alert for one driver: the name and time from the launching Intent are
 * displayed and spoken aloud in Spanish through TextToSpeech, and a map follows that driver's
 * record in the Realtime Database. Once the map is ready, a child listener on the record passes
 * each added or changed snapshot to setMarker, which centres the camera and slides a single marker
 * from the old to the new coordinates. Movement and turning run as Handler loops that repost every
 * 16 ms. animateCarMove hands off to nextTurnAnimation, which may start animateCarTurn and then
 * nextMoveAnimation, and all of them share mPathPolygonPoints, mIndexCurrentPoint and mMarkerIcon.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Remote.IFCMService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class emergencia_conductor extends AppCompatActivity implements OnMapReadyCallback, TextToSpeech.OnInitListener {
    static final int REQUEST_LOCATION = 199;
    IFCMService mFCMService;
    Context ctx;
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    private TextToSpeech tts;
    private Query mQuery;
    private ChildEventListener mListener;
    String regresoid, regresousu, regresofecha;
    TextView edtusu, edtfecha;
    Button btnCerrar;
    SharedPreferences pref;
    String voz = "";

    // Car moving
    private Marker carMarker;
    /**
     * Markers keyed by database key; the query matches one key, so this holds at most one entry,
     * and later updates reuse that marker instead of adding another.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
    /**
     * Rebuilt by each setMarker call as a two-point path, previous position then current one; the
     * animation chain reads it through mIndexCurrentPoint.
     */
    private List<LatLng> mPathPolygonPoints;
    /**
     * Index of the path point the car last reached; as an int field it starts at 0, and only
     * nextTurnAnimation advances it.
     */
    int mIndexCurrentPoint;
    Bitmap mMarkerIcon;
    /**
     * Both durations are in milliseconds; at the 16 ms repost interval one run takes roughly 97
     * frames (1555 / 16).
     */
    long TURN_ANIMATION_DURATION = 1555;
    long MOVE_ANIMATION_DURATION = 1555;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_emergencia);

        mFCMService = Common.getFCMService();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The database subscription starts in onMapReady, so nothing is drawn before mMap exists.
        mapFragment.getMapAsync(this);

        // Resumes the database connection so the listener attached later can receive data.
        FirebaseDatabase.getInstance().goOnline();

        edtusu = (TextView) findViewById(R.id.txtusu);
        edtfecha = (TextView) findViewById(R.id.txtfecha);

        // Engine setup is asynchronous, and onInit is called on this activity when it finishes.
        tts = new TextToSpeech(this, this);

        btnCerrar = (Button) findViewById(R.id.btnCerrar);

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(emergencia_conductor.this.getBaseContext(), ChoferHome.class);
                // The home screen starts in a new task, and this activity is not finished here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        if (getIntent() != null) {
            regresousu = getIntent().getStringExtra("nombre");
            regresoid = getIntent().getStringExtra("id");
            // An extra that is missing stays null.
            regresofecha = getIntent().getStringExtra("fecha");

        }

        edtusu.setText(regresousu);
        edtfecha.setText(regresofecha);
        // String concatenation turns a null name into the text null, so without the extra the
        // message reads "Conductor null se encuentra en peligro".
        voz = "Conductor " + regresousu + " se encuentra en peligro";
        // The engine may still be starting here; onInit calls speakOut again once Spanish is set,
        // and QUEUE_FLUSH keeps the two calls from stacking.
        speakOut();
    }

    @Override public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap = googleMap;

        // Caps zoom at 19; setMarker zooms to 18, inside this limit.
        mMap.setMaxZoomPreference(19);

        // Subscribing only now ensures mMap is set before setMarker dereferences it.
        subscribeToUpdates();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    // Cuando el conductor se mueve (cambio de cords)
    // Cargar coords e icono del conductor y mover el carro
    private void subscribeToUpdates() {
        // regresoid comes from the "id" extra; the driver's record is the child of Disponible
        // with that key, so each child event carries the whole record.
        mQuery = FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible").orderByKey().equalTo(regresoid);
        mListener = mQuery
                .addChildEventListener(new ChildEventListener() {
                    // Added and changed events take the same path: the first one creates the
                    // marker and later ones animate it.
                    @Override public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        setMarker(dataSnapshot, carMarker);
                    }

                    @Override public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        setMarker(dataSnapshot, carMarker);
                    }

                    @Override public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                    }

                    @Override public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    }

                    @Override public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    // GPS, cargar coordenadas e icono del carro
    private void setMarker(DataSnapshot dataSnapshot, Marker mark) {
        try {
            String key = dataSnapshot.getKey();
            // Any missing field or non-numeric value throws, and the catch below drops the whole
            // update and logs it, leaving the marker where it was.
            HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
            String lati = value.get("latitud_ini").toString();
            String log = value.get("longitud_ini").toString();
            double lat = Double.parseDouble(value.get("latitud_old").toString());
            double lng = Double.parseDouble(value.get("longitud_old").toString());
            String conductor = value.get("conductor").toString();

            double latd = Double.valueOf(lati);
            double logd = Double.valueOf(log);

            // The camera jumps toward the newest position at zoom 18 on every update, separately
            // from the marker animation.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latd, logd), 18));

            // Each update replaces the path with exactly two points, e.g. latitud_old -12.05 and
            // latitud_ini -12.06 give a leg from -12.05 to -12.06.
            mPathPolygonPoints = new ArrayList<>();
            LatLng OLD = new LatLng(lat, lng);
            LatLng NEW = new LatLng(latd, logd);

            mPathPolygonPoints.add(OLD);
            mPathPolygonPoints.add(NEW);

            if (!mMarkers.containsKey(key)) {
                // The marker is created at the new position, but the first frame of animateCarMove
                // (t near 0) puts it at the old one, and from there it slides forward; the centre
                // anchor keeps the rotated icon centred on the point.
                Marker marker = mMap.addMarker(new MarkerOptions().title(conductor).position(NEW).icon(BitmapDescriptorFactory.fromResource(R.drawable.oficial))
                        .anchor(0.5f, 0.5f));

                animateCarMove(marker, mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);

                // Stored after the animation starts, so a later event for the same key takes the
                // else branch.
                mMarkers.put(key, marker);
            } else {
                animateCarMove(mMarkers.get(key), mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);

            }


            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker markerItem : mMarkers.values()) {
                builder.include(markerItem.getPosition());
            }

            // The bounds are built but never applied to the camera; build() throws if no marker
            // exists, and the catch logs that.
            builder.build();

        } catch (Exception ex) {
            Log.e("emergencia", "setMarker", ex);
        }


    }

    // Mover el carro primero de la latitud anterior a la actual
    private void animateCarMove(Marker marker, LatLng beginLatLng, LatLng endLatLng, long duration) {
        // new Handler() binds to the calling thread's looper, so every frame below runs on the
        // thread that invoked this method.
        Handler handler = new Handler();
        long startTime = SystemClock.uptimeMillis();
        final LinearInterpolator interpolator = new LinearInterpolator();

        // The icon is decoded on each move and kept in mMarkerIcon, which animateCarTurn also
        // rotates; a turn starts only after a move, so the field is set by then.
        mMarkerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.oficial);

        // getAngle returns radians and this converts them to degrees, e.g. a leg due east gives
        // pi/2, a rotation of 90, and the bitmap is turned a quarter turn clockwise.
        float rotation = (float) (180 * getAngle(beginLatLng, endLatLng) / Math.PI);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                mMarkerIcon.getHeight(), matrix, true)));


        handler.post(new Runnable() {
            @Override public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // With a linear interpolator t is just elapsed / duration, e.g. 777 ms into 1555
                // ms gives about 0.5.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;
                double deltaLogitude = endLatLng.longitude - beginLatLng.longitude;

                // Takes the shorter way across the 180th meridian: from 179 to -179 the raw delta
                // -358 becomes 2, so the marker moves two degrees east rather than 358 west.
                if (Math.abs(deltaLogitude) > 180) {
                    deltaLogitude -= Math.signum(deltaLogitude) * 360;
                }

                // Start plus delta can fall outside -180..180, and LatLng normalizes longitude
                // back into that range.
                double lng = t * deltaLogitude + beginLatLng.longitude;

                marker.setPosition(new LatLng(lat, lng));

                // Reposts itself about every 16 ms until t reaches 1, then hands over to the turn
                // step.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    nextTurnAnimation(marker);
                }
            }
        });


    }

    // Animación de giro hacia las siguientes coordenadas, si quedan puntos en la ruta.
    private void nextTurnAnimation(Marker marker) {
        // The pre-increment advances to the point just reached and requires a point after it; with
        // the two-point path from setMarker the index becomes at least 1, 1 < 1 fails, and no turn
        // follows.
        if (++mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            LatLng prev = mPathPolygonPoints.get(mIndexCurrentPoint - 1);
            LatLng current = mPathPolygonPoints.get(mIndexCurrentPoint);
            LatLng next = mPathPolygonPoints.get(mIndexCurrentPoint + 1);

            // Turns from the heading of the leg just finished to the heading of the next leg.
            float beginRotation = (float) (180 * getAngle(prev, current) / Math.PI);
            float endRotation = (float) (180 * getAngle(current, next) / Math.PI);

            animateCarTurn(marker, beginRotation,
                    endRotation,
                    TURN_ANIMATION_DURATION);
        }
    }

    // Rotación del carro con las nuevas coordenadas, luego el siguiente movimiento.
    private void animateCarTurn(Marker marker, float StartRotation, float EndRotation, long duration) {
        Handler handler = new Handler();
        long startTime = SystemClock.uptimeMillis();
        final LinearInterpolator interpolator = new LinearInterpolator();

        // The plain difference is used with no wrap, so 170 to -170 sweeps -340 degrees.
        float deltaRotation = EndRotation - StartRotation;

        Matrix matrix = new Matrix();
        matrix.postRotate(StartRotation);

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                mMarkerIcon.getHeight(), matrix, true)));

        handler.post(new Runnable() {
            @Override public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Each frame builds a new rotated bitmap from the unrotated mMarkerIcon, so
                // rotations do not accumulate.
                Matrix matrix = new Matrix();
                matrix.postRotate(StartRotation + t * deltaRotation);

                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                        mMarkerIcon.getHeight(), matrix, true)));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    // After the turn, the next leg starts at the point mIndexCurrentPoint now
                    // names.
                    nextMoveAnimation(marker);
                }
            }
        });

    }

    // Siguiente movimiento de coordenadas
    private void nextMoveAnimation(Marker marker) {
        // Needs a point after the current one; otherwise the chain ends here.
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            animateCarMove(marker, mPathPolygonPoints.get(mIndexCurrentPoint), mPathPolygonPoints.get(mIndexCurrentPoint + 1),
                    MOVE_ANIMATION_DURATION);
        }
    }

    // Obtener ángulo, punto inicial y final
    private double getAngle(LatLng beginLatLng, LatLng endLatLng) {
        // Converts both latitudes and the longitude difference from degrees to radians.
        double f1 = Math.PI * beginLatLng.latitude / 180;
        double f2 = Math.PI * endLatLng.latitude / 180;
        double deltaLongitude = Math.PI * (endLatLng.longitude - beginLatLng.longitude) / 180;

        // Initial great-circle bearing from begin to end in radians, from -pi to pi, with 0 north
        // and positive eastward; e.g. (0,0) to (0,1) gives atan2(sin(pi/180), 0) = pi/2.
        return Math.atan2(Math.sin(deltaLongitude) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(deltaLongitude));
    }

    @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Built from the three-letter ISO codes for Spanish and Spain.
            Locale locSpanish = new Locale("spa", "ESP");
            int result = tts.setLanguage(locSpanish);

            // Missing or unsupported language data only logs and does not call speakOut.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            } else {
                speakOut();
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    private void speakOut() {
        String text = voz;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and up takes a Bundle and an utterance id, both null here; QUEUE_FLUSH drops
            // any text already queued, so only the latest alert plays.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override protected void onDestroy() {
        // The record's listener and the speech engine go with the screen.
        if (mListener != null) {
            // mQuery is assigned just before mListener, so it is non-null whenever mListener is.
            mQuery.removeEventListener(mListener);
        }
        // stop ends any speech in progress before shutdown releases the engine.
        tts.stop();
        tts.shutdown();
        super.onDestroy();
    }
}
