/*
 * Bean for one finished trip as read from the history list. All six values are kept as text and
 * are shown exactly as stored, so a price such as "20.00" keeps its two decimals. The history
 * screen lists it by passenger, start time, origin, destination, price and commission.
 */
package com.quasaza.drivers.conductor.Model;

/**
 * One finished trip under Historial/<uid>.
 */
public class Historial {

    private String horainicio;
    private String pasajero;
    private String inicio;
    private String fin;
    private String precio;
    private String comision;

    /**
     * Empty constructor so the database client can create the bean before setting each property
     * from the stored keys.
     */
    public Historial() {
    }

    public String getHorainicio() {
        return horainicio;
    }

    public void setHorainicio(String horainicio) {
        this.horainicio = horainicio;
    }

    public String getPasajero() {
        return pasajero;
    }

    public void setPasajero(String pasajero) {
        this.pasajero = pasajero;
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFin() {
        return fin;
    }

    public void setFin(String fin) {
        this.fin = fin;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getComision() {
        return comision;
    }

    public void setComision(String comision) {
        this.comision = comision;
    }
}
