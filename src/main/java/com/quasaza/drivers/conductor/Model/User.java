/*
 * Holds a user record of 29 fields, most of them strings, with int counters and times and one
 * boolean, and no logic beyond storage. Every field has a matching getter and setter, so a record
 * can be built empty and filled field by field, or filled at once through the 29-argument
 * constructor.
 */
package com.quasaza.drivers.conductor.Model;

public class User {

    private String name;
    private String concesionaria;
    /**
     * The avatar fields and certificado are plain strings; nothing here checks or loads what they
     * refer to.
     */
    private String avatarperfil;
    private String avatarvehiculo;
    private String avatarcirculacion;
    private String avatarlicencia;
    private String certificado;
    private String phone;
    private String placa;
    private String recarga;
    /**
     * Kept as int, so any stored value must fit in 32 signed bits; the same holds for
     * timeModificacion.
     */
    private int timestamp;
    /**
     * A date kept as text beside timestamp; the class keeps the two independent, so setting one
     * never updates the other.
     */
    private String fecha;
    private String tipo;
    private String modelo;
    private String marca;
    private String color;
    /**
     * The identifier contains ñ, which Java allows; its accessors getAño and setAño carry the same
     * letter, so any name derived from them does too.
     */
    private String año;
    private String email;
    private String password;
    private String estado;
    /**
     * Stored as text, not a number; callers must parse it themselves.
     */
    private String rates;
    private String avatarrtv;
    /**
     * Defaults to false and is exposed through getSituacion rather than an is-prefixed getter.
     */
    private boolean situacion;
    private String despacho;
    private int timeModificacion;
    private String fechaModificacion;
    /**
     * An int, with no link in this class to the Cupon model type.
     */
    private int cupon;
    private int viaje;
    private int puntos;

    /**
     * Leaves every string null, every int 0 and situacion false.
     */
    public User() {
    }
    public String getConcesionaria() {
        return concesionaria;
    }

    public void setConcesionaria(String concesionaria) {
        this.concesionaria = concesionaria;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getAño() {
        return año;
    }

    public void setAño(String año) {
        this.año = año;
    }

    public boolean getSituacion() {
        return situacion;
    }

    public void setSituacion(boolean situacion) {
        this.situacion = situacion;
    }
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }


    public String getTipo() { return tipo; }

    public void setTipo(String tipo) { this.tipo = tipo; }


    /**
     * recarga is text like most fields; no numeric handling happens here.
     */
    public String getRecarga() { return recarga; }

    public void setRecarga(String recarga) { this.recarga = recarga; }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    /**
     * Getters return the stored reference as is; nothing is copied or validated on the way in or
     * out.
     */
    public String getAvatarperfil() {
        return avatarperfil;
    }

    public void setAvatarperfil(String avatarperfil) {
        this.avatarperfil = avatarperfil;
    }

    public String getAvatarvehiculo() {
        return avatarvehiculo;
    }

    public void setAvatarvehiculo(String avatarvehiculo) {
        this.avatarvehiculo = avatarvehiculo;
    }

    public String getAvatarcirculacion() {
        return avatarcirculacion;
    }

    public void setAvatarcirculacion(String avatarcirculacion) {
        this.avatarcirculacion = avatarcirculacion;
    }

    public String getAvatarlicencia() {
        return avatarlicencia;
    }

    public void setAvatarlicencia(String avatarlicencia) {
        this.avatarlicencia = avatarlicencia;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCertificado() {
        return certificado;
    }

    public void setCertificado(String certificado) {
        this.certificado = certificado;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getRates() {
        return rates;
    }

    public void setRates(String rates) {
        this.rates = rates;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * viaje has no link to the other counters here; it changes only through setViaje or the
     * constructor.
     */
    public int getViaje() {
        return viaje;
    }

    public void setViaje(int viaje) {
        this.viaje = viaje;
    }
    /**
     * Stores each of its 29 arguments in the field of the same name, so every field is set. The
     * parameter order differs from the field order and puts many String parameters side by side,
     * so swapped arguments still compile; callers must follow this exact list.
     */
    public User(int puntos, String concesionaria, int cupon,boolean situacion,String despacho,String fechaModificacion,String avatarrtv,String fecha, int timestamp, int timeModificacion,String recarga,String tipo,String año,String marca,String avatarperfil,String avatarvehiculo,String avatarlicencia,String avatarcirculacion,String certificado,String name, String phone, String placa, String modelo, String rates, String color, String email, String password,String estado,int viaje) {
        this.name = name;
        this.puntos = puntos;
        this.concesionaria = concesionaria;
        this.timestamp = timestamp;
        this.despacho = despacho;
        this.timeModificacion = timeModificacion;
        this.fechaModificacion = fechaModificacion;
        this.cupon = cupon;
        this.certificado = certificado;
        this.tipo = tipo;
        this.año = año;
        this.fecha = fecha;
        this.recarga = recarga;
        this.marca = marca;
        this.avatarrtv = avatarrtv;
        this.phone = phone;
        this.placa = placa;
        this.modelo = modelo;
        this.rates = rates;
        this.color = color;
        this.email = email;
        this.password = password;
        this.estado = estado;
        this.avatarperfil = avatarperfil;
        this.avatarvehiculo = avatarvehiculo;
        this.avatarlicencia = avatarlicencia;
        this.avatarcirculacion = avatarcirculacion;
        this.viaje = viaje;
        this.situacion = situacion;
    }



    public String getAvatarrtv() {
        return avatarrtv;
    }

    public void setAvatarrtv(String avatarrtv) {
        this.avatarrtv = avatarrtv;
    }

    /**
     * Holds only what setTimeModificacion or the constructor put there; fechaModificacion is not
     * derived from it.
     */
    public int getTimeModificacion() {
        return timeModificacion;
    }

    public void setTimeModificacion(int timeModificacion) {
        this.timeModificacion = timeModificacion;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }
    public String getDespacho() {
        return despacho;
    }

    public void setDespacho(String despacho) {
        this.despacho = despacho;
    }

    /**
     * cupon and puntos, like viaje, are plain ints with no bounds or checks.
     */
    public int getCupon() {
        return cupon;
    }

    public void setCupon(int cupon) {
        this.cupon = cupon;
    }

    public int getPuntos() {
        return puntos;
    }

    public void setPuntos(int puntos) {
        this.puntos = puntos;
    }
}
