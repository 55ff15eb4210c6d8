/*
 * Runs the driver's main screen: a map of every driver node under "Trabajando/Disponible", an
 * availability switch, a panic button, push-to-talk voice clips, and a drawer menu. onCreate reads
 * the driver id and cached settings from the "misesion" preferences and wires the views. onStart
 * then loads the "Chofer" record, caches it in preferences keyed by "timeModificacion", and turns
 * the switch on for an active status. Switching on or off writes the status through
 * Common.cambio_estado and shows or hides the working controls. Each "Disponible" snapshot passes
 * through setMarker, which stores the position of the driver's own node (latitud_conductor,
 * longitud_conductor, l_conductor, g_conductor); the panic and offline paths read that position
 * back. A recorded clip is uploaded to Firebase Storage, its URL is pushed under "Audios", and an
 * FCM data message carries it to every other available driver.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Constans.TipoUberApplication;
import com.quasaza.drivers.conductor.Model.DataMessage;
import com.quasaza.drivers.conductor.Model.Disponibilidad;
import com.quasaza.drivers.conductor.Model.FCMResponse;
import com.quasaza.drivers.conductor.Model.Historial;
import com.quasaza.drivers.conductor.Model.Token;
import com.quasaza.drivers.conductor.Remote.IFCMService;
import com.quasaza.drivers.conductor.Remote.IGoogleAPI;
import com.quasaza.drivers.conductor.Services.FloatingWidgetService;
import com.quasaza.drivers.conductor.Services.cBroadcastReciverLocation;
import com.quasaza.drivers.conductor.utils.MobUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the map-ready and camera callbacks and the drawer item callback. It also implements
 * the fused-location listener and the GoogleApiClient connection callbacks, so
 * buildGoogleApiClient can pass "this" for all of them. onCameraMove, onConnectionFailed and
 * onConnectionSuspended are empty bodies.
 */
public class ChoferHome extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LocationListener, GoogleMap.OnCameraMoveListener,OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {


    SupportMapFragment mapFragment;
    private Switch estado_servicio;
    private Context context;
    /**
     * Subtracted from the chronometer base when a recording press starts, and set back to 0 on
     * release; no other code writes it, so each press counts from zero.
     */
    private long pauseOffset;
    /**
     * Index into mPathPolygonPoints, advanced only by nextTurnAnimation and read by
     * nextMoveAnimation. It is one field for the whole activity, not one per marker.
     */
    int mIndexCurrentPoint;

    ImageView btnservicios;
    TextView estadin;
    /**
     * The "misesion" preferences in private mode. They cache the driver id, profile fields, the
     * SOS number and the last "timeModificacion" seen, so the screen can fill itself without a
     * network read.
     */
    SharedPreferences pref;
    private IGoogleAPI mService;
    IFCMService mFCMService;

    FirebaseDatabase db;
    DatabaseReference users,serviciosRef;
    TextView cu_modelo,cu_saldo,cu_nombre,cu_ganancia,cu_ganancia_cupon, txtsaldo,cu_viaje,txtviaje;
    CircleImageView cu_imagen;
    CircleImageView imageAvatar;
    /**
     * Profile values filled in onStart, either from the "Chofer" snapshot or from the preference
     * cache. vehiculo_conductor also picks the fare row in Tarifasfijas and is written by
     * nodonodisponible.
     */
    String vehiculo_conductor,foto_conductor,color_conductor,año_conductor,marca_conductor,modelo_conductor
            ,certificado,despacho,zonahoraria,key_google,version_actual,numero_personalizado,version_conductor,telefonocentral;

    TextView txtName,cu_txtStars,txtStars,cu_placa,ve;
    MaterialRatingBar ratingBar,cu_ratingBar;

    /**
     * Request code passed to startResolutionForResult in enableLoc. The answer to the
     * location-settings dialog comes back in onActivityResult under this code.
     */
    static final int REQUEST_LOCATIONN = 199;
    private Vibrator vibrator;
    String concesionario_conductor, calificacion_conductor, viaje_conductor;
    String comision_conductor, numero_sos;
    TextView txttiempo,txtbase,txtdistan,txtestimado,txtdistancia,txtminimo,txttiem;
    /**
     * Copies of the "g" string and the "l" coordinate list from the driver's own node, the last
     * time setMarker handled it. nodonodisponible writes them back unchanged under "NoDisponible".
     */
    String g_conductor;List l_conductor;
    private double llat, llng;
    boolean isdisponible;
    String muestra_base,muestra_distancia,muestra_tiempo,muestra_minimo;
    String nombre_conductor,placa_conductor,telefono_conductor;

    /**
     * Fare dialog built by Tarifasfijas; its accept button dismisses this field, which is assigned
     * before the dialog is shown.
     */
    AlertDialog dialogTarifas = null;
    View panelaudio,lacalle;
    /**
     * The "timeModificacion" value that was current when the profile was last cached. It defaults
     * to 0, so the first onStart always takes the network values and caches them.
     */
    int modificacion_guardada;
    /**
     * situacion holds the status this screen last wrote ("Disponible", "No Disponible" or
     * "Suspendido"); estado holds the status read from the server in onStart.
     */
    String situacion = "",estado = "",moneda,precio;
    GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latitude and longitude from the driver's own node, the last time setMarker handled it. The
     * panic alert and nodonodisponible send them as the position.
     */
    double latitud_conductor, longitud_conductor;
    /**
     * Map markers keyed by the child key under "Trabajando/Disponible". A key that is present is
     * animated; a missing key gets a new marker.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<>();
    String iniciolatitud,iniciolongitud;
    String finlatitud,finlongitud;
    String TAG = getClass().getName();
    /**
     * dialogEmergencia is the SOS-number dialog from emergency(); ddqdd is the non-cancelable
     * update dialog from actualizar_aplicacion().
     */
    AlertDialog dialogEmergencia = null, ddqdd = null;
    private Marker marker;
    Marker currentMarker;
    /**
     * True while the audio button is held, so repeated ACTION_DOWN events do not restart the
     * chronometer.
     */
    private boolean presionado = false;
    /**
     * Back-press flag: only when it is true does onBackPressed go to the home screen and end the
     * process. A first press sets it, and a posted task sets it back to false after 3 seconds.
     */
    boolean twice = false;
    DatabaseReference gananciaDetailRef;
    DatabaseReference mDatabase,emergenciaconductor,emergenciaRef;
    private StorageReference mStorage;
    String uid_conductor;
    TextView txtacep,btnguardaservicio,btnnumeroemergencia;
    EditText edtnumero;
    CheckBox ch_courier,ch_taxi,ch_taxipre;
    private boolean permissionToRecordAccepted = false;
    private ProgressDialog mProgress;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Request code for the paired RECORD_AUDIO and WRITE_EXTERNAL_STORAGE request; its results are
     * read by index in onRequestPermissionsResult.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 2;
    /**
     * onlineRef points at the ".info/connected" node; currentUserRef is this driver's node under
     * "Trabajando/Disponible", set to be removed on disconnect. onlineListener is the listener
     * onResume keeps on onlineRef.
     */
    DatabaseReference onlineRef, currentUserRef;
    ValueEventListener onlineListener;
    TextView tvUpdateNow,textobotonactualizar,textobotonsos;
    ImageView panico,btnaudio,panicoactivado,btnactualizar;
    cBroadcastReciverLocation locationReceiver;
    private Chronometer chronometer;
    Intent serviceIntent;
    AsyncTask trazo;
    //widget
    private static final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1222;
    /**
     * Request code for the CALL_PHONE request made by the panic button.
     */
    private final int PHONE_CALL_CODE=10;
    //audio
    private static final String LOG_TAG = "Record_log";
    MediaRecorder audioRecorder;
    String fileName;
    Bitmap mMarkerIcon;
    File outputFolder,output;
    MediaRecorder mRecorder;
    /**
     * MediaStore row for the clip being recorded. startRecording creates it and uploadAudio
     * uploads from it, so a new press replaces the Uri of the previous clip.
     */
    Uri audiouri;
    /**
     * Writable descriptor opened on audiouri; the recorder writes into it. It is closed and set
     * back to null once prepare has run.
     */
    ParcelFileDescriptor file;
    ArrayList<String> token_voz,mresult;
    /**
     * mPathPolygonPoints is rebuilt by setMarker as a two-point path, old position then new
     * position, and the move and turn animations read it.
     */
    private List<LatLng> polyLineList,mPathPolygonPoints;
    private Marker carMarker;
    /**
     * startTime records the wall-clock time of each audio press.
     */
    double deltaTime,startTime;
    LatLng startLatLng,destLatLng;

    private Marker mUserMarker;
    private GoogleMap mMap;
    /**
     * Durations in milliseconds for one turn and one move animation; each step of the animation is
     * a fraction of these.
     */
    long TURN_ANIMATION_DURATION = 5000;
    long MOVE_ANIMATION_DURATION = 5000;
    /**
     * Short sounds played when the switch goes on (mediaPlayer) and off (mediaPlayer2).
     */
    MediaPlayer mediaPlayer,mediaPlayer2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Leaves screen orientation to the system; it runs before super.onCreate and the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chofer_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Replaces the shared Common.arrayList with an empty list each time this screen is
        // created.
        Common.arrayList = new ArrayList<>();

        mediaPlayer = MediaPlayer.create(ChoferHome.this,R.raw.on);
        mediaPlayer2 = MediaPlayer.create(ChoferHome.this,R.raw.off);
        context = this;
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then mMap is null, so setUpMapIfNeeded
        // and the location callbacks check for null.
        mapFragment.getMapAsync(this);
        mStorage = FirebaseStorage.getInstance().getReference();
        mProgress = new ProgressDialog(this);
        mFCMService = Common.getFCMService();
        // From Marshmallow on, location must be granted at runtime. Request code 1 is handled in
        // onRequestPermissionsResult, which sets up the map once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Before Marshmallow the permission is granted at install, so setup runs at once;
            // setUpMapIfNeeded does nothing if the map is not ready yet.
            setUpMapIfNeeded();
            MapsInitializer.initialize(this);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pref = getApplicationContext().getSharedPreferences("misesion", Context.MODE_PRIVATE);
        numero_sos = pref.getString(getString(R.string.numero_sos), "");
        numero_personalizado = pref.getString(getString(R.string.numero_personalizado), "");
        version_conductor = pref.getString(getString(R.string.version_conductor), "");
        telefonocentral = pref.getString(getString(R.string.numerocentral), "");
        key_google = pref.getString(getString(R.string.key), "");
        moneda = pref.getString(getString(R.string.moneda), "");

        // Cached profile revision; onStart compares it with the server's "timeModificacion" to
        // decide whether to refresh the cache.
        modificacion_guardada = pref.getInt(getString(R.string.fm), 0); //0 is the default value.
        uid_conductor = pref.getString(getString(R.string.id_conductor), "");
        // With no cached id, the id comes from the launching intent and the header views are
        // filled once from "Chofer/<id>". The listener expects every listed child to be present,
        // since each value goes through toString().
        if(uid_conductor.equals("")){
            uid_conductor = getIntent().getStringExtra("id_conductor");
            FirebaseDatabase.getInstance().getReference().child("Chofer").child(uid_conductor).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String nombre = dataSnapshot.child("name").getValue().toString();
                    String foto = dataSnapshot.child("avatarperfil").getValue().toString();
                    String año = dataSnapshot.child("año").getValue().toString();
                    String marca = dataSnapshot.child("marca").getValue().toString();
                    String modelo = dataSnapshot.child("modelo").getValue().toString();
                    String placa = dataSnapshot.child("placa").getValue().toString();
                    String viaje = dataSnapshot.child("viaje").getValue().toString();
                    // This callback runs on the main thread after onCreate returns, so the header
                    // views assigned further down are set by the time it runs.
                    txtName.setText(nombre);
                    cu_nombre.setText(nombre);
                    cu_modelo.setText(marca +" "+ modelo +"-"+ año);
                    cu_placa.setText(placa);
                    cu_viaje.setText(viaje);
                    txtviaje.setText("Viajes: "+ viaje);
                    if(foto!=null && !TextUtils.isEmpty(foto)) {
                        Picasso.get().load(foto).into(imageAvatar);
                        Picasso.get().load(foto).into(cu_imagen);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        zonahoraria = pref.getString(getString(R.string.zona_horaria), "");
        // With no central number in preferences, the number from the string resources is used.
        if(telefonocentral.equals("")){
            telefonocentral=getString(R.string.numero_central);
        }

        db = FirebaseDatabase.getInstance();
        // "Historial/<uid>" is read below and its "precio" values are summed into the earnings
        // labels.
        gananciaDetailRef = db.getReference("Historial"); //se usara mas adelante.
        // push() only creates a new unique child key locally; nothing is written to that reference
        // here.
        emergenciaconductor = FirebaseDatabase.getInstance().getReference("Emergencia_conductor").push();
        // instancia and uiXML must run before the switch listener is attached further down,
        // because uiXML assigns estado_servicio.
        instancia();
        uiXML();
        mFCMService = Common.getFCMService();
        setFinishOnTouchOutside(true);
        users = db.getReference("Chofer");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Tapping the drawer header opens the profile editor.
        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(
                v -> startActivity(new Intent(ChoferHome.this, EditProfile.class)));
        txtName = headerView.findViewById(R.id.txtDriverName);
        txtStars = headerView.findViewById(R.id.txtStars);
        txtsaldo = headerView.findViewById(R.id.txtsaldo);
        txtviaje = headerView.findViewById(R.id.txtviaje);
        ratingBar = headerView.findViewById(R.id.ratingBar);
        imageAvatar = headerView.findViewById(R.id.image_avatar);
        cu_imagen = findViewById(R.id.cu_imagen);
        cu_nombre = findViewById(R.id.cu_nombres);
        cu_placa = findViewById(R.id.cu_placa);
        cu_ratingBar = findViewById(R.id.cu_ratingBar);
        cu_modelo = findViewById(R.id.cu_modelo);
        panelaudio = findViewById(R.id.ere);
        chronometer = findViewById(R.id.tiempito_cro);
        // "%s" shows plain elapsed time. The base starts at the current clock so the display
        // starts at zero.
        chronometer.setFormat("%s");
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                long time = SystemClock.elapsedRealtime() - cArg.getBase();
                // Caps each count at 30 seconds. For a 45-second press, the base is reset at 30 s
                // with a "Voz enviado" toast, and the display reads 15 s at release. Only the
                // display and the toast are affected; the recorder keeps running.
                if (time >= 30000) {
                    cArg.setBase(SystemClock.elapsedRealtime());
                    Toast.makeText(ChoferHome.this, "Voz enviado",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cu_txtStars = findViewById(R.id.cu_txtStars);
        cu_saldo = findViewById(R.id.cu_saldo);
        cu_viaje = findViewById(R.id.cu_viajes);

        cu_ganancia = findViewById(R.id.cu_ganancia);
        cu_ganancia_cupon = findViewById(R.id.cu_ganancia_cupon);

        estadin = findViewById(R.id.estadin);
        textobotonactualizar = findViewById(R.id.texto_botonactualizar);
        textobotonsos = findViewById(R.id.texto_botonpanico);
        panico = findViewById(R.id.btnpanico);
        btnaudio = findViewById(R.id.btnaudio);
        // Press-and-hold recording: ACTION_DOWN starts the recorder and chronometer, and ACTION_UP
        // stops both and uploads the clip. Other actions (move, cancel) do nothing here.
        btnaudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recording starts before the switch below, so every ACTION_DOWN opens a new
                // recorder and MediaStore entry, whether or not presionado is already set.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnaudio.setImageDrawable(null);
                        btnaudio.setImageResource(R.drawable.ic_micro2);
                        startTime = System.currentTimeMillis();
                        if (!presionado) {
                            presionado = true;
                            // pauseOffset is always 0 here, so the chronometer counts from the
                            // moment of the press.
                            chronometer.setBase(SystemClock.elapsedRealtime() - pauseOffset);
                            chronometer.start();
                        }
                        break;
                    case MotionEvent.ACTION_UP: {
                        // Stopping also triggers the upload, so every release after a started
                        // recorder sends whatever audiouri currently points at.
                        stopRecording();
                        presionado = false;
                        chronometer.stop();
                        Log.d("CONTADOR","Detiene contador");
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        pauseOffset = 0;
                        btnaudio.setImageDrawable(null);
                        btnaudio.setImageResource(R.drawable.ic_micro);

                        break;
                    }
                }
                // Returning true consumes the gesture; without it the view would not receive the
                // ACTION_UP that stops and uploads the clip.
                return true;

            }
        });


        btnservicios = findViewById(R.id.btnservicios);
        btnservicios.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                            }
                                        }
        );

        btnactualizar = findViewById(R.id.btnactualizar);
        // Reloads the screen by finishing it and restarting the same intent, with transitions
        // turned off so it does not animate.
        btnactualizar.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                            }
                        }
        );

        // Panic press: shows the "activated" button, vibrates for 2 s, and writes an alert with
        // this driver's data and last position. It then starts a call to the saved SOS number, or
        // shows a toast when none is saved.
        panico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panico.setVisibility(v.INVISIBLE);
                panicoactivado.setVisibility(v.VISIBLE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(2000);
                }
                try {
                    // Each press pushes a new child under "Emergencia/<uid>". Its "status" is the
                    // string "true", which the cancel button below searches for.
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("Emergencia").child(uid_conductor).push();
                    mDatabase.child("fecha").setValue(MobUtils.obtenerFechaActual(zonahoraria));
                    mDatabase.child("Tipo").setValue("Conductor");
                    mDatabase.child("nombre").setValue(nombre_conductor);
                    mDatabase.child("telefono").setValue(telefono_conductor);
                    // These are the coordinates of the driver's own node as setMarker last
                    // handled it, not a fresh GPS fix.
                    mDatabase.child("location").child("latitud").setValue(latitud_conductor);
                    mDatabase.child("location").child("longitud").setValue(longitud_conductor);
                    mDatabase.child("status").setValue("true");
                    Toast.makeText(getApplicationContext(), "Mensaje Enviado a la central correctamente!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Fallo el envio!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // From Marshmallow on, the call waits for the CALL_PHONE result in
                // onRequestPermissionsResult (PHONE_CALL_CODE); earlier versions call straight
                // away if the permission is held.
                if (numero_sos != null && !numero_sos.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PHONE_CALL_CODE);
                    } else {
                        OlderVersion(numero_sos);
                    }

                } else {
                    Toast.makeText(ChoferHome.this, "Se requiere guardar numero telefonico de algun familiar", Toast.LENGTH_SHORT).show();
                }
            }
            // Builds a "tel:" ACTION_CALL intent and starts it only if CALL_PHONE is granted;
            // otherwise it shows a toast.
            private void OlderVersion(String numero_sos) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                String s = "tel:" + numero_sos;
                callIntent.setData(Uri.parse(s));
                if (CheckPermission(Manifest.permission.CALL_PHONE))
                    startActivity(callIntent);
                else
                    Toast.makeText(ChoferHome.this, "no tienes acceso", Toast.LENGTH_LONG).show();
            }
        });
        // Assigned after the panic listener is set, but before any click can run it, so the
        // listener finds the view set.
        panicoactivado = findViewById(R.id.btnpanicoactivado);
        panicoactivado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panico.setVisibility(v.VISIBLE);
                panicoactivado.setVisibility(v.GONE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(1000);
                }
                emergenciaRef = FirebaseDatabase.getInstance().getReference("Emergencia").child(uid_conductor);
                // Finds every alert of this driver whose status is the string "true" and sets each
                // to "false", so one tap cancels all open alerts.
                emergenciaRef.orderByChild("status").equalTo("true").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot alerta: dataSnapshot.getChildren()) {
                            String key = alerta.getKey();
                            FirebaseDatabase.getInstance().getReference("Emergencia").child(uid_conductor).child(key).child("status").setValue("false");
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
        ve = findViewById(R.id.version);
        // The installed versionName is compared below with the version stored in preferences.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version_actual = pinfo.versionName;
            ve.setText(version_actual);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the stored version differs from the installed one, the non-cancelable update dialog
        // is shown. If the package lookup failed, version_actual is null, equals returns false,
        // and the dialog is shown too.
        if (!version_conductor.equals(version_actual)) {
            actualizar_aplicacion();
        }
        // Availability switch. Turning it on removes the "NoDisponible" node, shows the working
        // controls, starts location service and writes "Disponible". Turning it off does the
        // reverse, writes "No Disponible", records the last position under "NoDisponible" and
        // takes the database offline after 1.5 s.
        estado_servicio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    // Clears the offline record that nodonodisponible writes when the driver goes
                    // off duty.
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Trabajando").child("NoDisponible").child(uid_conductor);
                    reference.removeValue();
                    panelaudio.setVisibility(View.VISIBLE);
                    btnaudio.setVisibility(View.VISIBLE);
                    chronometer.setVisibility(View.VISIBLE);
                    panico.setVisibility(View.VISIBLE);
                    textobotonactualizar.setVisibility(View.VISIBLE);
                    textobotonsos.setVisibility(View.VISIBLE);
                    btnactualizar.setVisibility(View.VISIBLE);
                    // Creates a new receiver object each time the switch turns on; the off branch
                    // calls cerrar on the most recent one.
                    iniciarService();
                    TipoUberApplication.isAppOpen = true;
                    Common.isReady = true;
                    mediaPlayer.setVolume(100,100);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    situacion = "Disponible";
                    Common.estado_conductor = situacion;
                    Common.cambio_estado(uid_conductor, situacion);
                    estadin.setText("Disponible");
                    // Reconnects the database, which the off branch takes offline with goOffline.
                    FirebaseDatabase.getInstance().goOnline();
                } else {
                    // Relies on iniciarService having assigned locationReceiver earlier, when the
                    // switch turned on.
                    locationReceiver.cerrar();
                    btnaudio.setVisibility(View.GONE);
                    chronometer.setVisibility(View.GONE);
                    panelaudio.setVisibility(View.GONE);
                    panico.setVisibility(View.GONE);
                    textobotonsos.setVisibility(View.GONE);
                    btnactualizar.setVisibility(View.GONE);
                    textobotonactualizar.setVisibility(View.GONE);
                    mediaPlayer2.setVolume(100,100);
                    mediaPlayer2.setLooping(false);
                    mediaPlayer2.start();
                    situacion = "No Disponible";
                    Common.estado_conductor = situacion;
                    Common.cambio_estado(uid_conductor, situacion);
                    estadin.setText("No Disponible");
                    // The dialog covers the 1.5 s before goOffline. nodonodisponible below runs at
                    // once, so its writes are issued while the database is still online.
                    final ProgressDialog progress = new ProgressDialog(ChoferHome.this);
                    progress.setTitle("Cerrando Sesión");
                    progress.setMessage("Desconectandose del servidor My taxi..");
                    progress.show();
                    Runnable progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            FirebaseDatabase.getInstance().goOffline();
                            progress.cancel();
                        }
                    };
                    Handler pdCanceller = new Handler();
                    pdCanceller.postDelayed(progressRunnable, 1500);
                    nodonodisponible(situacion);
                    if (mMap!=null) {
                        // Removes every marker drawn on the map and its mMarkers entry, so the
                        // next update of each node adds its marker again.
                        mMap.clear();
                        mMarkers.clear();
                    }
                }
            }});
        // Sums the "precio" of each "Historial/<uid>" child. For example, "12,50" and "7.5" become
        // 12.50 + 7.5 = 20.0, which "#.##" formats as "20". The total goes into both earnings
        // labels with the currency prefix.
        gananciaDetailRef.child(uid_conductor).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                double suma = 0;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Historial c = postSnapshot.getValue(Historial.class);
                    // Prices may use a comma as the decimal mark; it becomes a dot so
                    // Double.parseDouble accepts it.
                    String sadd = c.getPrecio().replace(",", ".");
                    double resultado = Double.parseDouble(sadd);
                    suma = suma + resultado;
                }
                // "#.##" keeps at most two decimals, so 20.456 becomes "20.46". On a locale with a
                // decimal comma the output is "20,46", which the next line turns back into
                // "20.46".
                DecimalFormat formatter = new DecimalFormat("#.##");
                String sumadisplay = formatter.format(suma);
                sumadisplay = sumadisplay.replace(",", ".");
                cu_ganancia.setText(String.format(moneda + " " + sumadisplay));
                txtsaldo.setText("Ganancia: " + moneda + " " + sumadisplay);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        polyLineList = new ArrayList<>();
        // Asks the user to turn on GPS when the GPS provider is disabled.
        statusCheck();
        mService = Common.getGoogleAPI();
        // Stores this device's messaging token under the driver's record and under "Tokens".
        updateFirebaseToken();
        isdisponible = true;
        TipoUberApplication.setCurrentActivity(this);

    }
    /**
     * Opens a new MediaStore audio entry named "<epoch seconds>-driver.mp3" under Music/Recordings
     * and records the microphone into it as AAC in an MPEG-4 container. Without both permissions
     * it only requests them, and the coming ACTION_UP still runs stopRecording.
     */
    private void startRecording() {
        if(CheckPermissions()) {

            long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // Four columns are given: display name, title, date added in seconds, and MIME type,
            // plus the relative path under shared storage.
            ContentValues contentValues = new ContentValues(4);
            contentValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, timestamp+"-driver.mp3");
            contentValues.put(MediaStore.Audio.AudioColumns.TITLE, fileName);
            contentValues.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            contentValues.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mp3");
            contentValues.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, "Music/Recordings/");

//Use the ContentResolver to get a Uri object pointing to the storage location you just created
            audiouri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            Log.d("audiouri: ",audiouri.toString());

            try {
                // "w" opens the entry for writing; on failure file stays null and the stack
                // trace is logged.
                file = getContentResolver().openFileDescriptor(audiouri, "w");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The recorder is configured only with an open descriptor; the order source, format,
            // encoder, output, then prepare must hold before start.
            if(file != null){
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(file.getFileDescriptor());
                mRecorder.setAudioChannels(1);
                try {
                    // A failed prepare is logged and the recorder is released, so nothing starts
                    // and the coming ACTION_UP finds no recorder.
                    mRecorder.prepare();
                    mRecorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    mRecorder.release();
                    mRecorder = null;
                }
                // prepare hands the recorder its own copy of the descriptor, so this one is closed.
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = null;
            }

        } else {
            RequestPermissions();
        }

        Log.d("audio: ","start");

    }
    /**
     * Recording needs both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO; it returns false if either is
     * missing.
     */
    public boolean CheckPermissions() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),
                RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * The order RECORD_AUDIO, WRITE_EXTERNAL_STORAGE sets grantResults[0] and grantResults[1] in
     * onRequestPermissionsResult.
     */
    private void RequestPermissions() {
        ActivityCompat.requestPermissions(ChoferHome.this, new
                String[]{RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, REQUEST_AUDIO_PERMISSION_CODE);
    }
    /**
     * With no recorder (no permissions yet, or a failed prepare) there is nothing to stop or
     * upload. MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
     * example on a very short press. In that case the recorder is swapped for a fresh one, and
     * finally releases whichever instance is held. The upload runs in every other case.
     */
    private void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        mRecorder.setPreviewDisplay(null);
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            mRecorder = null;
            mRecorder = new MediaRecorder();
        } finally {
            if (null != mRecorder) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        uploadAudio();
    }
    /**
     * Returns true only when the named permission is granted to this process or its caller.
     */
    private boolean CheckPermission(String permission){
        int res = checkCallingOrSelfPermission(permission);
        return(res== PackageManager.PERMISSION_GRANTED);

    }
    /**
     * Chains four asynchronous steps: upload the clip to Storage as "Audio/Audio-<millis>.mp3",
     * fetch its download URL, and push it as "Voz" under "Audios/<uid>". On success it then reads
     * all available drivers and sends the URL to each one except this driver. The progress dialog
     * closes when the database write completes; a failed step closes it with an error toast.
     */
    private void uploadAudio() {
        mProgress.setMessage("Enviando voz..");
        mProgress.show();
        String current = "Audio-" + System.currentTimeMillis() + ".mp3";

        StorageReference filepath = mStorage.child("Audio").child(current);
        OnFailureListener fallo = e -> {
            mProgress.dismiss();
            Toast.makeText(ChoferHome.this, "Error en la subida de voz!", Toast.LENGTH_SHORT).show();
        };

        filepath.putFile(audiouri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUri) {

                        Map<String, Object> newPost = new HashMap<>();
                        newPost.put("Voz", downloadUri.toString());
                        String ubi_voz = downloadUri.toString();

                        DatabaseReference audiosRef = FirebaseDatabase.getInstance().getReference()
                                .child("Audios")
                                .child(uid_conductor)
                                .push();
                        audiosRef.updateChildren(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    mProgress.dismiss();
                                    mDatabase = FirebaseDatabase.getInstance().getReference();
                                    mDatabase.child("Trabajando").child("Disponible").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                                                Disponibilidad status = postSnapshot.getValue(Disponibilidad.class);
                                                String toke = status.getToken();
                                                String uid_pas = postSnapshot.getKey();
                                                // Skips this driver's own node and any node without
                                                // a token, so the sender never receives its own
                                                // clip.
                                                if(!uid_pas.equals(uid_conductor)){
                                                    if(toke!=null){
                                                        enviavozatodos(ubi_voz,uid_pas);
                                                    }

                                                }

                                            }
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            System.out.println("The read failed: " + databaseError.getCode());

                                        }
                                    });
                                } else {
                                    mProgress.dismiss();
                                    Toast.makeText(ChoferHome.this, "Error en la subida de voz!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).addOnFailureListener(fallo);
            }
        }).addOnFailureListener(fallo);
    }
    /**
     * Looks up one available driver by node key ("padre"), reads its token into a Token, and sends
     * an FCM data message. The message has "body" set to the clip URL and "solicitud" set to
     * "voz". Each send shows its own toast.
     */
    private void enviavozatodos(String ubi, String padre) {

        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible");
        tokens.orderByKey().equalTo(padre).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {
                    Token token = postSnapShot.getValue(Token.class);

                    Map<String, String> datasend = new HashMap<>();
                    datasend.put("body", ubi);
                    datasend.put("solicitud", "voz");
                    DataMessage dataMessage = new DataMessage(token.getToken(), datasend);

                    mFCMService.sendMessage(dataMessage)
                            .enqueue(new Callback<FCMResponse>() {
                                @Override
                                public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                                    // The FCM response reports success as 1 when the message was
                                    // accepted for the single target token.
                                    if (response.body().success == 1) {
                                        Log.e("enviado a:", padre);
                                        Toast.makeText(context, "mensaje de voz enviada", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "hay un error !", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                @Override
                                public void onFailure(Call<FCMResponse> call, Throwable t) {
                                    Log.e("ERROR", t.getMessage());
                                }
                            });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Reads "Chofer/<uid>" once. When the server's "timeModificacion" differs from the cached
     * modificacion_guardada, it takes the profile from the snapshot and rewrites the cache;
     * otherwise it reads the cache. It then fills the labels, opens SuspendidoChofer for a
     * suspended driver, and turns the switch on for "Disponible" or "Ocupado".
     */
    @Override
    public void onStart() {
        super.onStart();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Chofer").child(uid_conductor)
             .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        // "cupon" and "timeModificacion" are read as primitives, so both children
                        // must exist in the record.
                        double cupon = dataSnapshot.child("cupon").getValue(double.class);
                        estado = dataSnapshot.child("estado").getValue().toString();
                        String calificacion = dataSnapshot.child("rates").getValue().toString();
                        int modificacion_servidor = dataSnapshot.child("timeModificacion").getValue(int.class);
                        // Example: the cache holds modificacion_guardada = 3 and the server holds 5,
                        // so the profile comes from the snapshot and modificacion_guardada becomes 5.
                        // Starting again with 5 on both sides reads the cached values instead.
                        if(modificacion_guardada != modificacion_servidor){
                            nombre_conductor = dataSnapshot.child("name").getValue().toString();
                            vehiculo_conductor = dataSnapshot.child("tipo").getValue().toString();
                            if(!vehiculo_conductor.equals("Premium")) {
                                vehiculo_conductor.substring(0, 1).toUpperCase();
                            }
                            foto_conductor = dataSnapshot.child("avatarperfil").getValue().toString();
                            color_conductor = dataSnapshot.child("color").getValue().toString();
                            año_conductor = dataSnapshot.child("año").getValue().toString();
                            marca_conductor = dataSnapshot.child("marca").getValue().toString();
                            comision_conductor = dataSnapshot.child("recarga").getValue().toString();
                            modelo_conductor = dataSnapshot.child("modelo").getValue().toString();
                            placa_conductor = dataSnapshot.child("placa").getValue().toString();
                            telefono_conductor = dataSnapshot.child("phone").getValue().toString();
                            concesionario_conductor = dataSnapshot.child("concesionaria").getValue().toString();
                            certificado = dataSnapshot.child("certificado").getValue().toString();
                            despacho = dataSnapshot.child("despacho").getValue().toString();
                            viaje_conductor = String.valueOf(dataSnapshot.child("viaje").getValue(int.class));
                            // Saving the new revision with the profile means the next start with
                            // the same server value skips the network copy.
                            modificacion_guardada = dataSnapshot.child("timeModificacion").getValue(int.class);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(getString(R.string.comision_conductor), comision_conductor);
                            editor.putString(getString(R.string.nombre_conductor), nombre_conductor);
                            editor.putString(getString(R.string.concesionario_conductor), concesionario_conductor);
                            editor.putString(getString(R.string.vehiculo_conductor), vehiculo_conductor);
                            editor.putString(getString(R.string.fotografia_conductor), foto_conductor);
                            editor.putString(getString(R.string.color_conductor), color_conductor);
                            editor.putString(getString(R.string.año_conductor), año_conductor);
                            editor.putString(getString(R.string.marca_conductor), marca_conductor);
                            editor.putString(getString(R.string.modelo_conductor), modelo_conductor);
                            editor.putString(getString(R.string.placa_conductor), placa_conductor);
                            editor.putString(getString(R.string.telefono_conductor), telefono_conductor);
                            editor.putString(getString(R.string.certificado), certificado);
                            editor.putString(getString(R.string.despacho), despacho);
                            editor.putString(getString(R.string.viaje_conductor), viaje_conductor);
                            editor.putString(getString(R.string.calificacion_conductor), calificacion);
                            editor.putInt(getString(R.string.fm),modificacion_guardada);
                            // commit writes synchronously, so the cache is complete before the
                            // labels below are filled.
                            editor.commit();
                            Log.d("entro","para actualizar");
                        }else{
                            // Cache branch: the values are whatever the last refresh stored, and a
                            // key that was never stored reads as "".
                            concesionario_conductor = pref.getString(getString(R.string.concesionario_conductor), "");
                            vehiculo_conductor = pref.getString(getString(R.string.vehiculo_conductor), "");
                            modelo_conductor = pref.getString(getString(R.string.modelo_conductor), "");
                            color_conductor = pref.getString(getString(R.string.color_conductor), "");
                            marca_conductor = pref.getString(getString(R.string.marca_conductor), "");
                            telefono_conductor = pref.getString(getString(R.string.telefono_conductor), "");
                            placa_conductor = pref.getString(getString(R.string.placa_conductor), "");
                            nombre_conductor = pref.getString(getString(R.string.nombre_conductor), "");
                            comision_conductor = pref.getString(getString(R.string.comision_conductor), "");
                            año_conductor = pref.getString(getString(R.string.año_conductor), "");
                            foto_conductor = pref.getString(getString(R.string.fotografia_conductor), "");
                            calificacion_conductor = pref.getString(getString(R.string.calificacion_conductor), "");
                            viaje_conductor = pref.getString(getString(R.string.viaje_conductor), "");
                            certificado = pref.getString(getString(R.string.certificado), "");
                            despacho = pref.getString(getString(R.string.despacho), "");
                        }
                        txtName.setText(nombre_conductor);
                        cu_nombre.setText(nombre_conductor);
                        cu_modelo.setText(marca_conductor +" "+ modelo_conductor +"-"+ año_conductor);
                        cu_placa.setText(placa_conductor);
                        cu_viaje.setText(viaje_conductor);
                        cu_ganancia_cupon.setText(moneda + " " +cupon );
                        txtviaje.setText("Viajes: "+ viaje_conductor);
                        txtStars.setText(calificacion);
                        cu_txtStars.setText(calificacion);
                        // The label shows the rating as stored, while the rating bars need a dot
                        // decimal: "4,5" becomes 4.5.
                        calificacion = calificacion.replace(",", ".");
                        ratingBar.setRating(Float.parseFloat(calificacion));
                        cu_ratingBar.setRating(Float.parseFloat(calificacion));
                        cu_saldo.setText(moneda + " " + comision_conductor);
                        if(foto_conductor!=null && !TextUtils.isEmpty(foto_conductor)) {
                            Picasso.get().load(foto_conductor).into(imageAvatar);
                            Picasso.get().load(foto_conductor).into(cu_imagen);
                        }
                        // A suspended driver is marked "Suspendido", any running receiver is
                        // closed, and the screen is replaced by SuspendidoChofer, which receives
                        // the name.
                        if(estado.equals("Suspendido")){
                            if(locationReceiver!=null){
                                locationReceiver.cerrar();
                            }
                            situacion = "Suspendido";
                            Common.estado_conductor = situacion;
                            Common.cambio_estado(uid_conductor, situacion);
                            Intent suspendidoIntent = new Intent(ChoferHome.this, SuspendidoChofer.class);
                            suspendidoIntent.putExtra("nombre",nombre_conductor);
                            startActivity(suspendidoIntent);
                            finish();
                        }
                        // setChecked fires the switch listener only when the state actually
                        // changes, so an off switch here runs the whole "Disponible" branch.
                        if(estado.equals("Disponible") || estado.equals("Ocupado")){
                            estado_servicio.setChecked(true);
                            estado_servicio.setSelected(true);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });
    }

    /**
     * Needs permission to draw over other apps from Marshmallow on; without it the settings screen
     * opens, and onActivityResult starts the service on RESULT_OK.
     */
    public void createFloatingWidget() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!Settings.canDrawOverlays(this)) {
                //If the draw over permission is not available open the settings screen
                //to grant the permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE);
            } else {
                startFloatingWidgetService();
            }
        } else {
            startFloatingWidgetService();
        }

    }
    /**
     * The service intent is built once and reused for later starts.
     */
    private void startFloatingWidgetService() {
        if (serviceIntent == null) {
            serviceIntent = new Intent(ChoferHome.this, FloatingWidgetService.class);
        }
        startService(serviceIntent);
    }
    /**
     * Shows the update dialog with setCancelable(false), so the only way out is its button, which
     * opens this package's store listing and dismisses the dialog.
     */
    private void actualizar_aplicacion() {
        View vgg = getLayoutInflater().inflate(R.layout.view_app_update, null);
        tvUpdateNow = vgg.findViewById(R.id.tvUpdateNow);
        tvUpdateNow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent viewIntent =
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()));
                        startActivity(viewIntent);
                        ddqdd.dismiss();
                    }
                }
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(ChoferHome.this);
        builder.setView(vgg);
        ddqdd = builder.create();
        ddqdd.show();
        ddqdd.setCancelable(false);
    }
    /**
     * A new instance replaces locationReceiver each time; nothing here closes the previous one.
     */
    private void iniciarService(){
        locationReceiver = new cBroadcastReciverLocation();
        locationReceiver.setContext(getApplicationContext());
        locationReceiver.iniciar();
    }
    /**
     * When the screen leaves the foreground while ready and the switch is on, the floating widget
     * starts and isAppOpen becomes false; onResume sets it back to true.
     */
    @Override
    public void onStop() {
        super.onStop();
        TipoUberApplication.setCurrentActivity(null);
        try {
            if(Common.isReady && estado_servicio.isChecked()){
                createFloatingWidget();
                TipoUberApplication.isAppOpen = false;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Writes the offline record under "Trabajando/NoDisponible/<uid>": the name shown on screen,
     * "l", "g", the status, the last coordinates and the vehicle type. All values come from fields
     * that setMarker and onStart filled.
     */
    private void nodonodisponible(String situacionActual) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Trabajando").child("NoDisponible").child(uid_conductor);
        reference.child("conductor").setValue(cu_nombre.getText().toString());
        reference.child("l").setValue(l_conductor);
        reference.child("g").setValue(g_conductor);
        reference.child("estado").setValue(situacionActual);
        reference.child("latitud_old").setValue(latitud_conductor);
        reference.child("longitud_old").setValue(longitud_conductor);
        reference.child("tipo").setValue(vehiculo_conductor);
    }
    /**
     * Handles one "Disponible" node: reads "l" as [lat, lng], "g", the old position, the name and
     * the type. It builds a two-point path from old to new, keeps the position of this driver's own
     * node and centers the camera on it, then adds or animates that node's marker. Any missing or
     * mistyped field ends handling of that snapshot with no message.
     */
    private void setMarker(final DataSnapshot dataSnapshot,Marker marker){
        try{
            // When a location update is received, put or update
            // its value in mMarkers, which contains all the markers
            // for locations received, so that we can build the
            // boundaries required to show them all on the map at once
            final String key = dataSnapshot.getKey();
            final HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
            // Only the first two entries of "l" are used, as latitude then longitude.
            final List<Number> l = (List<Number>) value.get("l");
            final Number firstNum = l.get(0);
            final Number secondNum = l.get(1);

            final String g = value.get("g").toString();
            final double latitud_old = Double.parseDouble(value.get("latitud_old").toString());
            final double longitud_old = Double.parseDouble(value.get("longitud_old").toString());
            final String nombre = value.get("conductor").toString();
            final String tipo = value.get("tipo").toString();
            // A fresh two-point path per snapshot: index 0 is the stored old position and index 1
            // the new one. The animations index into it through mIndexCurrentPoint.
            mPathPolygonPoints = new ArrayList<>();
            LatLng start = new LatLng(latitud_old, longitud_old);
            LatLng end = new LatLng(firstNum.doubleValue(), secondNum.doubleValue());
            mPathPolygonPoints.add(start);
            mPathPolygonPoints.add(end);
            if(key.equals(uid_conductor)){
                // Only the driver's own node sets the shared fields that the panic and
                // nodonodisponible send.
                l_conductor = l;
                g_conductor = g;
                latitud_conductor = end.latitude;
                longitud_conductor = end.longitude;
                llat = latitud_conductor;
                llng = longitud_conductor;
                // Zoom 16 matches the maximum zoom set in setupMap.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud_conductor, longitud_conductor), 16));
            }
            if(!mMarkers.containsKey(key)) {
                // New key: the marker is added at the end position with its anchor at the icon
                // center, then animated from the old position.
                marker = mMap.addMarker(new MarkerOptions().title(nombre)
                        .position(end)
                        .icon(BitmapDescriptorFactory.fromResource((R.drawable.particular)))
                        .anchor(0.5f, 0.5f));
                animateCarMove(tipo, marker, mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);
                mMarkers.put(key, marker);
            }else{
                animateCarMove(tipo,mMarkers.get(key), mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);
            }
            // Collects every marker position into a bounds builder.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker _m : mMarkers.values()) {
                builder.include(_m.getPosition());
            }
            builder.build();
        }catch (Exception e){

        }

    }
    /**
     * Fetches the current messaging token, writes it as "token" under "Chofer/<uid>" and saves it
     * in preferences when that write succeeds. It also stores it as a Token under "Tokens/<uid>"
     * and in Common.TOKEN_FB.
     */
    private void updateFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        final String token = task.getResult();
                        Common.TOKEN_FB = task.getResult();

                        Map<String, Object> mapToken = new HashMap<>();
                        // An empty token leaves the map empty, so updateChildren writes no fields.
                        if (!TextUtils.isEmpty(token)) {
                            mapToken.put("token",token);
                        }
                        FirebaseDatabase.getInstance().getReference("Chofer")
                                .child(uid_conductor)
                                .updateChildren(mapToken)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString(getString(R.string.tokenmio), token);
                                            editor.commit();
                                        } else {
                                            Toast.makeText(ChoferHome.this, "Estado: Error", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                        //save token
                        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
                        Token data = new Token(token);
                        tokens.child(uid_conductor).setValue(data);

                    }
                });
    }
    /**
     * Request code 1 (location): a grant sets up the map and builds the location client if none
     * exists; a denial asks again. PHONE_CALL_CODE places the SOS call once granted. The audio
     * code only reports the outcome with a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setUpMapIfNeeded();
                        MapsInitializer.initialize(this);
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if(mGoogleApiClient == null){
                                buildGoogleApiClient();
                            }
                            setUpMapIfNeeded();
                            MapsInitializer.initialize(this);
                        }
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                break;
            case PHONE_CALL_CODE:
                // Reads the first entry directly, relying on the single-permission request made by
                // the panic button.
                String permission = permissions[0];
                int result = grantResults[0];
                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        String s = "tel:" + numero_sos;
                        callIntent.setData(Uri.parse(s));
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(ChoferHome.this, "no tienes acceso", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_AUDIO_PERMISSION_CODE:
                if (grantResults.length> 0) {
                    // Index 0 is RECORD_AUDIO and index 1 is WRITE_EXTERNAL_STORAGE, as ordered in
                    // RequestPermissions.
                    boolean permissionToRecord = grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED;
                    boolean permissionToStore = grantResults[1] ==
                            PackageManager.PERMISSION_GRANTED;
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
    /**
     * Closes the drawer on every back press. Leaving happens only when twice is already true: it
     * goes to the home screen and ends the process. Otherwise the press sets twice and asks for a
     * second press, and posts a task that sets twice back to false after 3 seconds.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.isDrawerOpen(GravityCompat.START);
        drawer.closeDrawer(GravityCompat.START);
        Log.d(TAG, "click");
        if (twice == true) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            System.exit(0);
        }
        twice = true;
        Log.d(TAG, "twice: " + twice);
        Toast.makeText(this, "Presione de nuevo para salir", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                twice = false;
                Log.d(TAG, "twice: " + twice);
            }
        }, 3000);
    }
    /**
     * Maps each drawer item to a screen or dialog, then always closes the drawer and reports the
     * item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_sign_out) {
            signOut();
        } else if (id == R.id.nav_historial) {
            Intent intent = new Intent(ChoferHome.this, PostsListActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_way_bill) {
            Intent intent = new Intent(ChoferHome.this, EditProfile.class);
            startActivity(intent);
        } else if (id == R.id.nav_recarga) {
            Intent intent = new Intent(ChoferHome.this, Help.class);
            startActivity(intent);
        } else if (id == R.id.nav_recargasa) {
            recargasa();
        } else if (id == R.id.nav_notificaciones) {
            Intent intent = new Intent(ChoferHome.this, Notificaciones.class);
            startActivity(intent);
        } else if (id == R.id.nav_sos) {
            emergency();
        } else if (id == R.id.nav_tarifas_fijas) {
            Tarifasfijas();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Shows the fare dialog for this driver's vehicle type. It queries "Servicios" for the row
     * whose "Nombre" equals vehiculo_conductor and shows its base, minimum, distance and time
     * prices with the currency. If onStart has not yet set the type, the query uses null.
     */
    private void Tarifasfijas(){
        View vw = getLayoutInflater().inflate(R.layout.activity_tarifario, null);
        txtbase = vw.findViewById(R.id.txtbase);
        txtdistancia = vw.findViewById(R.id.txtdistancia);
        txttiempo = (TextView)vw.findViewById(R.id.txttiempo);
        txtminimo = (TextView)vw.findViewById(R.id.txtminimo);
        txtacep = vw.findViewById(R.id.btnacep);
        serviciosRef = FirebaseDatabase.getInstance().getReference("Servicios");
        serviciosRef.orderByChild("Nombre")
                .equalTo(vehiculo_conductor)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                            // All four price children are read as primitives, so each one must
                            // exist in the row.
                            double Precio_base = postSnapshot.child("Precio_base").getValue(double.class);
                            double Precio_minimo = postSnapshot.child("Precio_minimo").getValue(double.class);
                            double Precio_distancia = postSnapshot.child("Precio_distancia").getValue(double.class);
                            double Precio_tiempo = postSnapshot.child("Precio_tiempo").getValue(double.class);
                            muestra_base = moneda + " " + Precio_base;
                            muestra_minimo = moneda + " "+ Precio_minimo;
                            muestra_distancia = moneda + " " + Precio_distancia;
                            muestra_tiempo = moneda + " " + Precio_tiempo;
                            txtbase.setText(muestra_base);
                            txtdistancia.setText(muestra_distancia);
                            txttiempo.setText( muestra_tiempo);
                            txtminimo.setText(muestra_minimo);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        txtacep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTarifas.dismiss();

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(ChoferHome.this);
        builder.setView(vw);
        dialogTarifas = builder.create();
        dialogTarifas.show();
    }
    /**
     * Top-up dialog: the positive button opens Pagos, and the negative button only closes the
     * dialog.
     */
    private void recargasa() {
        AlertDialog.Builder aler = new AlertDialog.Builder(ChoferHome.this);
        aler.setIcon(R.drawable.logoe);
        aler.setTitle("Recarga de saldo");
        aler.setMessage("Recarga saldo para poder seguir atendiendo servicios, puedes recargar con tarjeta Visa o Mastercard credito o debito de manera online, o tambien desde cualquier agente Bcp, Interbank, Continental, Kasnet, Wester Unión." +
                "\nHaz clic en el botón  recargar y genera tu código de pago");
        aler.setPositiveButton("RECARGAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(ChoferHome.this, Pagos.class));
            }
        });

        aler.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * REQUEST_LOCATIONN shows a toast only when the GPS dialog was cancelled. The overlay code
     * starts the widget service on RESULT_OK. Other codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOCATIONN:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED: {
                        Toast.makeText(context, "Permiso Cancelado", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE:{
                if (resultCode == RESULT_OK) {
                    //After user grant the permission start the service.
                    startFloatingWidgetService();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    /**
     * Asks for confirmation. Sign-out proceeds only with the switch off; otherwise a toast asks
     * the driver to go offline first.
     */
    private void signOut() {
        android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(ChoferHome.this);
        } else {
            builder = new android.app.AlertDialog.Builder(ChoferHome.this);
        }
        builder.setMessage("Desea cerrar sesión")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(estado_servicio.isChecked()){
                            Toast.makeText(ChoferHome.this, getString(R.string.colocarsefueradelinea), Toast.LENGTH_SHORT).show();
                        } else {
                            FirebaseAuth.getInstance().signOut();
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Stores the map first, because setMarker and setupMap use mMap. It then subscribes to driver
     * updates, configures the map, and builds the location client when the fine location
     * permission is already held.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap= googleMap;
        subscribeToUpdates();
        setupMap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
            else {
                checkLocationPermission();
            }
        }
        else
            buildGoogleApiClient();
    }
    /**
     * If the system says a rationale is due, the explanation dialog comes first and its OK button
     * requests fine location; otherwise the request goes out directly. Both use request code 1.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(context)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ChoferHome.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            }
                        })
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }
    /**
     * Listens to every child of "Trabajando/Disponible": additions and changes go to setMarker, a
     * removal takes that driver's marker off the map, and moves do nothing here. The listener
     * lasts as long as this activity, since no code removes it.
     */
    private void subscribeToUpdates() {
        FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible").addChildEventListener(
                new ChildEventListener() {

                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                        setMarker(dataSnapshot, carMarker);

                    }
                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                        setMarker(dataSnapshot, carMarker);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        Marker removed = mMarkers.remove(dataSnapshot.getKey());
                        if (removed != null) {
                            removed.remove();
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "Failed to read value.", databaseError.toException());

                    }
                }
        );
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        TipoUberApplication.setCurrentActivity(null);
        if (onlineListener != null) {
            onlineRef.removeEventListener(onlineListener);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Returns to the foreground state: sets the current activity and flags, and stores "posicion"
     * = 1. It restarts the location service if the switch is on, and replaces the connection
     * listener that re-registers the rule removing this driver's "Disponible" node when the
     * connection drops.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TipoUberApplication.setCurrentActivity(this);
        TipoUberApplication.isAppOpen = true;
        Common.isReady = true;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(getString(R.string.posicion), 1);
        editor.commit();
        if(estado_servicio.isChecked()){
            iniciarService();
        }
        if (onlineListener != null) {
            onlineRef.removeEventListener(onlineListener);
        }
        onlineRef = FirebaseDatabase.getInstance().getReference().child(".info/connected");
        currentUserRef = FirebaseDatabase.getInstance().getReference("Trabajando").child("Disponible").child(uid_conductor);
        onlineListener = onlineRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // onDisconnect is registered on the server. Re-registering on each connection
                // change keeps it in place after a reconnect.
                currentUserRef.onDisconnect().removeValue(); //borrar arbol servicios cuando desconecte
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        TipoUberApplication.setCurrentActivity(null);
    }

    private void  instancia(){
        context = this;
    }
    private void uiXML(){
        estado_servicio = findViewById(R.id.estado_servicio);
    }


    /**
     * Rotates the marker icon to the bearing from begin to end, then moves the marker in 16 ms
     * steps. Example: 2500 ms into a 5000 ms move gives t = 0.5, halfway along in both latitude
     * and longitude. When t reaches 1 it hands over to nextTurnAnimation.
     */
    private void animateCarMove(String tipo,final Marker marker, final LatLng beginLatLng, final LatLng endLatLng, final long duration) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        mMarkerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.particular);
        // getAngle returns radians; times 180/π gives degrees for Matrix.postRotate, so π/2
        // becomes 90.
        float targetRotation = (float) (getAngle(beginLatLng, endLatLng) * 180 / Math.PI);
        Matrix matrix = new Matrix();
        matrix.postRotate(targetRotation);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                mMarkerIcon.getHeight(), matrix, true)));
        handler.post(new Runnable() {

            @Override
            public void run() {
                // calculate phase of animation
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                        / duration));
                // calculate new position based on current phase
                double lat = (endLatLng.latitude - beginLatLng.latitude) * t
                        + beginLatLng.latitude;

                double lngDelta = endLatLng.longitude - beginLatLng.longitude;

                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * t + beginLatLng.longitude;
                marker.setPosition(new LatLng(lat, lng));
                // t is capped at 1 once the elapsed time reaches the duration, so the last frame
                // lands exactly on endLatLng.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    nextTurnAnimation(marker);
                }
            }
        });
    }
    /**
     * Advances the shared index and turns only while there is a next segment. With three points,
     * the index goes from 0 to 1, and 1 < 2 allows a turn from the bearing of points 0→1 to that
     * of 1→2. With two points, size()-1 is 1, so a turn runs only when the incremented index is
     * still below 1.
     */
    private void nextTurnAnimation(Marker myMarker) {
        mIndexCurrentPoint++;
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            LatLng prevLatLng = mPathPolygonPoints.get(mIndexCurrentPoint - 1);
            LatLng currLatLng = mPathPolygonPoints.get(mIndexCurrentPoint);
            LatLng nextLatLng = mPathPolygonPoints.get(mIndexCurrentPoint + 1);

            float beginAngle = (float) (getAngle(prevLatLng, currLatLng) * 180 / Math.PI);
            float endAngle = (float) (getAngle(currLatLng, nextLatLng) * 180 / Math.PI);
            animateCarTurn(myMarker, beginAngle, endAngle, TURN_ANIMATION_DURATION);
        }
    }
    /**
     * Rotates the icon linearly from startAngle to endAngle over the duration, redrawing the
     * bitmap every 16 ms. Example: 0 to 90 over 5000 ms gives 45 degrees at 2500 ms. After the
     * turn, nextMoveAnimation starts the next segment.
     */
    private void animateCarTurn(final Marker marker, final float startAngle, final float endAngle, final long duration) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        final float deltaAngle = endAngle - startAngle;
        Matrix matrix = new Matrix();
        matrix.postRotate(startAngle);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                mMarkerIcon.getHeight(), matrix, true)));

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float rot = t * deltaAngle + startAngle;
                Matrix matrix = new Matrix();
                matrix.postRotate(rot);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(),
                        mMarkerIcon.getHeight(), matrix, true)));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    nextMoveAnimation(marker);
                }
            }
        });
    }
    /**
     * Moves along the segment that starts at the current index, if one remains; the type argument
     * is unused here.
     */
    private void nextMoveAnimation(Marker myMarker) {
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            animateCarMove("",myMarker, mPathPolygonPoints.get(mIndexCurrentPoint), mPathPolygonPoints.get(mIndexCurrentPoint + 1), MOVE_ANIMATION_DURATION);
        }
    }

    /**
     * Initial great-circle bearing in radians: 0 is north and positive is clockwise. Example: from
     * (0, 0) to (0, 1), f1 = f2 = 0 and dl = π/180, which gives atan2(sin dl, 0) = π/2, due east.
     */
    private double getAngle(LatLng beginLatLng, LatLng endLatLng) {
        double f1 = Math.PI * beginLatLng.latitude / 180;
        double f2 = Math.PI * endLatLng.latitude / 180;
        double dl = Math.PI * (endLatLng.longitude - beginLatLng.longitude) / 180;
        return Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl));
    }

    /**
     * Returns the Remote Config value for the key when it is non-empty; otherwise it returns the
     * entry from the given default map, which must be a String or null.
     */
    public String getValue(String value, HashMap<String, Object> firebaseDefaultMap) {
        String remoteValue = mFirebaseRemoteConfig.getString(value);
        if (!TextUtils.isEmpty(remoteValue)) {
            return remoteValue;
        } else  {
            return (String) firebaseDefaultMap.get(value);
        }
    }
    /**
     * Dialog for saving the SOS number, prefilled with the current one. The number is accepted
     * only if it has exactly nine digits: "987654321" is saved to preferences and closes the
     * dialog, while "98765432" or "98765-432" shows an error.
     */
    private void emergency() {
        View vi = getLayoutInflater().inflate(R.layout.numero_emergencia, null);
        btnnumeroemergencia = (TextView) vi.findViewById(R.id.btnnumeroemergencia);
        edtnumero = (EditText) vi.findViewById(R.id.edtnumero);
        if(!numero_sos.equals("")) {
            edtnumero.setText(numero_sos);
        }
        btnnumeroemergencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edtnumero.getText().toString().matches("[0-9]+") && edtnumero.length() == 9) {
                    numero_sos = edtnumero.getText().toString();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getString(R.string.numero_sos), numero_sos);
                    editor.commit();
                    Toast.makeText(ChoferHome.this, "Boton personalizado correctamente", Toast.LENGTH_SHORT).show();
                    dialogEmergencia.dismiss();
                } else {
                    Toast.makeText(ChoferHome.this, "Ingrese N° celular valido de 9 digitos", Toast.LENGTH_SHORT).show();
                }

            }
        });
            AlertDialog.Builder builder = new AlertDialog.Builder(ChoferHome.this);
            builder.setView(vi);
            dialogEmergencia = builder.create();
            dialogEmergencia.show();
    }
    /**
     * Asks the fused provider for one balanced-accuracy fix, only when fine location is granted
     * and the client is connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setNumUpdates(1);
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }
    /**
     * Stores the fix in Common.mLastLocation, moves the camera to it at zoom 16, then removes the
     * update request; the request was already limited to one update.
     */
    @Override
    public void onLocationChanged(Location location) {
        Common.mLastLocation = location;
        if (mMap !=null) {
            if(currentMarker != null) {
                currentMarker.remove();
            }
                Log.e("DriverSide","DriveronLocationChanged: "+location.getLatitude());
                Log.e("DriverSide","DriveronLocationChanged: "+location.getLongitude());
                LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(16).build();
                new MarkerOptions().position(center).anchor(0.5f, 0.75f);

                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                if (mGoogleApiClient != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
        }
    }
    /**
     * Only the GPS provider is checked; network location alone still leads to the enable prompt.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            enableLoc();
        }
    }

    /**
     * Builds its own GoogleApiClient and checks settings for a high-accuracy request every 5 s.
     * setAlwaysShow shows the enable dialog without a "never" option. RESOLUTION_REQUIRED opens
     * the system dialog, whose answer returns under REQUEST_LOCATIONN.
     */
    private void enableLoc() {
        //pedir GPS
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Reconnects whenever the connection is suspended.
                        mGoogleApiClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                }).build();
        mGoogleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(ChoferHome.this, REQUEST_LOCATIONN);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        });
    }
    /**
     * Without fine or coarse location permission, it returns before touching the map. Otherwise it
     * turns off the traffic, indoor, compass, rotate and tilt layers and gestures, and caps zoom
     * at 16. Buildings end up enabled, because the later setBuildingsEnabled(true) wins.
     */
    private void setupMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setTrafficEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setMaxZoomPreference(16);
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setBuildingsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.setOnCameraMoveListener(this);
    }
    /**
     * Map setup runs only after onMapReady has stored the map; an earlier call does nothing.
     */
    private void setUpMapIfNeeded() {
        if (mMap != null) {
            setupMap();
        }
    }
    @Override
    public void onCameraMove() {

    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    /**
     * Replaces any existing client, including the one enableLoc built, with one whose callbacks
     * are this activity. connect() leads to onConnected, which requests the single fix.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnectionSuspended(int i) {

    }
}
