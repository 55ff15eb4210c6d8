/*
 * Handles incoming Firebase Cloud Messaging messages by the data key "solicitud": "servicio" opens
 * CustommerCall with the payload fields as extras, "cancelo_viaje" opens Cancelando_conductor,
 * "teganaron" opens megano_conductor, "voz" plays the audio the body points to, and "Comunicado"
 * downloads the image, saves the announcement in SQLite, broadcasts "carga" locally and shows a
 * system notification. Each call builds a new SqliteDatabase and reads the stored time-zone string
 * before dispatching, and sendNewPromoBroadcast relies on both. Exceptions during handling are
 * caught and logged, so one bad payload affects only its own message.
 */
package com.quasaza.drivers.conductor.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Activities.Cancelando_conductor;
import com.quasaza.drivers.conductor.Activities.CustommerCall;
import com.quasaza.drivers.conductor.Activities.Notificaciones;
import com.quasaza.drivers.conductor.Activities.megano_conductor;
import com.quasaza.drivers.conductor.Constans.NotificationHelper;
import com.quasaza.drivers.conductor.Model.PushNotification;
import com.quasaza.drivers.conductor.database.SqliteDatabase;
import com.quasaza.drivers.conductor.utils.MobUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessaging  extends FirebaseMessagingService {
    private SqliteDatabase mDatabase;
    String zonahoraria;
    Bitmap bitmap ;
    /**
     * Replaced by a fresh player for each voice message.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    SharedPreferences pref;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        mDatabase = new SqliteDatabase(this);
        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        // The time-zone string saved in the "misesion" preferences dates stored announcements; it
        // is empty if never saved.
        zonahoraria = pref.getString(getString(R.string.zona_horaria), "");
        try {
            Log.e("ContentValues", "From: " + remoteMessage);
            // A message with no data map ends here; the handler acts only on data keys.
            if (remoteMessage.getData() == null) {
                return;
            }
            // Keys absent from the payload come back as null, and those nulls are passed on
            // unchanged as intent extras.
            Map<String, String> data = remoteMessage.getData();
            String customer = data.get("customer");
            String customer2 = data.get("customer2");
            String lat = data.get("lat");
            String lng = data.get("lng");
            String lat2 = data.get("lat2");
            String lng2 = data.get("lng2");
            String precio = data.get("precio");
            String nombre = data.get("nombre");
            String telefono = data.get("telefono");
            String solicitud = data.get("solicitud");
            String cupon = data.get("cupon");
            String image = data.get("image");
            String emisora = data.get("emisora");
            String bateria = data.get("bateria");
            String conversacion = data.get("conversacion");
            String metodo = data.get("metodo");
            String instruccion = data.get("instruccion");
            String serviciotipo = data.get("serviciotipo");
            String uid = data.get("uid");
            String body = data.get("body");
            String direccion2 = data.get("direccion2");
            String titulo = data.get("title");

            // solicitud selects the action; the checks are separate ifs, but the values differ, so
            // at most one matches. A payload without this key throws here and the outer catch only
            // logs it.
            if(solicitud.equals("servicio")){

                Log.e("ContentValues", "uidservicio: "+uid);

                // Passes the payload fields through as string extras under the same keys, plus
                // "codigo" read straight from the map.
                Intent popup_call = new Intent(getBaseContext(),CustommerCall.class);

                popup_call.putExtra("lat",lat);
                popup_call.putExtra("lng",lng);
                popup_call.putExtra("uid",uid);
                popup_call.putExtra("lat2",lat2);
                popup_call.putExtra("lng2",lng2);
                popup_call.putExtra("precio",precio);
                popup_call.putExtra("nombre",nombre);
                popup_call.putExtra("telefono",telefono);
                popup_call.putExtra("cupon",cupon);
                popup_call.putExtra("codigo",data.get("codigo"));
                popup_call.putExtra("customer2",customer2);
                popup_call.putExtra("customer",customer);
                popup_call.putExtra("emisora",emisora);
                popup_call.putExtra("bateria",bateria);
                popup_call.putExtra("conversacion",conversacion);
                popup_call.putExtra("instruccion",instruccion);
                popup_call.putExtra("metodo",metodo);
                popup_call.putExtra("serviciotipo",serviciotipo);
                popup_call.putExtra("direccion2",direccion2);

                // NEW_TASK is required to start an activity from a service context, and with
                // CLEAR_TASK any existing task for that activity is cleared first, so a newer
                // message replaces an open screen.
                popup_call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(popup_call);
            }

            if(solicitud.equals("cancelo_viaje")){
                Intent cancelo_admin = new Intent(this, Cancelando_conductor.class);
                cancelo_admin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cancelo_admin);
            }


            if (solicitud.equals("Comunicado")) {
                // Downloads the image on this thread before notifying; a failed download leaves
                // bitmap null.
                bitmap = getBitmapfromUrl(image);
                // Saves and broadcasts before notifying, so the stored list is current by the time
                // the user taps the notification.
                sendNewPromoBroadcast(remoteMessage,image);
                // API 26 and newer go through NotificationHelper; older versions build the
                // notification with NotificationCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showArrivedNotificationAPI26(bitmap,body);
                }else{
                    showArrivedNotification(bitmap,body);
                }
            }
            if (solicitud.equals("voz")){

                // A new player is created for each voice message and released once its clip
                // has played.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Frees the player once the clip ends, so each voice message holds its player only
                // while playing.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);

                try {
                    // Here body is the audio source, not display text.
                    mediaPlayer.setDataSource(body);

                    // prepare blocks until the source is ready; an IOException from it or from
                    // setDataSource is printed and playback is skipped.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(solicitud.equals("teganaron")){

                Intent popup_call = new Intent(this,megano_conductor.class);

                popup_call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(popup_call);


            }

        } catch (Exception e) {
            // Catches everything thrown above, so a bad payload never escapes this callback; the
            // message is only logged.
            e.printStackTrace();
            Log.e("ContentValues", "nollego: "+remoteMessage);
        }
    }

    /**
     * Fetches and decodes an image over HTTP synchronously; a null or malformed URL, a network
     * error or an undecodable stream yields null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the announcement to SQLite, then sends a local "carga" broadcast so listening screens
     * can reload.
     */
    private void sendNewPromoBroadcast(RemoteMessage remoteMessage,String imagen) {

        // getNotification() returns null for data-only messages; their title and body are then
        // read from the data payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String titulo = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
        String cuerpo = notification != null ? notification.getBody() : remoteMessage.getData().get("body");
        // This constructor leaves the id at 0; the date comes from the stored time zone.
        PushNotification pr= new PushNotification(titulo,cuerpo,MobUtils.obtenerFechaActual(zonahoraria),imagen);
        Log.e("ContentValues", "comunicado1: "+titulo);
        Log.e("ContentValues", "comunicado2: "+cuerpo);
        // Writing before the broadcast means receivers that re-read the database already see the
        // new row.
        this.mDatabase.addNotificacion(pr);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("carga");
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Builds a big-picture notification titled "Comunicado" with default lights and sound.
     */
    private void showArrivedNotification(Bitmap bitmap, String body){
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0,new Intent(),PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder  builder = new NotificationCompat.Builder(getBaseContext());
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logoe)
                .setContentTitle("Comunicado")
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setContentText(body)
                .setContentIntent(contentIntent);
        NotificationManager  manager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 1, so each new announcement replaces the previous one on these
        // versions.
        manager.notify(1,builder.build());


    }


    private void showArrivedNotificationAPI26(Bitmap bitmap, String body) {

        Intent intent = new Intent(this, Notificaciones.class);
        // Tapping opens Notificaciones in a new task that replaces any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationHelper mNotificationHelper = new NotificationHelper(getBaseContext());
        Notification.Builder builder = mNotificationHelper.getRapiNotification("Comunicado",bitmap, body, contentIntent, defaultSoundUri);
        // The id is the current millisecond time cast to int, which keeps its low 32 bits and may
        // be negative; ids usually differ between calls, so announcements stack rather than
        // replace each other.
        mNotificationHelper.getManager().notify((int)System.currentTimeMillis(),builder.build());
    }
}
