/*
 * parse walks routes, then legs, then steps, and appends each step's decoded points to a single
 * path per route, in order. decodePoly turns one encoded string into absolute degree pairs.
 * Callers such as DriverTracking2 take the first route's list and rebuild LatLngs from the "lat"
 * and "lng" strings.
 */
package com.quasaza.drivers.conductor.Constans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a Directions API answer into one list of points per route, each point a map with "lat"
 * and "lng", decoded from the encoded polylines of the steps of every leg.
 */
public class DirectionJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        try {
            // An answer without "routes" throws at once and yields an empty list.
            JSONArray jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<>();
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                        for (double[] punto : decodePoly(polyline)) {
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("lat", Double.toString(punto[0]));
                            hm.put("lng", Double.toString(punto[1]));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            // A JSONException ends parsing. Routes finished before it are returned, and the route
            // being built is dropped.
            e.printStackTrace();
        }
        return routes;
    }

    /**
     * Google's encoded polyline format: zig-zag varints of 5 bits, deltas in 1e-5 degrees.
     */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        // lat and lng carry over between points because each encoded value is a difference from
        // the previous point.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 is a 6-bit chunk: the low 5 bits are data, least
                // significant first, and bit 0x20 means another chunk follows. A string that ends
                // inside a value throws StringIndexOutOfBoundsException, which the JSONException
                // catch in parse does not handle.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Zig-zag sign: an odd result is negative. Result 3 becomes ~1 = -2, and result 4
            // becomes 2.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // The integers count 1e-5 degrees: 3850000 becomes 38.5.
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
