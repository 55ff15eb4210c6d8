package com.quasaza.drivers.conductor.Model;

import java.util.Map;

/**
 * Body of an FCM data message: the target token in "to" and the payload in "data".
 */
public class DataMessage {

    public String to;
    public Map<String, String> data;

    public DataMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }
}
