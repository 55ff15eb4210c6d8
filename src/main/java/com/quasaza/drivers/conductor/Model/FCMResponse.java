package com.quasaza.drivers.conductor.Model;

/**
 * Answer of the FCM send endpoint; success counts the targets that accepted the message.
 */
public class FCMResponse {

    public int success;
}
