package com.quasaza.drivers.conductor.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Model.User;
import com.quasaza.drivers.conductor.Remote.IFCMService;
import com.quasaza.drivers.conductor.Remote.IGoogleAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * State shared by the screens, the clients of the FCM and Google web APIs, and the status writes
 * to the Realtime Database.
 */
public class Common {

    public static User currentUser;
    public static String ID;
    /**
     * The driver's status as the screens last wrote it: "Disponible", "No Disponible", "Ocupado"
     * or "Suspendido".
     */
    public static String estado_conductor;
    public static String TOKEN_FB;
    public static String moneda;
    public static CountDownTimer countDownTimer;
    public static Location mLastLocation;
    public static boolean isReady = false;
    public static ArrayList<String> arrayList = new ArrayList<>();

    /**
     * Passenger node ("Usuarios" or "Usuarios_telefonicos") of the last cambio_estado_usuario.
     */
    private static String nodo_usuario = "Usuarios";

    public static String HELP_URL = "https://www.example.com/ayuda";

    /**
     * Base URLs of the FCM send endpoint and of the Google web APIs. They are settings: a client
     * is built per call, so a changed value is used by the next client.
     */
    public static String FCM_URL = "https://fcm.googleapis.com/";
    public static String GOOGLE_API_URL = "https://maps.googleapis.com/";

    /**
     * Answers are handed to the screens on the main thread, as Retrofit does on a device (it only
     * knows to do so on Dalvik): the callbacks show toasts and touch views.
     */
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    public static IFCMService getFCMService() {
        return new Retrofit.Builder()
                .baseUrl(FCM_URL)
                .callbackExecutor(MAIN)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IFCMService.class);
    }

    public static IGoogleAPI getGoogleAPI() {
        return new Retrofit.Builder()
                .baseUrl(GOOGLE_API_URL)
                .callbackExecutor(MAIN)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(IGoogleAPI.class);
    }

    /**
     * Writes the driver's status under Chofer/<uid>/estado.
     */
    public static void cambio_estado(String uid, String estado) {
        FirebaseDatabase.getInstance().getReference("Chofer").child(uid).child("estado").setValue(estado);
    }

    /**
     * Writes the passenger's status ("libre" or "ocupado") under <nodo>/<uid>/estado.
     */
    public static void cambio_estado_usuario(String uid, String nodo, String estado) {
        nodo_usuario = nodo;
        FirebaseDatabase.getInstance().getReference(nodo).child(uid).child("estado").setValue(estado);
    }

    /**
     * Writes the state of the ride under the passenger's "solicitud". The passenger node follows
     * the stored serviciotipo: "UA" is Usuarios, anything else Usuarios_telefonicos.
     */
    public static void cambio_solicitud(Context context, String estado, String uidPasajero) {
        FirebaseDatabase.getInstance().getReference(nodo_pasajero(context)).child(uidPasajero).child("solicitud").setValue(estado);
    }

    /**
     * Writes the accepting driver's name and id on the passenger's node. The node is the one the
     * last cambio_estado_usuario wrote, as the accept flow marks the passenger just before.
     */
    public static void enviamiinfo(String nombreConductor, String uidPasajero) {
        Map<String, Object> info = new HashMap<>();
        info.put("conductor", nombreConductor);
        info.put("id_conductor", FirebaseAuth.getInstance().getCurrentUser() != null
                ? FirebaseAuth.getInstance().getCurrentUser().getUid() : ID);
        FirebaseDatabase.getInstance().getReference(nodo_usuario).child(uidPasajero).updateChildren(info);
    }

    private static String nodo_pasajero(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("misesion", Context.MODE_PRIVATE);
        String serviciotipo = pref.getString(context.getString(R.string.serviciotipo), "");
        if (serviciotipo.equals("UA")) {
            return "Usuarios";
        } else {
            return "Usuarios_telefonicos";
        }
    }

    /**
     * Largest power of two that keeps both sides of the decoded image at or above the requested
     * size, as BitmapFactory.Options.inSampleSize expects.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
