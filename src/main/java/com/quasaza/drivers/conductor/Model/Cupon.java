/*
 * Holds a coupon record (a quantity, a discount and a code) mapped to and from Firebase Realtime
 * Database, which needs the empty constructor to create an instance before filling it.
 */
package com.quasaza.drivers.conductor.Model;

import com.google.firebase.database.PropertyName;

public class Cupon {

private int Cant;
private int Desc;
private String Cod;

    public Cupon() {
    }

    /**
     * Pins the stored key to "Cant" for both reading and writing.
     */
    @PropertyName("Cant")
    public int getCant() {
        return Cant;
    }

    @PropertyName("Cant")
    public void setCant(int cant) {
        Cant = cant;
    }

    public int getDesc() {
        return Desc;
    }

    public void setDesc(int desc) {
        Desc = desc;
    }

    public String getCod() {
        return Cod;
    }

    public void setCod(String cod) {
        Cod = cod;
    }

    public Cupon(int cant, int desc, String cod) {
        Cant = cant;
        Desc = desc;
        Cod = cod;
    }
}
