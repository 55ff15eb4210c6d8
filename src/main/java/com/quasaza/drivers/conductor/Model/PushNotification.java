/*
 * Holds one received announcement (title, description, date string and image URL) that the
 * messaging service builds and saves through SqliteDatabase.addNotificacion.
 */
package com.quasaza.drivers.conductor.Model;

public class PushNotification {

    /**
     * Left at 0 by the four-argument constructor; only the five-argument one sets it.
     */
    private int id;
    private String image;
    private String mTitle;
    private String mDescription;
    /**
     * A formatted date string, not a timestamp; the service fills it from
     * MobUtils.obtenerFechaActual using the stored time zone.
     */
    private String fecha;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The title and description accessors read the m-prefixed fields, so the bean property names
     * are title and description.
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setFecha(String fecha){
        this.fecha = fecha;
    }

    public String getFecha(){return fecha;}
    public void setImage(String image) {this.image = image;}
    public String getImage(){return image;}

    public PushNotification(int id, String title, String description, String fecha,String image) {

        this.id = id;
        this.image = image;
        this.mTitle = title;
        this.mDescription = description;
        this.fecha = fecha;
    }

    public PushNotification(String title, String description,String fecha,String image) {

        this.mTitle = title;
        this.image = image;
        this.mDescription = description;
        this.fecha = fecha;
    }

}
