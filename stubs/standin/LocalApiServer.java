// Stand-in for two web services the app calls: FCM's legacy send endpoint (POST /fcm/send) and the
// Google Directions web API (GET /maps/api/directions/json). One JDK HttpServer on a free loopback
// port; answers are computed from each request. FCM accepts a message with a non-empty "to" and
// keeps its body in an outbox per token. Directions gives a straight route from origin to
// destination: haversine distance at 30 km/h, with Google-encoded polylines.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalApiServer {
    private static final double SPEED_MPS = 30 / 3.6;
    private static final Map<String, List<String>> OUTBOX = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1);
    private static String baseUrl;

    private LocalApiServer() {}

    /** Starts the server once; returns its base URL, "http://127.0.0.1:<port>/". */
    public static synchronized String start() {
        if (baseUrl != null) return baseUrl;
        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open a loopback port", e);
        }
        server.createContext("/fcm/send", LocalApiServer::fcmSend);
        server.createContext("/maps/api/directions/json", LocalApiServer::directions);
        // The dispatcher thread (which also runs the handlers) inherits the daemon flag of the
        // thread that starts it: a daemon starter keeps the server from holding the JVM open.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    /** The JSON bodies of the messages accepted for this token, oldest first. */
    public static List<String> outbox(String token) {
        synchronized (OUTBOX) { return new ArrayList<>(OUTBOX.getOrDefault(token, new ArrayList<>())); }
    }

    public static void clearOutbox() {
        synchronized (OUTBOX) { OUTBOX.clear(); }
    }

    private static void fcmSend(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Only a single "to" token is read. Unlike the FCM legacy endpoint, a multicast
            // "registration_ids" array is ignored, so such a message fails with
            // MissingRegistration. No Authorization key header is checked either, where FCM
            // answers 401 without a valid one.
            String to = new JSONObject(body).optString("to", "");
            boolean ok = !to.isEmpty();
            if (ok) synchronized (OUTBOX) { OUTBOX.computeIfAbsent(to, k -> new ArrayList<>()).add(body); }
            JSONObject result = new JSONObject().put(ok ? "message_id" : "error", ok ? "0:" + IDS.getAndIncrement() : "MissingRegistration");
            send(ex, 200, new JSONObject().put("success", ok ? 1 : 0).put("failure", ok ? 0 : 1)
                    .put("results", new JSONArray().put(result)).toString());
        } catch (JSONException e) {
            send(ex, 400, "JSON_PARSING_ERROR: " + e.getMessage());
        }
    }

    private static void directions(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // The key and any other query parameters, such as mode or waypoints, are ignored, whereas
        // the Directions API rejects a request without a valid key with REQUEST_DENIED.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
        try {
            send(ex, 200, (a == null || b == null ? new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray())
                    : new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route(a, b)))).toString());
        } catch (JSONException e) {
            send(ex, 500, e.getMessage());
        }
    }

    private static JSONObject route(double[] a, double[] b) throws JSONException {
        long metres = Math.round(haversine(a, b)), seconds = Math.round(metres / SPEED_MPS);
        long mins = Math.max(1, Math.round(seconds / 60.0)), h = mins / 60, m = mins % 60;
        String time = (h > 0 ? h + (h == 1 ? " hour" : " hours") : "") + (m == 0 ? "" : (h > 0 ? " " : "") + m + (m == 1 ? " min" : " mins"));
        JSONObject distance = new JSONObject().put("text", String.format(Locale.US, "%.1f km", metres / 1000.0)).put("value", metres);
        JSONObject duration = new JSONObject().put("text", time).put("value", seconds);
        JSONObject line = new JSONObject().put("points", encode(a, b));
        JSONObject step = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", point(a)).put("end_location", point(b)).put("polyline", line);
        JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_address", String.format(Locale.US, "%.5f, %.5f", a[0], a[1])).put("end_address", String.format(Locale.US, "%.5f, %.5f", b[0], b[1])).put("steps", new JSONArray().put(step));
        return new JSONObject().put("legs", new JSONArray().put(leg)).put("overview_polyline", line);
    }

    private static JSONObject point(double[] p) throws JSONException { return new JSONObject().put("lat", p[0]).put("lng", p[1]); }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline format: deltas of E5 coordinates in 5-bit chunks. */
    private static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - prevLat, lng - prevLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static double[] latLng(String s) {
        // Only a literal "lat,lng" pair is accepted, so an address or place name gives NOT_FOUND
        // here, whereas the Directions API geocodes it.
        String[] parts = s == null ? new String[0] : s.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
