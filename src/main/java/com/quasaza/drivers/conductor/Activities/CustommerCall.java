/*
 * Shows an incoming trip offer to the driver, ringing through Service_audio and counting down
 * until the driver accepts, declines or the time runs out. onCreate reads driver settings from the
 * "misesion" preferences and trip details from the launching intent, asks the directions service
 * for a route to fill the labels, and listens to the passenger's node for its "estado". Accepting
 * checks the balance and that the state is "libre", marks the passenger "ocupado", saves the trip
 * to preferences, sends "gano" to the customer and dispatcher tokens and opens DriverTracking.
 * Declining or the timer ending goes through cancelBooking, and onDestroy releases the sound,
 * timer and listener.
 */
package com.quasaza.drivers.conductor.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Constans.TipoUberApplication;
import com.quasaza.drivers.conductor.Model.DataMessage;
import com.quasaza.drivers.conductor.Model.FCMResponse;
import com.quasaza.drivers.conductor.Model.Token;
import com.quasaza.drivers.conductor.Remote.IFCMService;
import com.quasaza.drivers.conductor.Remote.IGoogleAPI;
import com.quasaza.drivers.conductor.Services.FloatingWidgetService;
import com.quasaza.drivers.conductor.Services.Service_audio;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustommerCall extends AppCompatActivity {

    TextView txtnombre,txtpreciaso,txtmetodo,txtdireccion2;
    /**
     * Price used only for the balance check in the accept handler; a price of "0.00" is replaced
     * by 8.00 before the check.
     */
    double precio_numerico;
    TextView txtAddress, txtDistance, txtTime;
    TextView txtCountDown;
    SwipeButton btnAccept,btnCancel;
    IGoogleAPI mService;
    IFCMService mFCMService;
    /**
     * Filled from intent extras and preferences in onCreate; status is written by the passenger
     * listener and address by the route reply, and both are read later when the driver accepts.
     */
    String status,uid_pasajero,lat,lng,lat2,lng2,precio,key_google,nombre,direccion2,telefono,instruccion,cupon,codigo,usuti,address,tokens_despachador,serviciotipo,id_conductor,nombre_conductor,soliestado,foto_conductor,customerId,customercentral,emisora,bateria,conversacion,metodo,comision_conductor;
    /**
     * duracion is the offer's lifetime in seconds and comision a percentage of the price, both
     * read from preferences.
     */
    int duracion;
    int comision;

    DatabaseReference mDatabase,mDatabase2;
    Context ctx;
    private DatabaseReference mDatabase3;
    SharedPreferences pref;
    ValueEventListener statusListener;
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        final Window window = this.getWindow();
        // These flags let the offer show over the lock screen, wake the display and keep it on
        // while the countdown runs.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_custommer_call); ctx=this;

        // Every value read from the preferences falls back to "" or 0 when missing.
        pref=getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        key_google= pref.getString(getString(R.string.key),"");
        nombre_conductor= pref.getString(getString(R.string.nombre_conductor),"");
        tokens_despachador= pref.getString(getString(R.string.tokens_despachador),"");
        id_conductor= pref.getString(getString(R.string.id_conductor),"");
        foto_conductor=pref.getString(getString(R.string.fotografia_conductor),"");
        comision=pref.getInt(getString(R.string.comision),0);
        comision_conductor=pref.getString(getString(R.string.comision_conductor),"");
        duracion=pref.getInt(getString(R.string.duracion),0);

        mService = Common.getGoogleAPI();
        mFCMService = Common.getFCMService();


        txtnombre = (TextView)findViewById(R.id.txtnombre);
        txtmetodo = (TextView)findViewById(R.id.txtmetodo);
        txtdireccion2 = (TextView)findViewById(R.id.txtdireccion2);
        txtpreciaso=(TextView)findViewById(R.id.txtpreciaso);
        txtAddress = (TextView)findViewById(R.id.txtAddress);
        txtDistance = (TextView)findViewById(R.id.txtDistance);
        txtTime = (TextView)findViewById(R.id.txtTime);
        txtCountDown = (TextView)findViewById(R.id.txt_count_down);

        btnAccept = (SwipeButton)findViewById(R.id.btnAccept);
        btnCancel = (SwipeButton)findViewById(R.id.btnDecline);

        mDatabase= FirebaseDatabase.getInstance().getReference();
        mDatabase2= FirebaseDatabase.getInstance().getReference();

        btnCancel.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Declining stops the ringing and the shared timer first, so neither goes on while
                // the cancel messages are in flight.
                stopService(new Intent(getApplicationContext(), Service_audio.class));
                Common.countDownTimer.cancel();
                // Cancel messages go out only when at least one of the customer or dispatcher
                // tokens is present; with both empty nothing is sent and the screen stays open.
                if(!TextUtils.isEmpty(customerId) || !TextUtils.isEmpty( customercentral)) {
                    cancelBooking(customerId,customercentral);
                }
            }
        });


        btnAccept.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

                // For example "12.50" gives 12.50, while "0.00" gives 8.00, so a free trip is
                // still charged a commission on 8.
                if (precio.equals("0.00")){ precio_numerico = 8.00;}else{precio_numerico=Double.parseDouble(precio);}

                // The preference value must be strictly greater than the commission: with a price
                // of 20.00 and comision 10 the commission is 2.0, so "5" passes while "2" and
                // "1.5" fail. A failing check only shows "Saldo insuficiente"; the timer keeps
                // running and the ringing continues.
                if (Double.parseDouble(comision_conductor) > (precio_numerico * comision)/100) {
                    stopService(new Intent(getApplicationContext(), Service_audio.class));
                    // status holds the latest "estado" of the passenger node, delivered by the
                    // listener set up in onCreate. "libre" means no other driver has taken the
                    // trip yet; a state not yet delivered, or an absent passenger, is not "libre".
                    if ("libre".equals(status)) {
                        // Marking the passenger "ocupado" makes status stop being "libre" for any
                        // other driver listening to the same node.
                        Common.cambio_estado_usuario(uid_pasajero, usuti, "ocupado");
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.id), customerId);
                        editor.putString(getString(R.string.tokens_despachador), customercentral);
                        editor.putString(getString(R.string.uid_pasajero), uid_pasajero);
                        editor.putString(getString(R.string.lat), lat);
                        editor.putString(getString(R.string.lng), lng);
                        editor.putString(getString(R.string.lat2), lat2);
                        editor.putString(getString(R.string.lng2), lng2);
                        editor.putString(getString(R.string.direccion2), direccion2);
                        editor.putString(getString(R.string.precio), precio);
                        editor.putString(getString(R.string.nombre_pasajero), nombre);
                        editor.putString(getString(R.string.telefono_pasajero), telefono);
                        editor.putString(getString(R.string.address), address);
                        editor.putString(getString(R.string.emisora), emisora);
                        editor.putString(getString(R.string.bateria), bateria);
                        editor.putString(getString(R.string.conversacion), conversacion);
                        editor.putString(getString(R.string.cupon), cupon);
                        editor.putString(getString(R.string.codigocupon), codigo);
                        editor.putString(getString(R.string.serviciotipo), serviciotipo);
                        editor.putString(getString(R.string.instruccion), instruccion);
                        // commit writes synchronously, so DriverTracking, started just below, can
                        // read every saved trip value when it opens.
                        editor.commit();
                        gano(customerId, customercentral);
                        Common.countDownTimer.cancel();
                        Intent repeat = new Intent(CustommerCall.this, DriverTracking.class);
                        startActivity(repeat);
                        finish();
                    } else {
                        // The trip is no longer free, so the driver is sent back to ChoferHome
                        // without any message to the customer or dispatcher.
                        Toast.makeText(CustommerCall.this, "Viaje aceptado por otro conductor", Toast.LENGTH_SHORT).show();
                        Intent repeat = new Intent(CustommerCall.this, ChoferHome.class);
                        repeat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(repeat);
                        finish();
                    }
                } else {
                    Toast toast = Toast.makeText(CustommerCall.this, "Saldo insuficiente", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
       if (getIntent() != null) {
           uid_pasajero = getIntent().getStringExtra("uid");
           lat = getIntent().getStringExtra("lat");
           lng = getIntent().getStringExtra("lng");
           lat2 = getIntent().getStringExtra("lat2");
           lng2 = getIntent().getStringExtra("lng2");
           precio = getIntent().getStringExtra("precio");
           nombre = getIntent().getStringExtra("nombre");
           direccion2 = getIntent().getStringExtra("direccion2");
           telefono = getIntent().getStringExtra("telefono");
           instruccion = getIntent().getStringExtra("instruccion");
           customerId = getIntent().getStringExtra("customer");
           customercentral = getIntent().getStringExtra("customer2");
           // When the intent has no "customer2" extra, the dispatcher token saved in preferences
           // is used as the second recipient.
           if (customercentral==null){ customercentral=tokens_despachador;}
           cupon = getIntent().getStringExtra("cupon");
           codigo = getIntent().getStringExtra("codigo");
           emisora= getIntent().getStringExtra("emisora");
           bateria= getIntent().getStringExtra("bateria");
           conversacion= getIntent().getStringExtra("conversacion");
           serviciotipo =  getIntent().getStringExtra("serviciotipo");
           metodo =  getIntent().getStringExtra("metodo");


           // The route request starts here and fills the labels asynchronously; address stays null
           // until its reply arrives.
           getDirection(lat, lng);
           // "UA" selects the "Usuarios" node; any other value, null included, selects
           // "Usuarios_telefonicos". The same path is used for the listener and its removal.
           if ("UA".equals(serviciotipo)){usuti="Usuarios";}else{usuti="Usuarios_telefonicos";}

           // This listener keeps updating status until onDestroy removes it, so the accept check
           // sees the current state.
           statusListener = mDatabase.child(usuti).child(uid_pasajero).addValueEventListener(new ValueEventListener() {
               @Override
               public void onDataChange(@NonNull DataSnapshot snapshot) {
                   // A missing node leaves status at its previous value, which is null if no data
                   // arrived before.
                   if (snapshot.exists()) {

                       status = snapshot.child("estado").getValue().toString();
                       Log.d("status", status  );
                   }
               }
               @Override
               public void onCancelled(@NonNull DatabaseError error) {
               }
           });
       }
        // Shared flags in the application and Common are reset while an offer is on screen, and
        // the floating widget is replaced by the ringing service.
        TipoUberApplication.isAppOpen = false;
        Common.isReady=false;
        stopService(new Intent(this, FloatingWidgetService.class));
        startService(new Intent(this, Service_audio.class));

        // duracion is in seconds and comes from preferences, defaulting to 0. For example, 30
        // gives a 30000 ms timer ticking every 1000 ms, and a duracion of 0 leads straight to
        // onFinish. The timer is held in Common so both swipe handlers can cancel it, and in
        // countDownTimer so onDestroy cancels this screen's own timer.
        Common.countDownTimer = countDownTimer = new CountDownTimer((duracion * 1000), 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates, so 29999 ms left shows "29".
                txtCountDown.setText(String.valueOf(l / 1000));
            }

            @Override
            public void onFinish() {
                // Accepting is blocked once time runs out, before the cancel is sent.
                btnAccept.setEnabled(false);
                // Unlike decline, the timeout reports a toast when both ids are empty instead of
                // silently doing nothing.
                if(TextUtils.isEmpty(customerId) && TextUtils.isEmpty(customercentral)) {
                    Toast.makeText(CustommerCall.this, "la identificación del cliente no debe ser nula", Toast.LENGTH_SHORT).show();
                } else {
                    cancelBooking(customerId,customercentral);
                }
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ringing, the countdown and the passenger listener are stopped whenever the screen is
        // destroyed, covering exits that bypass the swipe handlers.
        stopService(new Intent(this,Service_audio.class));
        // countDownTimer is always assigned in onCreate, so it can be cancelled here even if it
        // already finished.
        countDownTimer.cancel();
        // Removal uses the same usuti and uid_pasajero that registered the listener in onCreate.
        mDatabase.child(usuti).child(uid_pasajero).removeEventListener(statusListener);

    }

    /**
     * Marks the request "Conductor en camino", sends the driver's info to the passenger, then
     * sends the same "gano" payload to the customer token and the dispatcher token. The payload
     * carries the driver's photo under "message", the driver id under "cuerpo" and the driver name
     * under "precio".
     */
    private void gano(String customerId,String customercentral){
        Common.cambio_solicitud(CustommerCall.this, "Conductor en camino", uid_pasajero);
        Common.enviamiinfo(nombre_conductor,uid_pasajero);
        Token token = new Token(customerId);
        Token tokenCentral = new Token(customercentral);
        Map<String, String> content = new HashMap<>();
        content.put("title", "gano");
        content.put("message", foto_conductor );
        content.put("cuerpo",id_conductor);
        content.put("precio",nombre_conductor);
        DataMessage dataMessage = new DataMessage(token.getToken(), content);
        DataMessage dataMessageCentral = new DataMessage(tokenCentral.getToken(), content);

        mFCMService.sendMessage(dataMessage)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        // Only the customer's reply can finish the screen, and only when the body
                        // reports a success of 1; a failed send is ignored.
                        if (response.body() != null && response.body().success == 1) {
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
        mFCMService.sendMessage(dataMessageCentral)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        // The dispatcher's result is read into a local and not used, so its
                        // outcome never changes what the screen does.
                        int i= response.body() != null ? response.body().success : 0;
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });

    }

    /**
     * cancelBooking sends "Cancelado" with the driver id to both recipients. The first reply with a
     * success of 1 returns to ChoferHome; a later one finds the screen finishing and does nothing.
     */
    private void cancelBooking(String customerId,String customercentral) {
        // Both messages share one content map, so the customer and the dispatcher receive
        // identical data.
        Token token = new Token(customerId);
        Token tokenCentral = new Token(customercentral);
        Map<String, String> content = new HashMap<>();
        content.put("title", "Cancelado");
        content.put("cuerpo",id_conductor);
        DataMessage dataMessage = new DataMessage(token.getToken(), content);
        DataMessage dataMessageCentral = new DataMessage(tokenCentral.getToken(), content);
        mFCMService.sendMessage(dataMessage)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        if (response.body() != null && response.body().success == 1 && !isFinishing()) {
                            Toast.makeText(CustommerCall.this, "....", Toast.LENGTH_SHORT).show();
                            Intent repeat=new Intent(CustommerCall.this, ChoferHome.class);
                            repeat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(repeat);
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });

        mFCMService.sendMessage(dataMessageCentral)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        if (response.body() != null && response.body().success == 1 && !isFinishing()) {
                            Toast.makeText(CustommerCall.this, "....", Toast.LENGTH_SHORT).show();
                            Intent repeat=new Intent(CustommerCall.this, ChoferHome.class);
                            repeat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(repeat);
                            finish();
                            }
                    }
                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Builds a Directions API driving request from the driver's last known location in Common to
     * the given lat,lng, authenticated with the key from preferences.
     */
    private void getDirection(String lat, String lng) {
        // Anything thrown while building the URL or enqueuing the call is caught below, so the
        // request is then never sent and the labels stay empty.
        try {
            String requestApi = Common.GOOGLE_API_URL + "maps/api/directions/json?" +
                    "mode=driving&"+"transit_routing_preference=less_driving&"+
                    "origin=" + Common.mLastLocation.getLatitude() + "," + Common.mLastLocation.getLongitude() + "&"+
                    "destination=" + lat + "," + lng + "&key="+key_google;

            mService.getPath(requestApi)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                JSONArray routes = jsonObject.getJSONArray("routes");

                                // Only the first route and its first leg are read; an empty
                                // "routes" array throws JSONException, which is caught below.
                                JSONObject object = routes.getJSONObject(0);
                                JSONArray legs = object.getJSONArray("legs");
                                JSONObject legsObject = legs.getJSONObject(0);

                                //Get distance
                                JSONObject distance = legsObject.getJSONObject("distance");
                                txtDistance.setText(distance.getString("text"));
                                // The passenger name, price, payment method and destination are
                                // set here, after distance parsing, so a route reply that fails to
                                // parse leaves these labels blank as well.
                                txtnombre.setText(nombre);
                                txtpreciaso.setText("Precio : "+precio);
                                txtmetodo.setText("Pago : "+metodo);
                                txtdireccion2.setText(direccion2);

                                //Get Time
                                JSONObject time = legsObject.getJSONObject("duration");
                                txtTime.setText(time.getString("text"));

                                //GetAddress
                                address = legsObject.getString("end_address");
                                txtAddress.setText(address);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A network failure shows the throwable's message; the empty-string
                            // prefix turns a null message into the text "null".
                            Toast.makeText(CustommerCall.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
