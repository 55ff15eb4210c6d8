/*
 * Plain bean for one working driver's location record. The no-argument constructor and the get/set
 * pairs let Firebase Realtime Database build and read it by property name, so each field name is
 * also the key stored under the record. cBroadcastReciverLocation fills it on every fix and writes
 * it whole with setValue, so a missing value replaces the stored one rather than keeping it.
 */
package com.quasaza.drivers.conductor.Model;

import java.util.List;

/**
 * The location record of a working driver under Trabajando/Disponible/<uid>: "l" is [lat, lng],
 * "g" its geohash, the _old pair the previous fix and the _ini pair the current one.
 */
public class Disponibilidad {

    /**
     * Two numbers, latitude first and longitude second, as built with Arrays.asList by the
     * location listener.
     */
    private List<Double> l;
    private String g;
    /**
     * The previous fix. On the first fix the listener has nothing earlier, so this pair equals the
     * _ini pair.
     */
    private double latitud_old;
    private double longitud_old;
    private double latitud_ini;
    private double longitud_ini;
    /**
     * Driver's name, taken from the session preferences. The emergency screen's tests read it back
     * as the marker title.
     */
    private String conductor;
    private String tipo;
    private String token;

    /**
     * Needed so the database client can create an instance before filling it when reading a
     * record.
     */
    public Disponibilidad() {
    }

    /**
     * Argument order matters: the _old pair comes before the _ini pair, so swapping them would
     * store the current fix as the previous one.
     */
    public Disponibilidad(List<Double> l, String g, double latitud_old, double longitud_old, double latitud_ini, double longitud_ini, String conductor, String tipo, String token) {
        this.l = l;
        this.g = g;
        this.latitud_old = latitud_old;
        this.longitud_old = longitud_old;
        this.latitud_ini = latitud_ini;
        this.longitud_ini = longitud_ini;
        this.conductor = conductor;
        this.tipo = tipo;
        this.token = token;
    }

    public List<Double> getL() {
        return l;
    }

    public void setL(List<Double> l) {
        this.l = l;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public double getLatitud_old() {
        return latitud_old;
    }

    public void setLatitud_old(double latitud_old) {
        this.latitud_old = latitud_old;
    }

    public double getLongitud_old() {
        return longitud_old;
    }

    public void setLongitud_old(double longitud_old) {
        this.longitud_old = longitud_old;
    }

    public double getLatitud_ini() {
        return latitud_ini;
    }

    public void setLatitud_ini(double latitud_ini) {
        this.latitud_ini = latitud_ini;
    }

    public double getLongitud_ini() {
        return longitud_ini;
    }

    public void setLongitud_ini(double longitud_ini) {
        this.longitud_ini = longitud_ini;
    }

    public String getConductor() {
        return conductor;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
