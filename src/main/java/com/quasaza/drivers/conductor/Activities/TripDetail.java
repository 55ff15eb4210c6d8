/*
 * Shows the summary of a finished trip and settles it against the driver's account. onCreate reads
 * the trip values saved in the "misesion" preferences, sets the session position to 4 and stops
 * ServicioSegundo2. Once the map is ready, settingInformation picks the passenger node, reads the
 * driver's "Chofer" record once and computes the commission and the new balance into
 * saldito_final. The close button then writes the balance, trip count and coupon total back, adds
 * the trip to the passenger's history, frees passenger and driver, clears the trip keys and
 * returns to MainActivity. The close button can only do this after saldito_final has been set by
 * that read.
 */
package com.quasaza.drivers.conductor.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.developer.kalert.KAlertDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Model.Cupon;
import com.quasaza.drivers.conductor.Services.ServicioSegundo2;
import com.quasaza.drivers.conductor.utils.MobUtils;

import java.util.HashMap;
import java.util.Map;

public class TripDetail extends FragmentActivity implements OnMapReadyCallback {

    TextView txtTime, txtDistance, txtDate, txtFee, txtEstimatedPayout, txtdescuento,txtBaseFare,txtsaldototaldescuento,
            txtdescuentaso,txtgananciapordescuento,txtsaldoactual;
    /**
     * suma_codigo is the driver's coupon total after this trip, written back as "cupon" on close;
     * cuponValor is the total read from the driver record before this trip.
     */
    double suma_codigo,cuponValor;
    TextView txtFrom, txtTo;
    Button btnCerrar;
Context ctx;
    /**
     * Commission charged for this trip, computed as precio * comision / 100 in settingInformation.
     */
    Double restasaldo;
    /**
     * Commission percentage read from preferences; 0 when the key is absent, which makes the
     * charge 0.
     */
    int  comision;
    String recojoprecio,recojonombrecliente,recojouidpasajero, recojodireccion1, recojodireccion2, recojocupon,taribase2,
            moneda,recojofotografia,zonahorario,vehiculotipo,recojocodigocupon,
            uid_conductor,nombre_conductor,usuti,lati2,longi2,contador_viaje,tiposervicio,saldito_final;
    /**
     * Trip count parsed in onCreate, raised by one when the driver record arrives, then written as
     * "viaje" and saved back to preferences on close.
     */
    int  cant_viaje;
    SharedPreferences pref;
    View mostrar_ganancia_descuento;
    Marker markerDestination;
    private GoogleMap mMap;
    String tarifa_base;
    double saldoactual;
    /**
     * True when the activity is rebuilt from saved state; it keeps the coupon's remaining count
     * from being lowered a second time.
     */
    boolean recreado;
    private Context context;
    DatabaseReference mDatabase,users,cuponesReference;
    FirebaseDatabase firebaseDatabase;
    FirebaseStorage firebaseStorage;
    StorageReference storageReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        recreado = savedInstanceState != null;
        setContentView(R.layout.activity_trip_detail);
        instancia();
        ctx=this;
        pref = getApplicationContext().getSharedPreferences("misesion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Committed at once so the session records that this screen is showing; the close handler
        // sets it back to 1.
        editor.putInt(getString(R.string.posicion), 4).commit();
        comision =pref.getInt(getString(R.string.comision),0);
        moneda = pref.getString(getString(R.string.moneda), "");

        nombre_conductor=pref.getString(getString(R.string.nombre_conductor),"");
        uid_conductor=pref.getString(getString(R.string.id_conductor),"");
        recojoprecio = pref.getString(getString(R.string.precio), "");
        recojocupon = pref.getString(getString(R.string.cupon), "");
        recojocodigocupon = pref.getString(getString(R.string.codigocupon), "");
        recojofotografia = pref.getString(getString(R.string.fotografia_conductor), "");
        recojodireccion1 = pref.getString(getString(R.string.direccion1), "");
        recojodireccion2 = pref.getString(getString(R.string.direccion2), "");
        vehiculotipo = pref.getString(getString(R.string.vehiculo_conductor), "");
        recojonombrecliente = pref.getString(getString(R.string.nombre_pasajero), "");
        recojouidpasajero = pref.getString(getString(R.string.uid_pasajero), "");
        zonahorario = pref.getString(getString(R.string.zona_horaria), "");
        lati2=pref.getString(getString(R.string.lat2),"");
        longi2=pref.getString(getString(R.string.lng2),"");
        contador_viaje= pref.getString(getString(R.string.viaje_conductor),"");
        // Integer.parseInt throws if the stored trip count is empty or not a whole number, so this
        // key must hold a number before the screen opens.
        cant_viaje=Integer.parseInt(contador_viaje);
        tiposervicio= pref.getString(getString(R.string.serviciotipo),"");
        mDatabase = FirebaseDatabase.getInstance().getReference();

        stopService(new Intent(TripDetail.this, ServicioSegundo2.class));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // settingInformation runs only from onMapReady, so usuti, saldito_final and the text views
        // stay unset until the map is ready.
        mapFragment.getMapAsync(this);
        firebaseDatabase = FirebaseDatabase.getInstance();
        users = firebaseDatabase.getReference("Chofer");
        firebaseStorage = FirebaseStorage.getInstance();
        storageReference = firebaseStorage.getReference();
        txtdescuentaso=findViewById(R.id.descuentaso);
        txtgananciapordescuento=findViewById(R.id.txtgananciadescuento);
        txtBaseFare=findViewById(R.id.txtBaseFare);
        txtsaldoactual=findViewById(R.id.txtsaldoactual);
        txtsaldototaldescuento=findViewById(R.id.txtsaldototaldescuento);
        txtdescuento=findViewById(R.id.txtdescuento);
        mostrar_ganancia_descuento=findViewById(R.id.mostrar_ganancia_descuento);
        txtDate = findViewById(R.id.txtDate);
        txtFee = findViewById(R.id.txtFee);
        txtTime = findViewById(R.id.txtTime);
        txtDistance = findViewById(R.id.txtDistance);
        txtEstimatedPayout = findViewById(R.id.txtEstimatedPayout);
        txtFrom = findViewById(R.id.txtFrom);
        txtTo = findViewById(R.id.txtTo);
        btnCerrar = findViewById(R.id.btncerrar);

        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The trip's balance, count and coupon total come from the driver record read in
                // settingInformation; until it has arrived there is nothing right to write.
                if (saldito_final == null) {
                    Toast.makeText(TripDetail.this, "CARGANDO.. ", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, Object> map = new HashMap<>();

                // An empty balance is left out, so the stored recarga is not replaced with an
                // empty string.
                if (!TextUtils.isEmpty(saldito_final)) {
                    map.put("recarga", saldito_final);
                }
                // The trip count goes in as an int and the coupon total as a double.
                map.put("viaje", cant_viaje);
                map.put("cupon", suma_codigo);


                // updateChildren changes only the listed keys and leaves the rest of the driver
                // node as it is. The code below runs without waiting for this write, so its result
                // shows up only as a toast.
                FirebaseDatabase.getInstance().getReference("Chofer").child(uid_conductor).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(TripDetail.this, "Gracias", Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(TripDetail.this, "CARGANDO.. ", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                // usuti was chosen in settingInformation, which sets it before saldito_final, so
                // the guard above also ensures usuti is set here.
                Common.cambio_estado_usuario(recojouidpasajero, usuti, "libre");

                historia_cliente();

                Common.estado_conductor="Disponible";
                Common.cambio_estado(uid_conductor, Common.estado_conductor);

                // All the puts share one editor and are saved together by the commit on the last
                // call. The trip keys are emptied, while the new trip count and balance are kept
                // for the next trip.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(getString(R.string.posicion),1);
                editor.putString(getString(R.string.id),"");
                editor.putString(getString(R.string.lat),"");
                editor.putString(getString(R.string.lng),"");
                editor.putString(getString(R.string.lat2),"");
                editor.putString(getString(R.string.lng2),"");
                editor.putString(getString(R.string.precio),"");
                editor.putString(getString(R.string.cupon),"");
                editor.putString(getString(R.string.codigocupon),"");
                editor.putString(getString(R.string.nombre_pasajero),"");
                editor.putString(getString(R.string.serviciotipo),"");
                editor.putString(getString(R.string.telefono_pasajero),"");
                editor.putString(getString(R.string.address),"");
                editor.putString(getString(R.string.viaje_conductor),""+cant_viaje);
                editor.putString(getString(R.string.comision_conductor),saldito_final).commit();

               Intent intent = new Intent(getBaseContext(), MainActivity.class);
                // Starting from the base context needs FLAG_ACTIVITY_NEW_TASK; finish then removes
                // this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

    }
    /**
     * push() creates a child with a new unique key under the passenger's Historial, so every trip
     * gets its own entry. Each field is a separate setValue write. The rating is always "5".
     */
    private void historia_cliente() {
        DatabaseReference reference3 = FirebaseDatabase.getInstance().getReference(usuti).child(recojouidpasajero).child("Historial").push();
        reference3.child("fecha").setValue(MobUtils.obtenerFechaActual(zonahorario));
        reference3.child("conductor").setValue(nombre_conductor);
        reference3.child("foto").setValue(recojofotografia);
        reference3.child("inicio").setValue(recojodireccion1);
        reference3.child("fin").setValue(recojodireccion2);
        reference3.child("calificacion").setValue("5");
        reference3.child("precio").setValue(recojoprecio);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Must be stored before settingInformation, which adds the destination marker to it.
        mMap = googleMap;
        settingInformation();

    }

    private void instancia() {
        context = this;

    }

    private void settingInformation() {
        if (getIntent() != null) {
            // Only "UA" selects the Usuarios node; any other value, including an empty one,
            // selects Usuarios_telefonicos.
            if(tiposervicio.equals("UA"))
            {
                usuti="Usuarios";
            }else
            {
                usuti="Usuarios_telefonicos";
            }

            txtDate.setText(MobUtils.obtenerFechaActual(zonahorario));
            txtFee.setText(moneda+" " + recojoprecio);
            txtEstimatedPayout.setText(moneda+" " + recojoprecio);

            // Reads the driver record once. The balance and commission below are computed only
            // when it exists; otherwise saldito_final stays null and the close button keeps
            // showing the loading toast.
            mDatabase.child("Chofer").child(uid_conductor).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Both recarga and cupon must be present in the record: toString is called
                        // on the first, and the second is unboxed into a double.
                        String recarga=dataSnapshot.child("recarga").getValue().toString();
                        cuponValor=dataSnapshot.child("cupon").getValue(double.class);
                        saldoactual=Double.parseDouble(recarga);
                        cant_viaje=cant_viaje+1;
                        // A decimal comma is accepted, for example "12,50" becomes 12.5.
                        double precio=Double.parseDouble(recojoprecio.replace(",","."));


                        // A coupon value of "0" means no coupon was used. Any other value must
                        // parse as a number. For example, a stored total of 3.0 and a trip coupon
                        // of 2.5 give suma_codigo 5.5.
                        if(!recojocupon.equals("0"))
                        {
                            mostrar_ganancia_descuento.setVisibility(View.VISIBLE);
                            KAlertDialog pDialog = new KAlertDialog(TripDetail.this, 2);
                            pDialog.setTitleText("Cupon de Descuento!");
                            pDialog.setContentText("Se hizo efectivo un cupon de descuento para el cliente");
                            pDialog.show();
                            double couponfinal= Double.parseDouble( recojocupon);
                            suma_codigo=cuponValor+couponfinal;
                            txtgananciapordescuento.setText(moneda + " " + suma_codigo);
                            // A screen recreated (e.g. rotated) has already used the coupon.
                            if (!recreado) verificacupon();

                        }else
                        {
                            suma_codigo=cuponValor;
                        }

                        // precio is a double, so the integer percentage does not truncate. For
                        // example, a price of 20.0 at 10% gives 20.0 * 10 / 100 = 2.0.
                        restasaldo = precio*comision / 100;
                        txtdescuento.setText(moneda + " " + restasaldo);
                        txtsaldoactual.setText(moneda + " " + saldoactual);
                        txtdescuentaso.setText("Comisión por este viaje " + comision + "%" );

                    // Continuing the example, a balance of 50.0 minus 2.0 leaves 48.0.
                    saldoactual=saldoactual-restasaldo;


                        // String.format uses the default locale, which can give "48,00"; the
                        // replace turns it into "48.00" so later parsing with Double works.
                        saldito_final = String.format("%.2f", saldoactual).replace(",", ".");
                        txtsaldototaldescuento.setText(moneda + " " + saldito_final);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On failure saldito_final stays null, so the close button cannot settle the
                    // trip.
                    Toast.makeText(TripDetail.this, databaseError.toException().getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            txtTime.setText(String.format("%s min", getIntent().getStringExtra("time")));
            txtDistance.setText(String.format("%s km", getIntent().getStringExtra("distance")));
            txtFrom.setText(recojodireccion1);
            txtTo.setText(recojodireccion2);


            // The saved destination coordinates must parse as doubles, or parseDouble throws.
            LatLng pontoDestinoNew = new LatLng(Double.parseDouble(lati2), Double.parseDouble(longi2));
            txtBaseFare.setText(moneda+" " + taribase2);

           markerDestination=mMap.addMarker(new MarkerOptions().
                    position(pontoDestinoNew)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.particular))
                    .title(getString(R.string.destinofinal)));

            markerDestination.showInfoWindow();

            // Zoom level 16 centres the camera closely on the destination marker.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pontoDestinoNew, 16));

        }
    }

    /**
     * Finds each coupon whose "Cod" equals this trip's code and writes its "Cant" back lowered by
     * one, for example from 10 to 9. The new count is computed from the value just read, and
     * nothing is done when no coupon matches or the query fails.
     */
    private void verificacupon() {

        Log.e("encontro"," buscara a "+recojocodigocupon);

        cuponesReference =
                FirebaseDatabase.getInstance().getReference("Cupones");

        cuponesReference.orderByChild("Cod").equalTo(recojocodigocupon).addListenerForSingleValueEvent
                (new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                                Cupon cupon = dataSnapshot.getValue(Cupon.class);
                                String key = dataSnapshot.getKey();

                                int cantidad=cupon.getCant()-1;
                                Map<String, Object> update = new HashMap<>();
                                update.put("Cant", cantidad);
                                FirebaseDatabase.getInstance().getReference("Cupones").child(key).updateChildren(update).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                });
    }

    @Override
    public void onBackPressed() {

        Toast.makeText(this,  getString(R.string.presionaparafinalizar), Toast.LENGTH_SHORT).show();

    }
}
