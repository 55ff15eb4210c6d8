package com.quasaza.drivers.conductor.Services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Model.Disponibilidad;

import java.util.Arrays;

/**
 * Follows the device's location while the driver works: every fix (GPS and network providers)
 * rewrites the driver's record under Trabajando/Disponible/<uid> and is kept in
 * Common.mLastLocation, until cerrar.
 */
public class cBroadcastReciverLocation implements LocationListener {

    private static final long INTERVALO = 5000;
    private static final float DISTANCIA = 0;
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /**
     * The instance receiving fixes. Starting another one stops it, so a single listener writes
     * the record and cerrar on the latest one stops the updates.
     */
    private static cBroadcastReciverLocation activo;
    private Context context;
    private LocationManager locationManager;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Without the location permission nothing is requested; the map screen asks for it.
     */
    @SuppressLint("MissingPermission")
    public void iniciar() {
        if (activo != null && activo != this) {
            activo.cerrar();
        }
        activo = this;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(proveedor)) {
                    locationManager.requestLocationUpdates(proveedor, INTERVALO, DISTANCIA, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void cerrar() {
        if (activo == this) {
            activo = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The previous fix is the last one the app knew, so the record's _old pair is where the
        // driver was before this one.
        Location old = Common.mLastLocation != null ? Common.mLastLocation : location;
        Common.mLastLocation = location;
        SharedPreferences pref = context.getSharedPreferences("misesion", Context.MODE_PRIVATE);
        String uid = pref.getString(context.getString(R.string.id_conductor), "");
        if (TextUtils.isEmpty(uid) && FirebaseAuth.getInstance().getCurrentUser() != null) {
            uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        String token = Common.TOKEN_FB != null ? Common.TOKEN_FB : pref.getString(context.getString(R.string.tokenmio), "");
        Disponibilidad registro = new Disponibilidad(
                Arrays.asList(location.getLatitude(), location.getLongitude()),
                geohash(location.getLatitude(), location.getLongitude(), 10),
                old.getLatitude(), old.getLongitude(),
                location.getLatitude(), location.getLongitude(),
                pref.getString(context.getString(R.string.nombre_conductor), ""),
                pref.getString(context.getString(R.string.vehiculo_conductor), ""),
                token);
        FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible").child(uid).setValue(registro);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Standard geohash: longitude and latitude bits interleaved (longitude first), five bits per
     * base-32 character.
     */
    static String geohash(double latitud, double longitud, int precision) {
        double[] lat = {-90.0, 90.0};
        double[] lng = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder();
        boolean esLongitud = true;
        int bit = 0, caracter = 0;
        while (hash.length() < precision) {
            double[] rango = esLongitud ? lng : lat;
            double valor = esLongitud ? longitud : latitud;
            double medio = (rango[0] + rango[1]) / 2;
            caracter <<= 1;
            if (valor >= medio) {
                caracter |= 1;
                rango[0] = medio;
            } else {
                rango[1] = medio;
            }
            esLongitud = !esLongitud;
            if (++bit == 5) {
                hash.append(BASE32.charAt(caracter));
                bit = 0;
                caracter = 0;
            }
        }
        return hash.toString();
    }
}
