/*
 * Signs a driver in with Firebase email and password, either from the form or automatically from
 * credentials cached in the "misesion" preferences, then routes by the driver's database record.
 * On creation it also reads Setting/data once and copies those app-wide values into the same
 * preferences and into Common.moneda. After sign-in, the Chofer/<uid> node sets Common.ID and
 * Common.currentUser. A disabled account goes to a pending or suspended screen; an active one goes
 * to the screen chosen by the cached posicion value. recuperardata keeps the cached profile and
 * credentials in step, so the next launch can sign in without typing.
 */
package com.quasaza.drivers.conductor.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Model.User;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Objects;

import dmax.dialog.SpotsDialog;

/**
 * The activity keeps everything in fields, because the anonymous Firebase callbacks created in
 * onCreate, autoLogin and recuperardata read and write them after the method that registered them
 * has returned.
 */
public class MainActivity extends AppCompatActivity {


    Button btnSignIn, btnRegister;
    FirebaseAuth auth;
    FirebaseDatabase db;
    DatabaseReference users;
    TextView txt_forgot_pwd;

    /**
     * comision and duracion are filled only from the Setting/data snapshot and are written to
     * preferences as ints, not strings.
     */
    int comision,duracion;
    private DatabaseReference mDatabase,mDatabase2;
    /**
     * Profile strings start as cached preference values, read in onCreate with "" as the default,
     * and recuperardata may overwrite them from the database.
     */
    String viaje_vehiculo,moneda,zonahoraria,tokens_despachador,numerotelefonico,version_conductor,nombre,vehiculo,fotografia_conductor,fotografia_vehiculo,regresoemail,regresoclave,key_google,color_vehiculo,año_vehiculo,marca_vehiculo,modelo_vehiculo,placa_vehiculo,concesionario_vehiculo,comision_conductor,despacho,telefono_vehiculo,calificacion_vehiculo;
    boolean entra;
    /**
     * One shared progress dialog; each sign-in or reset request replaces the reference with a new
     * SpotsDialog, and onDestroy dismisses whichever one is current.
     */
    AlertDialog waitingDialog ;

    /**
     * Cached screen index read from the posicion key, default 0; only the values 0 to 4 lead
     * anywhere after a successful sign-in.
     */
    int verifica;

    /**
     * Handle on the "misesion" preferences. It is opened from the application context and is the
     * single store for settings, credentials and the driver profile.
     */
    SharedPreferences pref;
    /**
     * Set by instances() to this activity; the routing intents use it as their context, so
     * instances() must run before any sign-in callback can fire.
     */
    private Context mContext;

    Context ctx;

    EditText edtContraseña, edtEmail;
    TextView signUP_Backlink;

    /**
     * Request code passed to requestPermissions, used to tell this request apart in any result
     * callback.
     */
    private final int MY_PERMISSIONS_REQUEST_INTERNET = 701;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Leaves orientation to the system and sensor. It is called before super.onCreate so the
        // request is in place before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        edtEmail = (EditText) findViewById(R.id.txtemail);
        edtContraseña = (EditText) findViewById(R.id.txtclave);

        // Runs before the listeners are attached, so mContext is set before autoLogin or a button
        // click can reach the routing code.
        instances();
        ctx=this;
        pref = getApplicationContext().getSharedPreferences("misesion", MODE_PRIVATE);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Reads the app-wide settings once, not as a live listener. The write to preferences
        // happens later on the main thread, so values read from preferences during this onCreate
        // are still those from an earlier run.
        mDatabase.child("Setting").child("data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When the Setting/data node does not exist, nothing is cached and Common.moneda
                // keeps its previous value.
                if( snapshot.exists()){
                    tokens_despachador=snapshot.child("tokens_despachador").getValue().toString();
                    key_google=snapshot.child("ApiKeyMaps").getValue().toString();
                    numerotelefonico=snapshot.child("telefono").getValue().toString();
                    zonahoraria=snapshot.child("zona_horaria").getValue().toString();
                    // getValue(int.class) converts the stored number to an int; duracion and
                    // comision go into preferences with putInt, unlike the string settings.
                    duracion=snapshot.child("duracion").getValue(int.class);
                    version_conductor=snapshot.child("version_conductor").getValue().toString();
                    comision=snapshot.child("comision").getValue(int.class);
                    moneda=snapshot.child("moneda").getValue().toString();

                    // Puts the currency into shared static state so other screens can use it
                    // without reading preferences.
                    Common.moneda=moneda;

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getString(R.string.tokens_despachador),tokens_despachador);
                    editor.putString(getString(R.string.key),key_google);
                    editor.putString(getString(R.string.zona_horaria),zonahoraria);
                    editor.putString(getString(R.string.moneda),moneda);
                    editor.putString(getString(R.string.version_conductor),version_conductor);
                    editor.putInt(getString(R.string.comision),comision);
                    editor.putInt(getString(R.string.duracion),duracion);
                    editor.putString(getString(R.string.numerocentral),numerotelefonico);
                    // commit writes synchronously and returns a success flag, which is ignored
                    // here.
                    editor.commit();
                }
            }

            // A cancelled read is ignored, so the cached settings from an earlier run stay in
            // place.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        //Init firebase
        auth = FirebaseAuth.getInstance();
        db = FirebaseDatabase.getInstance();

        users = db.getReference("Chofer");

        //Init View

        btnRegister = findViewById(R.id.btnRegister);
        btnSignIn = findViewById(R.id.btnSignIn);

        // With no saved posicion the value is 0, which leads to ChoferHome after a successful
        // sign-in.
        verifica = pref.getInt(getString(R.string.posicion),0);
        regresoemail=pref.getString(getString(R.string.correo),"");
        regresoclave=pref.getString(getString(R.string.clave),"");

        // calificacion_vehiculo, loaded here, decides whether recuperardata fetches the full
        // profile again; an empty cached rating triggers a fetch.
        color_vehiculo=pref.getString(getString(R.string.color_conductor),"");
        año_vehiculo=pref.getString(getString(R.string.año_conductor),"");
        marca_vehiculo=pref.getString(getString(R.string.marca_conductor),"");
        modelo_vehiculo=pref.getString(getString(R.string.modelo_conductor),"");
        placa_vehiculo=pref.getString(getString(R.string.placa_conductor),"");
        telefono_vehiculo=pref.getString(getString(R.string.telefono_conductor),"");
        calificacion_vehiculo=pref.getString(getString(R.string.calificacion_conductor),"");
        viaje_vehiculo=pref.getString(getString(R.string.viaje_conductor),"");
        concesionario_vehiculo=pref.getString(getString(R.string.concesionario_conductor),"");
        comision_conductor=pref.getString(getString(R.string.comision_conductor),"");
        despacho=pref.getString(getString(R.string.despacho),"");

        // Pre-fills the form with the saved credentials. recuperardata later stores whatever these
        // fields hold, so a successful auto-login writes back the same pair.
        edtEmail.setText(regresoemail);
        edtContraseña.setText(regresoclave);

        // Auto-login starts when either saved value is non-empty. For example, a saved email with
        // an empty saved password still calls autoLogin, whose failure shows the "verifique su
        // usuario" toast.
        if (!regresoclave.equals("") || !regresoemail.equals("")) {

            autoLogin(regresoemail,regresoclave);
        }
        //TextView forgot password click

        signUP_Backlink = findViewById(R.id.signUP_Backlink);

        txt_forgot_pwd = findViewById(R.id.txt_forgot_password);
        // The dialog opens from the touch listener instead of a click listener. Returning false
        // leaves the event unconsumed, so the view's normal touch handling still runs.
        txt_forgot_pwd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showDialogForgotPwd();
                return false;
            }
        });

        //Event
        signUP_Backlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both register links open MainRegister and finish this screen, so Back from
                // registration does not return here.
                Intent signUP = new Intent(MainActivity.this, MainRegister.class);
                startActivity(signUP);
                finish();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signUp = new Intent(MainActivity.this, MainRegister.class);
                startActivity(signUp);
                finish();
            }
        });

        // Manual sign-in uses the same sign-in, lookup and routing sequence as autoLogin, with a
        // different failure message and an id_conductor extra for ChoferHome.
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks the request when either field is empty and shows the fill-in-fields
                // message, without contacting Firebase.
                if (edtContraseña.getText().toString().equals("") || edtEmail.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this,getString(R.string.llenarcampos),Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is created per attempt and stored in the field, so onDestroy can
                // dismiss it if the activity dies mid-request.
                waitingDialog = new SpotsDialog(MainActivity.this);
                waitingDialog.show();


                auth.signInWithEmailAndPassword(edtEmail.getText().toString(), edtContraseña.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {

                                // The progress dialog closes as soon as authentication succeeds,
                                // before the Chofer record is read, so routing may follow a short
                                // gap with no indicator.
                                waitingDialog.dismiss();

                                // Reads the signed-in driver's record once, keyed by the Firebase
                                // Auth uid.
                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                                                // Common.ID and Common.currentUser are shared static
                                                // state for later screens. currentUser is null when
                                                // the node has no value, and the try below catches
                                                // that case.
                                                Common.ID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                                Common.currentUser = dataSnapshot.getValue(User.class);
                                                // Starts the profile caching without waiting:
                                                // recuperardata registers its own listener, so
                                                // routing and finish() can happen before its
                                                // preferences write completes.
                                                recuperardata(FirebaseAuth.getInstance().getCurrentUser().getUid());
                                                // Any exception during routing, such as calling
                                                // getSituacion on a null currentUser when the Chofer
                                                // node is missing, ends with the "UID eliminada"
                                                // toast, and the screen stays open.
                                                try {
                                                    // getSituacion false means the account is not
                                                    // active; the estado string then picks between the
                                                    // pending-registration screen and the suspended
                                                    // screen.
                                                    if (!Common.currentUser.getSituacion()) {
                                                        // Only an exact "Pendiente" match goes to
                                                        // NuevoChofer2; every other estado, including a
                                                        // different case, goes to SuspendidoChofer. A null
                                                        // estado throws and reaches the catch.
                                                        if (Common.currentUser.getEstado().equals("Pendiente")) {
                                                            Intent intent = new Intent(MainActivity.this, NuevoChofer2.class);
                                                            intent.putExtra("nombre", Common.currentUser.getName());
                                                            startActivity(intent);
                                                            finish();
                                                        } else {

                                                            Intent intent = new Intent(MainActivity.this, SuspendidoChofer.class);
                                                            intent.putExtra("nombre", Common.currentUser.getName());
                                                            startActivity(intent);
                                                            finish();

                                                        }
                                                    }else {
                                                        // These are independent if statements, not else-if,
                                                        // but at most one matches a given verifica. For
                                                        // example, verifica 2 opens DriverTracking, and
                                                        // verifica 7 matches none, so the login screen stays
                                                        // with no message.
                                                        if (verifica == 0){
                                                            Intent intent = new Intent(mContext, ChoferHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            // ChoferHome gets the uid as an extra here; the
                                                            // routing in autoLogin sends no extra.
                                                            intent.putExtra("id_conductor",FirebaseAuth.getInstance().getCurrentUser().getUid());
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                        if (verifica == 1) {
                                                            Intent intent = new Intent(mContext, ChoferHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            intent.putExtra("id_conductor",FirebaseAuth.getInstance().getCurrentUser().getUid());
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                        // NEW_TASK together with CLEAR_TASK removes the
                                                        // current task's activities, so Back from the
                                                        // restored screen does not return to login.
                                                        if (verifica == 2) {
                                                            Intent intent = new Intent(mContext, DriverTracking.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                        if (verifica == 3) {
                                                            Intent intent = new Intent(mContext, DriverTracking2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                        if (verifica == 4) {
                                                            Intent intent = new Intent(mContext, TripDetail.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    Toast.makeText(MainActivity.this,"UID eliminada",Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            // A cancelled record read does not reach routing; the
                                            // user stays on the login screen with the credentials
                                            // toast.
                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                Toast.makeText(MainActivity.this, "Verifique su usuario y conectividad a internet", Toast.LENGTH_SHORT).show();
                                            }
                                        });


                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Authentication failure, such as a wrong password or no network,
                                // dismisses the dialog and shows one generic message that does not
                                // say which cause applied.
                                waitingDialog.dismiss();
                                Toast.makeText(MainActivity.this, "Verifique su usuario y conectividad a internet", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

    }


    /**
     * Builds the password-reset dialog around layout_forgot_pwd and sends a Firebase reset email
     * to the address entered there.
     */
    private void showDialogForgotPwd() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.recuperacion_contraseña));
        alertDialog.setMessage(getString(R.string.ingreseemail));
        View forgot_pwd_layout = LayoutInflater.from(this).inflate(R.layout.layout_forgot_pwd, null);
        // This local MaterialEditText shadows the edtEmail field, so the reset uses the dialog's
        // input and not the sign-in form.
        final MaterialEditText edtEmail = forgot_pwd_layout.findViewById(R.id.edtEmail);
        alertDialog.setView(forgot_pwd_layout);
        //set button
        alertDialog.setPositiveButton(getString(R.string.enviar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                // Replaces the shared waitingDialog reference; a sign-in dialog still showing at
                // that moment would no longer be reachable from onDestroy.
                waitingDialog = new SpotsDialog(MainActivity.this);
                waitingDialog.show();
                // Surrounding spaces are trimmed from the address before it is sent.
                auth.sendPasswordResetEmail(edtEmail.getText().toString().trim())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            // The complete listener runs on success and on failure. It closes both
                            // dialogs either way, but the sent toast appears only when the task
                            // succeeded.
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                dialogInterface.dismiss();
                                waitingDialog.dismiss();
                                if (task.isSuccessful()) {
                                    Toast.makeText(MainActivity.this, getString(R.string.enviado), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            // On failure the complete listener above also runs; this listener adds
                            // the error message from the exception as a toast.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                dialogInterface.dismiss();
                                waitingDialog.dismiss();
                                Toast.makeText(MainActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Signs in with the cached credentials and then runs the same record lookup and routing as the
     * sign-in button. Its failure toasts differ, and ChoferHome is started without the
     * id_conductor extra.
     */
    private void autoLogin(String emailre, String contrare) {
        waitingDialog = new SpotsDialog(MainActivity.this);
        waitingDialog.show();
        auth.signInWithEmailAndPassword(emailre, contrare)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {

                        // The dialog is dismissed before the database read, so the Chofer lookup
                        // runs with no progress indicator.
                        waitingDialog.dismiss();

                        FirebaseDatabase.getInstance().getReference("Chofer")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {



                                        Common.ID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                        // Common.currentUser is null when Chofer/<uid> does not
                                        // exist, and the getSituacion call below then throws into
                                        // the catch.
                                        Common.currentUser = dataSnapshot.getValue(User.class);
                                        recuperardata(FirebaseAuth.getInstance().getCurrentUser().getUid());

                                        try {
                                            // Same decision as in manual sign-in: an inactive
                                            // account goes to NuevoChofer2 when estado is
                                            // "Pendiente", otherwise to SuspendidoChofer.
                                            if (!Common.currentUser.getSituacion()) {
                                                if (Common.currentUser.getEstado().equals("Pendiente")) {
                                                    Intent intent = new Intent(MainActivity.this, NuevoChofer2.class);
                                                    intent.putExtra("nombre", Common.currentUser.getName());
                                                    startActivity(intent);
                                                    finish();
                                                } else {

                                                    Intent intent = new Intent(MainActivity.this, SuspendidoChofer.class);
                                                    intent.putExtra("nombre", Common.currentUser.getName());
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }else {
                                                // verifica came from preferences in onCreate, before
                                                // this sign-in, so it reflects the screen saved by
                                                // an earlier run.
                                                if (verifica == 0) {
                                                    Intent intent = new Intent(mContext, ChoferHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                    startActivity(intent);
                                                    finish();
                                                }
                                                if (verifica == 1) {
                                                    Intent intent = new Intent(mContext, ChoferHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                    finish();

                                                }
                                                if (verifica == 2) {
                                                    Intent intent = new Intent(mContext, DriverTracking.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                if (verifica == 3) {
                                                    Intent intent = new Intent(mContext, DriverTracking2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                                if (verifica == 4) {
                                                    Intent intent = new Intent(mContext, TripDetail.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                    finish();

                                                }
                                            }
                                        } catch (Exception e) {
                                            // A missing or unreadable record leaves the user on
                                            // the pre-filled form with the "UID eliminada" toast.
                                            Toast.makeText(MainActivity.this,"UID eliminada",Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // Database cancellation and authentication failure both
                                        // show the same "verifique su usuario" message.
                                        Toast.makeText(MainActivity.this, "verifique su usuario", Toast.LENGTH_SHORT).show();
                                    }
                                });


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        waitingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "verifique su usuario", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Stores the activity as mContext; it must run before any path that builds a routing intent.
     */
    private void instances()
    {
        mContext = this;
    }

    @Override
    protected void onStart() {
        // The permission check runs before super.onStart. INTERNET is a normal permission granted
        // at install, so the check normally finds it granted and no request is made.
        checkSelfPermission_INTERNET();
        super.onStart();
    }


    /**
     * Dismisses a dialog that is still showing, so it is not left attached to a destroyed
     * activity's window.
     */
    @Override
    protected void onDestroy() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        super.onDestroy();
    }



    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Caches the driver's profile and the credentials currently in the form. The profile is
     * fetched from Chofer/<uid> only when the cached rating is empty; otherwise only the
     * credentials are rewritten.
     */
    private void recuperardata(String uid_conductor) {
        // The rating acts as the marker that a profile is cached. A driver whose stored rates
        // value is missing gets "" again and is fetched on every sign-in.
        if (calificacion_vehiculo.equals("") || calificacion_vehiculo == null || calificacion_vehiculo == "") {
            Log.e("RECUPERO", "SI");
            // A second single read of the same Chofer/<uid> node the caller already read, used
            // here only to fill the profile cache.
            FirebaseDatabase.getInstance().getReference().child("Chofer").child(uid_conductor).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    // Objects.toString with "" turns a missing child into an empty string, so a
                    // partial record caches blanks instead of throwing.
                    nombre = Objects.toString(snapshot.child("name").getValue(), "");
                    vehiculo = Objects.toString(snapshot.child("tipo").getValue(), "");
                    fotografia_conductor = Objects.toString(snapshot.child("avatarperfil").getValue(), "");
                    fotografia_vehiculo = Objects.toString(snapshot.child("avatarvehiculo").getValue(), "");
                    color_vehiculo = Objects.toString(snapshot.child("color").getValue(), "");
                    año_vehiculo = Objects.toString(snapshot.child("año").getValue(), "");
                    marca_vehiculo = Objects.toString(snapshot.child("marca").getValue(), "");
                    modelo_vehiculo = Objects.toString(snapshot.child("modelo").getValue(), "");
                    placa_vehiculo = Objects.toString(snapshot.child("placa").getValue(), "");
                    concesionario_vehiculo = Objects.toString(snapshot.child("concesionaria").getValue(), "");
                    comision_conductor = Objects.toString(snapshot.child("recarga").getValue(), "");
                    viaje_vehiculo = Objects.toString(snapshot.child("viaje").getValue(), "");
                    telefono_vehiculo = Objects.toString(snapshot.child("phone").getValue(), "");
                    calificacion_vehiculo = Objects.toString(snapshot.child("rates").getValue(), "");
                    despacho = Objects.toString(snapshot.child("despacho").getValue(), "");
                    Log.e("RECUPERO", nombre);
                    Log.e("RECUPERO", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    SharedPreferences.Editor editor = pref.edit();
                    // The uid is read from FirebaseAuth inside the callback, not from the
                    // uid_conductor parameter; both come from the current user at sign-in.
                    editor.putString(getString(R.string.id_conductor), FirebaseAuth.getInstance().getCurrentUser().getUid());
                    // Saves whatever the form fields hold when this callback runs; on auto-login
                    // they hold the values loaded from preferences in onCreate.
                    editor.putString(getString(R.string.correo), edtEmail.getText().toString());
                    editor.putString(getString(R.string.clave), edtContraseña.getText().toString());
                    editor.putString(getString(R.string.nombre_conductor), nombre);
                    editor.putString(getString(R.string.vehiculo_conductor), vehiculo);
                    editor.putString(getString(R.string.fotografia_conductor), fotografia_conductor);
                    editor.putString(getString(R.string.fotografia_vehiculo), fotografia_vehiculo);
                    editor.putString(getString(R.string.color_conductor), color_vehiculo);
                    editor.putString(getString(R.string.concesionario_conductor), concesionario_vehiculo);
                    editor.putString(getString(R.string.año_conductor), año_vehiculo);
                    editor.putString(getString(R.string.marca_conductor), marca_vehiculo);
                    editor.putString(getString(R.string.modelo_conductor), modelo_vehiculo);
                    editor.putString(getString(R.string.placa_conductor), placa_vehiculo);
                    editor.putString(getString(R.string.viaje_conductor), viaje_vehiculo);
                    editor.putString(getString(R.string.despacho), despacho);
                    editor.putString(getString(R.string.comision_conductor), comision_conductor);
                    editor.putString(getString(R.string.telefono_conductor), telefono_vehiculo);
                    editor.putString(getString(R.string.calificacion_conductor), calificacion_vehiculo);
                    // One synchronous commit stores the whole profile at once; the empty
                    // onCancelled below leaves the old cache as it was.
                    editor.commit();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        } else {
            // The profile is not refreshed from the database in this branch, so changes made to
            // the Chofer node after it was cached do not reach these preference keys.
            Log.e("RECUPERO", "NO");
            // The profile is cached, but the password of this sign-in may be new: the next start signs in with it.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(getString(R.string.correo), edtEmail.getText().toString());
            editor.putString(getString(R.string.clave), edtContraseña.getText().toString());
            editor.commit();
        }
    }

    /**
     * Requests INTERNET only when it is not granted and no rationale should be shown; when a
     * rationale is due, nothing is requested and no message appears.
     */
    private void checkSelfPermission_INTERNET() {
        if (ContextCompat.checkSelfPermission(this
                , android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.INTERNET)) {
            // The request is asynchronous and answers later with request code 701; sign-in already
            // started in onCreate does not wait for it.
            ActivityCompat.requestPermissions(this
                    , new String[]{android.Manifest.permission.INTERNET}
                    , MY_PERMISSIONS_REQUEST_INTERNET);
        }
    }



}
