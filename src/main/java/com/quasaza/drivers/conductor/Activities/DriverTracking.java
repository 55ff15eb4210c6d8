/*
 * Runs the driver's screen for the leg to a pickup. It reads the booking from the "misesion"
 * preferences, marks the driver busy, starts a foreground service and shows the pickup point on a
 * Google Map. onMapReady subscribes to the driver's own position node in Firebase. Each change
 * there moves an animated car marker and stores the latest position, which a handler loop uses
 * every 150 seconds to fetch and draw a driving route to the pickup. Swipe buttons push "arrived"
 * and then "trip started" messages through the FCM service before handing over to DriverTracking2,
 * while the cancel dialog frees the passenger, logs the reason and returns to ChoferHome. A
 * press-and-hold button records a voice note into MediaStore, uploads it to Firebase Storage and
 * pushes its link to the passenger.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Constans.DirectionJSONParser;
import com.quasaza.drivers.conductor.Constans.Spinnernav;
import com.quasaza.drivers.conductor.Model.DataMessage;
import com.quasaza.drivers.conductor.Model.FCMResponse;
import com.quasaza.drivers.conductor.Model.Token;
import com.quasaza.drivers.conductor.Remote.IFCMService;
import com.quasaza.drivers.conductor.Remote.IGoogleAPI;
import com.quasaza.drivers.conductor.Services.ServicioSegundo2;
import com.quasaza.drivers.conductor.utils.MobUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate hands the map to
 * onMapReady. Every step that needs the map, including the position subscription, waits for that
 * call.
 */
public class DriverTracking extends FragmentActivity implements OnMapReadyCallback {


   /**
    * Null until onMapReady runs. setMarker, the route drawing and the camera moves all dereference
    * it, which is why the position subscription starts only from onMapReady.
    */
   private GoogleMap mMap;
    /**
     * Route polyline added last by ParserTask. The refresh loop removes it before each new
     * request, so the old route is gone before the next one is drawn.
     */
    private Polyline direction;
    /**
     * Retrofit client from Common.getGoogleAPI. It returns the directions answer as a raw String,
     * which ParserTask turns into JSON.
     */
    IGoogleAPI mService;
    Runnable r;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread and may touch the map and the views.
     */
    final Handler handler = new Handler();

    private Marker carMarker;
    private Marker driverMarker;
    private StorageReference mStorage;
    SharedPreferences pref;
    /**
     * Booking and session values copied from preferences in onCreate. usuti holds the database
     * node name for the passenger, chosen by tiposervicio: "UA" gives "Usuarios", and any other
     * value gives "Usuarios_telefonicos".
     */
    String moneda,key_google,instruccion,zonahoraria,nombre_conductor,uid_conductor,tokens_despachador,recojouidpasajero,recojoprecio,tiposervicio,precio,recojonombrepasajero,usuti,customerId;
    /**
     * Length in milliseconds of one marker rotation in animateCarTurn.
     */
    long TURN_ANIMATION_DURATION = 5000;
    /**
     * Blue 60 m circle around the pickup, drawn in onMapReady and removed when the driver swipes
     * the arrived button.
     */
    private Circle riderMarker;

    IFCMService mFCMService;
    TextView txtaceptaps,tctnombraso,txtnombresito,txtemisora,txtbateria,txtconversacion,txtdirec,txtnota,edtprecio;
    View imagemasinfo;
    /**
     * Length in milliseconds of each marker slide in animateCarMove. With one frame every 16 ms, a
     * 5000 ms slide takes about 312 frames.
     */
    long MOVE_ANIMATION_DURATION = 5000;
    /**
     * One car marker per snapshot key, so repeated updates for the same key animate the existing
     * marker instead of adding another one.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<>();
    /**
     * Pickup marker, drawn once in onMapReady with the passenger icon.
     */
    private Marker markerDes;
    private String destination;
    /**
     * Unrotated car bitmap, decoded again on every animateCarMove call. animateCarTurn reuses it,
     * so a turn relies on a move having run first.
     */
    Bitmap mMarkerIcon;
    /**
     * Progress dialog shown while a voice note uploads. It is dismissed once the database write of
     * the note's link succeeds.
     */
    private ProgressDialog mProgress;
    /**
     * Index into mPathPolygonPoints of the point the marker has reached. Only nextTurnAnimation
     * changes it, always by adding one.
     */
    int mIndexCurrentPoint;
    private List<LatLng> polyLineList;
    /**
     * Two-point path from the previous position to the current one. Every setMarker call rebuilds
     * it, and the move/turn chain reads it.
     */
    private List<LatLng> mPathPolygonPoints;
    /**
     * lati/longi are the destination of the directions request, and lt2/lg2 are the target handed
     * to the navigation apps. Both pairs hold the pickup coordinates parsed from the same
     * preference strings.
     */
    Double lati,longi,lt2,lg2;
    /**
     * Request code that ties the request in RequestPermissions to its branch in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 2;
    private static final String LOG_TAG = "Record_log";
    ImageView llamaafuera,btnaudioll,btncancela;
    /**
     * Latest driver position, set by setMarker and used as the route origin. It is null until the
     * first position snapshot arrives.
     */
    LatLng location ;
    SwipeButton llegaste,btnStartTrip;
    MediaRecorder audioRecorder;
    /**
     * Spinner entries. The names are matched by text in onItemSelected, and images holds the icon
     * for the same index, so both arrays must keep the same order.
     */
    String[]navegadores={"Ninguno","Waze","Maps"};
    int[] images={ R.drawable.nav_button,R.drawable.waze,R.drawable.maps};
    int fm;
    private String archivoSalida;
    String MimeType;
    Context ctx;
    Uri audiouri=null;
    /**
     * Last ParserTask started, kept so that onPause, onStop and onDestroy can cancel it while it
     * is still running.
     */
    AsyncTask trazo;
    int valito;
    private Chronometer chronometer;
    private long pauseOffset;
    /**
     * Write descriptor for the current MediaStore audio entry. It is opened in startRecording and
     * closed in stopRecording before the upload.
     */
    ParcelFileDescriptor file;
    String riderLat,riderLng;
    Button btnenviar,btncancelar;
    EditText argumento;
    RadioButton rbcambio,rbcancelo,rbnollego,rbnotro;
    /**
     * Counts the arrived pushes to the dispatcher that report success, for the log.
     */
    int cont=0;
    String fileName;
    double startTime,deltaTime;
    /**
     * Cancel dialog, kept so that its own cancel button and decision_cancelacion can dismiss it.
     */
    AlertDialog dialogJustifica=null;
    MediaRecorder mRecorder;
    /**
     * Driver position node, set in subscribeToUpdates; posicionListener is the listener attached
     * to it there.
     */
    DatabaseReference mDatabase;
    ValueEventListener posicionListener;
 private static String mFileName;
    boolean solounita=true;
    File outputFolder,output;
   /**
    * True until a route response has moved the camera. That response sets it to false, so later
    * refreshes leave the camera alone.
    */
   boolean camara=true;
/**
 * True while the record button is held. It stops a repeated ACTION_DOWN from restarting the
 * chronometer.
 */
private   boolean presionado=false;
   /**
    * Details dialog last built by the click on imagemasinfo. Its accept button dismisses whichever
    * dialog this field holds.
    */
   AlertDialog dialogDetalles=null;

    @Override
    protected void onDestroy() {
        // The same cleanup runs in onPause, onStop and onDestroy. A route parse still running is
        // cancelled before this activity goes away; onDestroy also removes the position listener.
        handler.removeCallbacks(r);
        if (null != trazo && trazo.getStatus() != AsyncTask.Status.FINISHED) {
            trazo.cancel(true);
        }
        // mDatabase stays null if onMapReady never ran, and the listener removal is skipped in
        // that case.
        if (mDatabase != null) {
            mDatabase.removeEventListener(posicionListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(r);
        if (null != trazo && trazo.getStatus() != AsyncTask.Status.FINISHED) {
            trazo.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts again the route refresh that onPause stopped.
        handler.removeCallbacks(r);
        // On the first start, ejecutar has already posted r from onCreate. Removing it first
        // leaves a single pending post, which fires one second later.
        handler.postDelayed(r, 1000);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(r);
        if (null != trazo && trazo.getStatus() != AsyncTask.Status.FINISHED) {
            trazo.cancel(true);
        }

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_tracking);

        btnStartTrip=(SwipeButton)findViewById(R.id.btnStartTrip);

      // Turns the screen on and keeps it on while this activity's window is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ctx = this;

        // All booking data comes from the private "misesion" preferences. A missing key falls back
        // to an empty string.
        pref = getApplicationContext().getSharedPreferences("misesion",
                MODE_PRIVATE);
        key_google=pref.getString(getString(R.string.key),"");
        moneda=pref.getString(getString(R.string.moneda),"");
        zonahoraria=pref.getString(getString(R.string.zona_horaria),"");
        instruccion=  pref.getString(getString(R.string.instruccion),"");
        nombre_conductor=pref.getString(getString(R.string.nombre_conductor),"");
        uid_conductor=pref.getString(getString(R.string.id_conductor),"");
        tokens_despachador=pref.getString(getString(R.string.tokens_despachador),"");
        riderLat=pref.getString(getString(R.string.lat),"");
        riderLng=pref.getString(getString(R.string.lng),"");
        recojouidpasajero=pref.getString(getString(R.string.uid_pasajero),"");
        tiposervicio=pref.getString(getString(R.string.serviciotipo),"");
        usuti=tiposervicio.equals("UA") ? "Usuarios" : "Usuarios_telefonicos";
        recojoprecio=pref.getString(getString(R.string.precio),"");
        recojonombrepasajero=pref.getString(getString(R.string.nombre_pasajero),"");
        String emisora=pref.getString(getString(R.string.emisora),"");
        String bateria=pref.getString(getString(R.string.bateria),"");
        String conversacion=pref.getString(getString(R.string.conversacion),"");
        String telefono=pref.getString(getString(R.string.telefono_pasajero),"");
        String address=pref.getString(getString(R.string.address),"");
        // riderLat and riderLng must hold numbers. An empty or malformed string makes parseDouble
        // throw here, and onCreate fails.
        lati = Double.parseDouble(riderLat);
        longi = Double.parseDouble(riderLng);

        txtdirec=(TextView)findViewById(R.id.edtdestino);
        edtprecio=(TextView) findViewById(R.id.edtprecio);
        // The price is shown with a "B/" prefix in front of the stored text.
        edtprecio.setText("B/"+recojoprecio);
        txtnombresito=(TextView) findViewById(R.id.edtnombresito);
        txtnombresito.setText(recojonombrepasajero);
        txtdirec.setText(address);
        // Stores 2 under the posicion key together with the pickup address. commit() writes
        // synchronously before the method goes on.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(getString(R.string.posicion), 2);
        editor.putString(getString(R.string.direccion1), address);

        editor.commit();
        //cambia estado auto
        Common.estado_conductor="Ocupado";
        // Common.estado_conductor is set first because it is the value passed on.
        Common.cambio_estado(uid_conductor,Common.estado_conductor);
        // Starts ServicioSegundo2 as a foreground service. decision_cancelacion stops it again
        // when the ride is cancelled.
        ContextCompat.startForegroundService(DriverTracking.this, new Intent(DriverTracking.this,ServicioSegundo2.class));

        String idCustomer=pref.getString(getString(R.string.id),"");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later, in onMapReady, so nothing else in onCreate uses mMap.
        mapFragment.getMapAsync(this);


        // precio and customerId repeat recojoprecio and the id preference. customerId is the value
        // the push helpers wrap in a Token.
        precio=recojoprecio;
        customerId=idCustomer;

        mProgress = new ProgressDialog(this);




        lt2=Double.parseDouble(riderLat);
        lg2=Double.parseDouble(riderLng);


        // Both clients come from Common. mService fetches routes, and mFCMService sends every push
        // message of this screen.
        mService = Common.getGoogleAPI();
        mFCMService=Common.getFCMService();

        mStorage= FirebaseStorage.getInstance().getReference();

         archivoSalida=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Grabacion"+System.currentTimeMillis()+".mp3";
       output = new File(archivoSalida);
        chronometer = (Chronometer) findViewById(R.id.tiempito_croll);
        // With the "%s" format the chronometer shows the plain elapsed text. Setting the base to
        // now makes it start from zero.
        chronometer.setFormat("%s");
        chronometer.setBase(SystemClock.elapsedRealtime());
chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
    @Override
    public void onChronometerTick(Chronometer cArg) {
        // Elapsed time is measured from the base. Once it reaches 30000 ms the base is reset to
        // now, so the display wraps back to zero every 30 seconds of a held press and a toast
        // appears.
        long time = SystemClock.elapsedRealtime() - cArg.getBase();
        if (time >=30000) { // 30 segundos
            cArg.setBase(SystemClock.elapsedRealtime() );
            Toast.makeText(DriverTracking.this, "Voz enviado", Toast.LENGTH_SHORT).show();

        }
    }
});
    // The listener is set before the adapter. The spinner's initial selection, index 0, matches
    // neither navigator name, so no app opens when the screen starts.
    Spinner spinner=(Spinner) findViewById(R.id.spinnernavega);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(navegadores[position].equals("Waze")){
                try {
                    // Opens the pickup in the navigator named at index 1 through a web link with
                    // navigate=yes. If no activity handles the link, the store page for that app
                    // opens instead.
                    Uri intentUri = Uri.parse("https://www.waze.com/ul?ll="+lt2+","+lg2+"&navigate=yes&zoom=17");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(intentUri);
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                }
            }
            if(navegadores[position].equals("Maps")){
                // The navigation scheme starts turn-by-turn guidance to the pickup, and setPackage
                // limits the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" +lt2+","+lg2);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    });
    spinner.setAdapter(new Spinnernav(getApplicationContext(),images,navegadores));

        imagemasinfo=findViewById(R.id.imagemasinfo);

        llamaafuera=(ImageView) findViewById(R.id.llamaafuera);

        llamaafuera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the passenger's stored phone number directly. Without CALL_PHONE granted,
                // the click returns and no permission is requested here.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + telefono.toString()));
                if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {


                    return;

                }
                startActivity(intent);

            }
        });
        btnaudioll=(ImageView) findViewById(R.id.btnaudioll);
        btnaudioll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN starts the recording before the switch below swaps the icon and
                // starts the clock.
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                   startRecording();
                }
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        btnaudioll.setImageDrawable(null);
                        btnaudioll.setImageResource(R.drawable.ic_micro2);
                        startTime = System.currentTimeMillis();
                        if (!presionado) {
                            presionado = true;
                            // pauseOffset is 0 on every press, because the release sets it back to
                            // 0, so the clock always starts from zero.
                            chronometer.setBase(SystemClock.elapsedRealtime() - pauseOffset);
                            chronometer.start();

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: //cuando se suelta el botón


                        // Stopping runs one second after the finger lifts, so recording goes on
                        // for that second. The new Handler is created on the main thread and runs
                        // the stop there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                stopRecording();
                                presionado = false;
                                chronometer.stop();
                                Log.d("CONTADOR","Detiene contador");
                                chronometer.setBase(SystemClock.elapsedRealtime());
                                pauseOffset = 0;
                               btnaudioll.setImageDrawable(null);
                               btnaudioll.setImageResource(R.drawable.ic_micro);
                            }
                        }, 1000);

                }


                // Returning true consumes ACTION_DOWN, which is what lets this view receive the
                // later UP or CANCEL event.
                return true;
            }
        });
        imagemasinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh details view and dialog are built on every click. The fields point at
                // the newest ones, and that newest dialog is the one the accept button dismisses.
                View view = getLayoutInflater().inflate(R.layout.detalles_usuario, null);
                txtemisora=(TextView)  view.findViewById(R.id.txtemisorra);
                txtbateria=(TextView)  view.findViewById(R.id.txtcargador);
                txtconversacion=(TextView)  view.findViewById(R.id.txtconversa);
                tctnombraso=(TextView)  view.findViewById(R.id.nombre_sajero);
                txtnota=(TextView)  view.findViewById(R.id.txtnotita);
                txtaceptaps=(TextView)  view.findViewById(R.id.btnaceptaaa);
                txtemisora.setText(emisora);
                txtbateria.setText(bateria);
                txtconversacion.setText(conversacion);

                tctnombraso.setText(recojonombrepasajero);
                txtnota.setText("Nota: "+instruccion);
                txtaceptaps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       dialogDetalles.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(DriverTracking.this);
                builder.setView(view);
                dialogDetalles=builder.create() ;
                dialogDetalles.show();

            }
        });

        btncancela=(ImageView) findViewById(R.id.btncancela);

        btncancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                justifica();
            }
        });
        llegaste =(SwipeButton) findViewById(R.id.llegaste);
        llegaste.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                Toast.makeText(DriverTracking.this, "Se notifico al pasajero", Toast.LENGTH_SHORT).show();
                solounita=false;
                if (riderMarker != null) {
                    riderMarker.remove();
                }
                sendArrivedNotification(customerId,tokens_despachador);

                llegaste.setEnabled(false);
                llegaste.setVisibility(View.GONE);
                btnStartTrip.setEnabled(true);
                btnStartTrip.setVisibility(View.VISIBLE);

            }
        });


        btnStartTrip.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

                // Sends the trip-started messages, then hands the ride to DriverTracking2.
                // finish() means back does not return to this screen.
                quitarinformacion(customerId,tokens_despachador);
                final Intent intent =new Intent(DriverTracking.this,DriverTracking2.class);
               startActivity(intent);
                finish();
            }
        });
        polyLineList = new ArrayList<>();

        // Starts the route loop and opens the passenger details dialog as soon as the screen is
        // built.
        ejecutar();
        imagemasinfo.performClick();

    }
    //dialogo para justificar la cancelacion
    private void justifica() {
        // Builds the cancel dialog fresh on each call. The reason views are fields so that the
        // send button's listener can read which reason is chosen.
        View view = getLayoutInflater().inflate(R.layout.activity_justifica_cancelacion, null);
        btnenviar=(Button) view.findViewById(R.id.btnenviar);
        btncancelar=(Button) view.findViewById(R.id.btncancelamiento);
        argumento=(EditText) view.findViewById(R.id.descripcion);
        rbcancelo=(RadioButton) view.findViewById(R.id.rbcancelo);
        rbcambio=(RadioButton) view.findViewById(R.id.rbcambio);
        rbnollego=(RadioButton) view.findViewById(R.id.rbnollego);
        rbnotro=(RadioButton) view.findViewById(R.id.rbdetallar);
        // Each radio click checks itself and clears the other three, so at most one reason is
        // checked. Only the free-text reason shows the description box.
        rbcancelo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbcancelo.setChecked(true);
                rbcambio.setChecked(false);
                rbnollego.setChecked(false);
                rbnotro.setChecked(false);

                argumento.setVisibility(View.GONE);
            }
        });
        rbcambio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbcambio.setChecked(true);
                rbcancelo.setChecked(false);
                rbnollego.setChecked(false);
                rbnotro.setChecked(false);

                argumento.setVisibility(View.GONE);
            }
        });
        rbnollego.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbnollego.setChecked(true);
                rbcambio.setChecked(false);
                rbcancelo.setChecked(false);
                rbnotro.setChecked(false);

                argumento.setVisibility(View.GONE);
            }
        });
        rbnotro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbnotro.setChecked(true);
                rbcambio.setChecked(false);
                rbnollego.setChecked(false);
                rbcancelo.setChecked(false);

                argumento.setVisibility(View.VISIBLE);
            }
        });
        btnenviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The free-text reason needs a non-empty description. Without one, a toast asks
                // for it and the dialog stays open.
                if (rbnotro.isChecked()) {
                    if(!argumento.getText().toString().equals("")) {

                        decision_cancelacion("Finalizado",argumento.getText().toString());
                    } else {Toast.makeText(getApplicationContext(),"Detallar motivo de cancelación",Toast.LENGTH_LONG).show();}
                }
                if (rbcancelo.isChecked()) {
                    decision_cancelacion("Finalizado",rbcancelo.getText().toString());
                }
                // For this reason, the passenger's puntos value is read once and written back plus
                // one; for example, 3 becomes 4. The read and the write run asynchronously while
                // decision_cancelacion below starts at once.
                if (rbcambio.isChecked()) {
                    FirebaseDatabase.getInstance().getReference().child(usuti).child(recojouidpasajero).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            int puntos_pasajero=0;
                            puntos_pasajero=Integer.valueOf(snapshot.child("puntos").getValue(Integer.class));
                            Map<String, Object> puntos = new HashMap<>();
                            puntos.put("puntos", puntos_pasajero+1);

                            FirebaseDatabase.getInstance().getReference(usuti).child(recojouidpasajero).updateChildren(puntos).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });



                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                    decision_cancelacion("Finalizado",rbcambio.getText().toString());
                }
                // The no-show reason is the only one that passes "Reasignar" instead of
                // "Finalizado" on to notifica_cancelacion.
                if (rbnollego.isChecked()) {
                    decision_cancelacion("Reasignar",rbnollego.getText().toString());
                }


            }
        });
        btncancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogJustifica.dismiss();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(DriverTracking.this);
        builder.setView(view);
        // Back presses and taps outside do not close this dialog. Only its cancel button or a
        // completed send does.
        builder.setCancelable(false);
        dialogJustifica=builder.create() ;
        dialogJustifica.show();

    }
    //libera al pasajero, notifica y registra la cancelacion
    private void decision_cancelacion(String estado,String mensaje){
       // The foreground service started in onCreate is stopped before any other step.
       stopService(new Intent(DriverTracking.this,ServicioSegundo2.class));
           try {

               // Recomputes usuti with the same rule as onCreate.
               if (tiposervicio.equals("UA")) {
                   usuti = "Usuarios";
               } else {
                   usuti = "Usuarios_telefonicos";
               }
               // The passenger node is set to "libre", both parties get the cancel push, and the
               // reason is logged. Only then is the driver set back to "Disponible".
               Common.cambio_estado_usuario(recojouidpasajero, usuti, "libre");
               notifica_cancelacion(customerId, tokens_despachador, estado);
               registrar_cancelacion(mensaje);
               Common.estado_conductor = "Disponible";
               Common.cambio_estado(uid_conductor, Common.estado_conductor);
               Toast.makeText(getApplicationContext(), "Reporte enviado a la central", Toast.LENGTH_LONG).show();

               // Started from the base context with FLAG_ACTIVITY_NEW_TASK; this activity then
               // finishes.
               final Intent intent = new Intent(getBaseContext(), ChoferHome.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(intent);
               dialogJustifica.dismiss();
               finish();

           } catch (Exception e) {
               // Any exception in the steps above leaves the screen and the dialog open and only
               // shows a failure toast. Steps that already ran are not undone.
               Toast.makeText(getApplicationContext(), "Fallo el envio!", Toast.LENGTH_LONG).show();
               e.printStackTrace();
           }

    }
    //atender el registro de cancelaciones
    private void registrar_cancelacion(String motivo){
        // Each cancellation becomes a new push-key child under Cancelaciones_conductor/<auth uid>,
        // so earlier entries are kept. The signed-in user must not be null here.
        DatabaseReference calificacionconducto= FirebaseDatabase.getInstance().getReference("Cancelaciones_conductor").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        DatabaseReference clienteupdate=calificacionconducto.push();
        // Each field is a separate write. The date comes from MobUtils in the stored time zone,
        // and situacion starts as "No justificado".
        clienteupdate.child("fecha").setValue(MobUtils.obtenerFechaActual(zonahoraria));
        clienteupdate.child("conductor").setValue(nombre_conductor);
        clienteupdate.child("motivo").setValue(motivo);
        clienteupdate.child("precio").setValue(recojoprecio);
        clienteupdate.child("pasajero").setValue(recojonombrepasajero);
        clienteupdate.child("situacion").setValue("No justificado");
    }
    //notifica cancelacion de servicio
    private  void notifica_cancelacion(String customerId,String dispatchertoken,String estado){
        // Sends the chosen state for the passenger's request first. It then pushes
        // "conductorcancela", with the customer id as the message, to both the customer and the
        // dispatcher token.
        Common.cambio_solicitud(this,estado,recojouidpasajero);
        Token token=new Token(customerId);
        Token tokenDespachador=new Token(dispatchertoken);

        Map<String,String> content=new HashMap<>();
        content.put("title","conductorcancela");
        content.put("message",customerId);
        DataMessage dataMessage=new DataMessage(token.getToken(),content);
        DataMessage dataMessageDespachador=new DataMessage(tokenDespachador.getToken(),content);
        // Both sends are fire-and-forget: neither the response nor a failure leads to any further
        // action.
        mFCMService.sendMessage(dataMessage)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        int success = response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
        mFCMService.sendMessage(dataMessageDespachador)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        int success = response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });


    }
    @Override
    public void onMapReady(GoogleMap mgooglMap) {
        mMap = mgooglMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        this.mMap = mgooglMap;
        // The zoom cap of 16 equals the zoom that setMarker uses, so the camera's follow zoom is
        // never clipped.
        mMap.setMaxZoomPreference(16);
        // Subscribing here means mMap is already set when the first snapshot reaches setMarker.
        subscribeToUpdates();
        LatLng recojo = new LatLng(Double.parseDouble(riderLat), Double.parseDouble(riderLng));
        markerDes = mMap.addMarker(new MarkerOptions()
                .position(recojo)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markerusuario)));

        markerDes.showInfoWindow();

        // 0x220000FF is blue with a low alpha byte in ARGB, so the fill stays see-through over the
        // map.
        riderMarker =mMap.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(riderLat), Double.parseDouble(riderLng)))
                .radius(60)
        .strokeColor(Color.BLUE)
                .fillColor(0x220000FF)
        .strokeWidth(5.0f));

    }

    //avisa al pasajero y al despachador que el conductor llego
    private void sendArrivedNotification(String customerId, String dispatchertoken) {
        // Sets the request state to "Esperando al Cliente", then pushes "LLEGO" with a text
        // message to the customer and to the dispatcher.
        Common.cambio_solicitud(this,"Esperando al Cliente",recojouidpasajero);
        Token token=new Token(customerId);
        Token tokenDespachador=new Token(dispatchertoken);
        Map<String,String> content=new HashMap<>();
        content.put("title","LLEGO");
        content.put("message","El conductor llego y espera por ti");
        DataMessage dataMessage=new DataMessage(token.getToken(),content);
        DataMessage dataMessageDespachador=new DataMessage(tokenDespachador.getToken(),content);
        mFCMService.sendMessage(dataMessage)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        int success = response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
        mFCMService.sendMessage(dataMessageDespachador)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        // Only the dispatcher send is counted, and only when the response body
                        // reports success equal to 1.
                        if(response.body() != null && response.body().success==1){
                            cont++;
                            Log.d("contadorcitonotifica", String.valueOf(cont));
                        }
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });

    }

    //al iniciar el trayecto, notificar al pasajero y al despachador
    private void quitarinformacion(String customerId, String dispatchertoken) {
        // Sets "Transportando al Cliente" and pushes "ocultando" with the customer id to both
        // tokens. The caller finishes the activity right after this returns, so these callbacks
        // may run after the screen is gone.
        Common.cambio_solicitud(this,"Transportando al Cliente",recojouidpasajero);
        final Token token=new Token(customerId);
        Token tokenDespachador=new Token(dispatchertoken);
        Map<String,String> content=new HashMap<>();
        content.put("title","ocultando");
        content.put("message",customerId);
        DataMessage dataMessage=new DataMessage(token.getToken(),content);
        DataMessage dataMessageDespachador=new DataMessage(tokenDespachador.getToken(),content);
        mFCMService.sendMessage(dataMessage)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        int success = response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
        mFCMService.sendMessage(dataMessageDespachador)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        int success = response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {

                    }
                });


    }
    /**
     * Expects the snapshot value to be a map holding "l" as a two-item list [lat, lng], plus
     * "latitud_old", "longitud_old" and "tipo". A missing field throws, and the catch shows the
     * exception message in a toast.
     */
    private void setMarker(DataSnapshot dataSnapshot, @Nullable Marker marker) {

        try {
            String key = dataSnapshot.getKey();
            HashMap value = (HashMap) dataSnapshot.getValue();
            List<Object> coordinates = (List<Object>) value.get("l");
            Number lat = (Number) coordinates.get(0);
            Number lng = (Number) coordinates.get(1);
            double latitude = lat.doubleValue();
            double longitude = lng.doubleValue();
            double lati_old = Double.parseDouble(value.get("latitud_old").toString());
            double longi_old = Double.parseDouble(value.get("longitud_old").toString());
            String tipo = value.get("tipo").toString();

            // The camera follows every update at zoom 16.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                    16));
            // The path always holds two points, the old position and then the new one, so each
            // slide starts where the previous update said the car was.
            mPathPolygonPoints=new ArrayList<>();

            LatLng start = new LatLng(lati_old, longi_old);
            location = new LatLng(latitude, longitude);
            mPathPolygonPoints.add(start);
            mPathPolygonPoints.add(location);
            // The first snapshot for a key adds a marker at the new position before animating it
            // from the old one.
            if (!mMarkers.containsKey(key)) {
                Marker m = mMap.addMarker(new MarkerOptions().title("Disponible")

                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.particular))

                        .anchor(0.5f, 0.5f));
                animateCarMove(tipo,m, mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);

                mMarkers.put(key, m);
            } else {
                animateCarMove(tipo,mMarkers.get(key), mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m:mMarkers.values()){
                builder.include(m.getPosition());

            }

            builder.build();


        } catch (Exception e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

//subscribir a conductor
   private void subscribeToUpdates() {
        // Listens to Trabajando/Disponible/<auth uid>, the driver's own node, so each change runs
        // setMarker again. The listener stays attached until onDestroy removes it.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Trabajando").child("Disponible").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        posicionListener = mDatabase.addValueEventListener(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

                setMarker(dataSnapshot,carMarker);

            }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
   /**
    * Rotates the icon once to the bearing from begin to end. It then moves the marker by linear
    * interpolation on a 16 ms handler loop until t reaches 1, and finally asks nextTurnAnimation
    * for a turn.
    */
   private void animateCarMove(String tipo,final Marker marker, final LatLng beginLacLng, final LatLng endLatLng, final long duration) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
       mMarkerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.particular);
        double angle = getAngle(beginLacLng, endLatLng);
        // getAngle returns radians measured clockwise from north. For example, a move due east
        // along the equator gives π/2, so the icon turns 90 degrees.
        float rotate = (float) (angle * 180.0f / Math.PI);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // t is elapsed time over duration. With a 5000 ms duration, 2500 ms elapsed gives
                // 0.5, and the marker sits halfway along the leg.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * endLatLng.longitude + (1 - t) * beginLacLng.longitude;
                double lat = t * endLatLng.latitude + (1 - t) * beginLacLng.latitude;
                double delta=endLatLng.longitude-beginLacLng.longitude;
                if(Math.abs(delta)>180){
                    // cruza el antimeridiano
                    double wrappedDelta=delta-Math.signum(delta)*360.0;
                    // Worked example: going from longitude 179 to -179, delta is -358 and the
                    // wrapped delta is 2. At t = 0.5 the longitude is 180, so the marker takes the
                    // short way across.
                    lng=(wrappedDelta)*t+beginLacLng.longitude;
                }

                marker.setPosition(new LatLng(lat, lng));

                // Below 1, the next frame follows in 16 ms. At 1 or more the slide ends and the
                // turn step runs.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    nextTurnAnimation(marker);
                }


            }
        });
    }
   /**
    * Advances the index and turns only if a point follows the new position. With the two-point
    * path from setMarker, size minus one is 1, so the first call moves the index from 0 to 1 and
    * no turn starts.
    */
   private void nextTurnAnimation(Marker marker) {
        mIndexCurrentPoint += 1;
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            LatLng prevPoint = mPathPolygonPoints.get(mIndexCurrentPoint - 1);
            LatLng currentPoint = mPathPolygonPoints.get(mIndexCurrentPoint);
            LatLng nextPoint = mPathPolygonPoints.get(mIndexCurrentPoint + 1);

            // The turn goes from the bearing of the leg just finished to the bearing of the next
            // leg.
            float beginAngle = (float) (getAngle(prevPoint, currentPoint) * 180.0f / Math.PI);
            float endAngle = (float) (getAngle(currentPoint, nextPoint) * 180.0f / Math.PI);

            animateCarTurn(marker, beginAngle, endAngle, TURN_ANIMATION_DURATION);
        }
    }
   /**
    * Redraws the rotated icon on each 16 ms frame at startAngle plus dAndgle times t. For example,
    * turning from 10 to 100 degrees over 5000 ms shows 55 degrees at 2500 ms.
    */
   private void animateCarTurn(Marker marker, float startAngle, float endAngle, long duration) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        final float dAndgle = endAngle - startAngle;
        Matrix matrix = new Matrix();
        matrix.postRotate(startAngle);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                Matrix matrix = new Matrix();
                matrix.postRotate(startAngle + dAndgle*t);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap
                        .createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    // After the turn, the chain goes on with the slide along the next leg.
                    nextMoveAnimation(marker);
                }
            }
        });
    }
    /**
     * Slides along the leg from the current index to the next point, if such a point exists.
     */
    private void nextMoveAnimation(Marker marker) {
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            animateCarMove("",marker, mPathPolygonPoints.get(mIndexCurrentPoint),
                    mPathPolygonPoints.get(mIndexCurrentPoint + 1), MOVE_ANIMATION_DURATION);
        }
    }
    /**
     * Initial great-circle bearing from begin to end, computed with atan2. It is in radians from
     * -π to π, with 0 meaning north.
     */
    private double getAngle(LatLng beginLacLng, LatLng endLatLng) {
        double f1 = Math.PI * beginLacLng.latitude / 180.0;
        double f2 = Math.PI * endLatLng.latitude / 180.0;
        double dl = Math.PI * (endLatLng.longitude - beginLacLng.longitude) / 180.0;
        return Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl));
    }


   //actualiza la ruta periodicamente
    private void ejecutar() {
        // The loop is kept in r on the field handler, so the lifecycle methods stop it and
        // onResume starts it again.
        r = new Runnable() {
            @Override
            public void run() {
                if (null != direction) {
                    direction.remove();
                }

                getDirection(location);

                // 150000 ms is 150 seconds between route requests. The first request comes 1000 ms
                // after posting.
                handler.postDelayed(this, 150000);
            }
        };
        handler.postDelayed(r, 1000);
    }
    //trazar ruta
    private void getDirection(LatLng currentPosition){
    try
    {
        // Asks for driving directions from the latest driver position to the pickup. Until a
        // position snapshot arrives, location is null: reading its latitude then throws inside
        // this try, and the error is only printed.
        String requestApi = Common.GOOGLE_API_URL + "maps/api/directions/" +
                "json?mode=driving&" +
                "transit_routing_preference=less_driving&" +
                "origin=" + currentPosition.latitude + "," + currentPosition.longitude + "&" +
                "destination=" + lati + "," + longi + "&" +
                "key=" + key_google;
        // The log keeps only the text before "&key=", so the API key is not written to the log.
        Log.d("Drivertracking", requestApi.substring(0, requestApi.lastIndexOf("&key=")));
        mService.getPath(requestApi)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            // Parsing and drawing happen in ParserTask. A null body throws on
                            // toString and lands in the catch below.
                            trazo = new ParserTask().execute(response.body().toString());
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (LatLng latLng : polyLineList) {
                                builder.include(latLng);

                            }
                            LatLngBounds bounds = builder.build();
                            if (camara == true) {
                                CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                mMap.animateCamera(mCameraUpdate);
                                camara=false;

                            }



                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A network failure shows its message in a toast. The loop still posts the
                        // next attempt on its own schedule.
                        Toast.makeText(DriverTracking.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }catch(Exception e){
    e.printStackTrace();
}
}

    /**
     * Turns the directions JSON into lists of points, with "lat" and "lng" held as strings, using
     * DirectionJSONParser off the main thread. It then draws them as one black geodesic polyline
     * of width 6 on the main thread.
     */
    private class ParserTask extends AsyncTask<String ,Integer,List<List<HashMap<String,String>>>>{
        /**
         * A "please wait" dialog shows during each parse, so it appears once per refresh.
         */
        ProgressDialog mDialog = new ProgressDialog(DriverTracking.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setMessage("Por favor espera..");
            mDialog.show();
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... strings) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(strings[0]);
                DirectionJSONParser parser = new DirectionJSONParser();
                //executa function para retornar lat lon
                routes = parser.parse(jObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> lists) {
            mDialog.dismiss();
            // lists is null when the JSON failed to parse in doInBackground, and empty when the
            // answer has no route; then there is nothing to draw.
            if (lists == null || lists.isEmpty()) {
                return;
            }
            ArrayList<LatLng> points = null;
            PolylineOptions polylineOptions = null;
            // Each pass replaces points and polylineOptions, so the polyline added after the loop
            // holds only the last path's points.
            for (int i = 0; i < lists.size(); i++) {
                points = new ArrayList<>();
                polylineOptions = new PolylineOptions();

                List<HashMap<String, String>> path = lists.get(i);

                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    // parseDouble throws on a missing or non-numeric value, which ends
                    // onPostExecute before any polyline is added.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                polylineOptions.addAll(points);
                polylineOptions.width(6);
                polylineOptions.color(Color.BLACK);
                polylineOptions.geodesic(true);
            }
            // direction keeps the new line so that the next refresh can remove it.
            direction = mMap.addPolyline(polylineOptions);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Any request that returns RESULT_OK sets "disponible" to true and closes the screen.
        // Other results are ignored.
        if (resultCode == RESULT_OK) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("disponible", true);
            editor.commit();

            finish();
        }

    }

    //grabar voz
    private void startRecording() {
        // Without both permissions, the system dialog is requested and nothing records. After
        // granting, the user has to press again.
        if(CheckPermissions()){
            mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
            mFileName += "/AudioRecording.3gp";
            mRecorder = null;
            // Inserts a new audio entry under Music/Recordings/ in MediaStore, and the recorder
            // writes through its file descriptor rather than a path. RELATIVE_PATH is a MediaStore
            // column from Android 10 on.
            ContentValues contentValues = new ContentValues(4);
            contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, "test.mp3");
            contentValues.put(MediaStore.Audio.Media.TITLE, fileName);
            // DATE_ADDED takes seconds, so the millisecond clock is divided by 1000.
            contentValues.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
            contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Recordings/");

            audiouri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);

            Log.d("audiouri: ", audiouri.toString());


            try {
                file = getContentResolver().openFileDescriptor(audiouri, "w");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (file != null){
                mRecorder = new MediaRecorder();
                // MediaRecorder must be configured in this order before prepare and start: source,
                // then output format, then encoder, then output target. Here that is MPEG_4 with
                // AAC on one channel.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(file.getFileDescriptor());
                mRecorder.setAudioChannels(1); // 1: mono
                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing is recorded: stopRecording then finds no recorder.
                    mRecorder.release();
                    mRecorder = null;
                    return;
                }

                mRecorder.start();

            }
        }else {
            RequestPermissions();
        }
        Log.d("audio: ","start");
    }
    public boolean CheckPermissions() {
        int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        // Recording needs both grants, because the file goes to shared storage and the audio comes
        // from the microphone. From Android 10 the MediaStore insert needs no storage grant, and
        // from Android 13 that grant is never given.
        return result == PackageManager.PERMISSION_GRANTED &&
                resultAudio == PackageManager.PERMISSION_GRANTED;
    }
    private void RequestPermissions() {
        // The order matters: onRequestPermissionsResult reads index 0 as the microphone result and
        // index 1 as the storage result.
        ActivityCompat.requestPermissions(DriverTracking.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_AUDIO_PERMISSION_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION_CODE:
                // grantResults is empty when the request is interrupted, and then nothing is
                // shown. From Android 10, storage counts as granted, as in CheckPermissions.
                // Either way only a toast appears, and recording does not start by itself.
                if (grantResults.length > 0) {
                    boolean permissionToRecord = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean permissionToStore = grantResults[1] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                    if (permissionToRecord && permissionToStore) {
                        Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void stopRecording() {
        // no se llego a grabar (por ejemplo, sin permisos)
        if (mRecorder == null) {
            return;
        }
        mRecorder.setPreviewDisplay(null);
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, for
            // example after a very short press. The recorder is then released and replaced by a
            // fresh one only so that finally has something to release.
            mRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            mRecorder = new MediaRecorder();
        } finally {
            if (mRecorder != null) mRecorder.release();
        }
        // The descriptor is closed after the recorder has been released and before uploadAudio
        // reads the same uri.
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The upload runs whether or not stop succeeded.
        uploadAudio();
    }

    private void uploadAudio() {
        mProgress.setMessage("Enviando voz..");
        mProgress.show();

        // The storage name uses the current millisecond clock, so each note becomes a new object
        // under Audio/.
        final String audio="Audio-"+System.currentTimeMillis()+".mp3";
        Log.d("audio",audio);
        StorageReference mFilePath =mStorage.child("Audio").child(audio);

        // Chain: upload the MediaStore uri, fetch its download URL, push {Voz: url} under
        // Audios/<driver id>, then read the passenger's token and push the link. Each step starts
        // only after the previous one succeeds.
        mFilePath.putFile(audiouri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                mFilePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(@NonNull Uri downloadUrl) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("Voz", downloadUrl.toString());
                        final String ubi_voz=downloadUrl.toString();
                        FirebaseDatabase.getInstance().getReference("Audios").child(uid_conductor).push().updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()){
                                    // The dialog closes once the link is stored, before the token
                                    // lookup and the push.
                                    mProgress.dismiss();
                                    FirebaseDatabase.getInstance().getReference().child(usuti).child(recojouidpasajero).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            // The passenger's device token is read from
                                            // <usuti>/<recojouidpasajero>.
                                            String token= snapshot.child("token").getValue().toString();
                                            Log.e("ContentValues","token obtenido");
                                            enviavozusuario(ubi_voz,token);

                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

                                        }
                                    });

                                }else {
                                    Toast.makeText(DriverTracking.this, "Error en la subida de voz!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * Wraps the passenger's token and sends the voice link as a data message. Only a response with
     * success equal to 1 shows a toast.
     */
    private void enviavozusuario( String ubi_voz,String token){
        Token token2=new Token(token);

        Map<String,String> content=new HashMap<>();
        // The link travels under "body" with the title "voz", a different shape from the other
        // pushes of this screen, which use "title" and "message".
        content.put("body",ubi_voz);
        content.put("title","voz");
        DataMessage dataMessage2=new DataMessage(token2.getToken(),content);
        mFCMService.sendMessage(dataMessage2)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        if(response.body() != null && response.body().success==1){
                            Toast.makeText(DriverTracking.this, "exito al enviar!", Toast.LENGTH_SHORT).show();

                        }
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
    }
    /**
     * Back does nothing on this screen. It closes only through the finish() calls in the
     * start-trip swipe, the cancellation flow or onActivityResult.
     */
    @Override
    public void onBackPressed() {
    }

}
