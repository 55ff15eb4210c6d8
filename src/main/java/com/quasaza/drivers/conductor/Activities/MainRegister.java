/*
 * Registers a new driver in several stages. The form collects text fields, a vehicle type from a
 * live "Servicios" list and five cropped images. Registration then creates an auth account and
 * writes a driver record under "Chofer", keyed by the new uid. The images are uploaded one at a
 * time, each step starting the next only on success. Each image control sets number_image before
 * the picker opens, so the shared onActivityResult knows which bitmap and URI field to fill.
 * Common.ID must be set before the upload chain starts because it prefixes every storage path. The
 * last step saves the session to preferences and opens the next screen.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.Constans.Tiposervicio_Adapter;
import com.quasaza.drivers.conductor.Model.User;
import com.quasaza.drivers.conductor.utils.MobUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Form state lives in fields that are shared between the click handlers, the activity and
 * permission results, and the asynchronous task callbacks. The GoogleApiClient connection-failure
 * listener it implements is answered by an empty method.
 */
public class MainRegister extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    Button btnRegister;
    /**
     * Form inputs. Registration checks that edtemail, edtnombre, edtclave, edttelefono, edtmarca,
     * edtaño, edtplaca and edtcolor are non-empty. edtconcesionaria, edtmodelo and edtcertificado
     * may stay blank and are stored as they are.
     */
    EditText edtnombre, edtemail, edtclave, edtplaca,edttelefono, edtmarca, edtcolor, edtaño,edtmodelo,edtconcesionaria, edtcertificado;
    FirebaseAuth auth;

    FirebaseDatabase db;
    /**
     * Points at the "Chofer" node. The new driver's record is written under the child named by the
     * auth uid.
     */
    DatabaseReference users;
    Spinner tipo_vehiculo;


    CircleImageView  imagen_perfil, imagen_vehiculo;
    ImageView back_btn,
    imagen_licencia,
            imagen_circulacion,
    imagen_rtv;

    /**
     * These buttons start picking for images 3 to 5, while images 1 and 2 are picked by tapping
     * the circular image views themselves.
     */
    Button image_licencia, image_circulacion, image_rtv;

    FirebaseStorage storage;
    StorageReference storageReference;

    /**
     * Image slot in progress: 1 perfil, 2 vehiculo, 3 licencia, 4 circulacion, 5 rtv. It is set on
     * each click before the picker or permission prompt opens and read later by onActivityResult
     * and startCropImageActivity, so it must stay unchanged across that round trip.
     */
    int number_image;
    /**
     * The latest decoded bitmap per slot, used for the preview and for the fallback file.
     * Validation before registering looks at the uri_ fields, not at these.
     */
    Bitmap decoded_perfil=null;
    Bitmap decoded_vehiculo=null;
    Bitmap decoded_licencia=null;
    Bitmap decoded_circulacion=null;
    Bitmap decoded_rtv=null;

    /**
     * Name of the selected service, taken from nombres by spinner position. It stays empty until
     * the selection listener installed in servicios fires, and registration is refused while it is
     * empty.
     */
    String envia_tipo="";

    DatabaseReference riderInformation;
    /**
     * Holds a picked image while the storage-read permission is being asked for, so
     * onRequestPermissionsResult can resume the crop with it.
     */
    private Uri mCropImageUri;
    Context ctx;


    /**
     * Parallel arrays rebuilt by servicios on every data change. Index i in each of the four
     * describes the same service, and a spinner position indexes them directly.
     */
    String[] nombres;
    String[] detalles;
    String[] capacidades;
    String[] iconos;

    /**
     * Private preferences file "misesion". onCreate reads the time zone from it, and
     * insertando_rtv writes the whole session into it after the last upload.
     */
    SharedPreferences pref;

    /**
     * Stored time-zone string, or "" when none is saved. It is passed to
     * MobUtils.obtenerFechaActual to stamp the record's fecha.
     */
    String zonahoraria;

    /**
     * Request code that consultarPermiso uses when asking for phone-state access.
     */
    static final Integer PHONESTATS=0x1;
    /**
     * Device identifier filled by obtenerIMEI. It is the IMEI or device id where readable,
     * otherwise a UUID built from ANDROID_ID.
     */
    String imei;

    /**
     * The uri_ fields are the five upload sources. Each is set only after a successful crop in
     * onActivityResult and is null until then. The upload chain passes them to putFile in slot
     * order.
     */
    Uri photoURI, uri_perfil,  uri_vehiculo, uri_licencia, uri_circulacion, uri_rtv;

    static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    static final String FILE_NAMING_PREFIX = "JPEG_";
    static final String FILE_NAMING_SUFFIX = "_";
    static final String AUTHORITY_SUFFIX = ".fileprovider";
    static final int REQUEST_TAKE_PHOTO = 1090;

    /**
     * fotografia_conductor and fotografia_vehiculo receive the download URLs captured by the first
     * two upload steps, and insertando_rtv copies both into preferences.
     */
    String primeraLetra, fotografia_conductor, fotografia_vehiculo;
    /**
     * Kept as fields so onDestroy can detach the same listener from the same reference.
     */
    DatabaseReference tiposervice;
    ValueEventListener serviciosListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate, and UNSPECIFIED lets the system choose as
        // usual.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ctx=this;
        edtemail=(EditText)findViewById(R.id.edtEmail);
        edtconcesionaria=(EditText)findViewById(R.id.edtconcesionaria);

        edtnombre=(EditText)findViewById(R.id.edtnombre);
        edtnombre.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        edtclave=(EditText)findViewById(R.id.edtclave);
        edttelefono=(EditText)findViewById(R.id.edttelefono);

        edtplaca=(EditText)findViewById(R.id.edtPlaca);
        edtcertificado=(EditText)findViewById(R.id.edtcertificado);
        // setFilters replaces any filters declared in the layout, so the plate keeps only the
        // upper-case filter. The same applies to modelo, color, año and marca below.
        edtplaca.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        edtmodelo=(EditText)findViewById(R.id.edtmodelo);
        edtmodelo.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        imagen_perfil=(CircleImageView)findViewById(R.id.imagen_perfil);
        imagen_vehiculo=(CircleImageView)findViewById(R.id.imagen_vehivulo);
        back_btn=(ImageView)findViewById(R.id.back_btn);
        imagen_licencia=(ImageView)findViewById(R.id.imagen_licencia);
        imagen_circulacion=(ImageView)findViewById(R.id.imagen_circulacion);
        imagen_rtv=(ImageView)findViewById(R.id.imagen_rtv);

        image_licencia=(Button)findViewById(R.id.image_licencia);
        image_circulacion=(Button)findViewById(R.id.image_circulacion);
        image_rtv=(Button)findViewById(R.id.image_rtv);

        // Uses the application context so the preferences are not tied to this activity instance.
        pref = getApplicationContext().getSharedPreferences("misesion",Context.MODE_PRIVATE);
        storage=FirebaseStorage.getInstance();
        storageReference=storage.getReference();

        zonahoraria=pref.getString(getString(R.string.zona_horaria),"");



        // The handlers for all five images follow one pattern. Each records its slot, and outside
        // tests it either asks for camera permission or opens the library's picker. Under
        // MobUtils.isRunningTest it shows a generated bitmap straight away. That path sets only
        // the bitmap and not the slot's uri_ field.
        imagen_perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number_image=1;
                if (!MobUtils.isRunningTest()) {
                    // When the camera permission must be granted explicitly, the picker waits.
                    // onRequestPermissionsResult opens it on grant, and number_image is already
                    // set for that later result.
                    if (CropImage.isExplicitCameraPermissionRequired(MainRegister.this)) {
                        ActivityCompat.requestPermissions(MainRegister.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

                    } else {
                        // The chooser's result comes back to onActivityResult with
                        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                        CropImage.startPickImageActivity(MainRegister.this);
                    }
                } else {
                    decoded_perfil = MobUtils.generateBitmap(ctx);
                    imagen_perfil.setImageBitmap(decoded_perfil);
                }
            }
        });




        // Slot 2, the vehicle photo. Like slot 1 it is cropped with a fixed aspect ratio, because
        // startCropImageActivity treats slots up to 2 that way.
        imagen_vehiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number_image=2;
                if (!MobUtils.isRunningTest()) {
                    if (CropImage.isExplicitCameraPermissionRequired(MainRegister.this)) {
                        ActivityCompat.requestPermissions(MainRegister.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

                    } else {
                        CropImage.startPickImageActivity(MainRegister.this);
                    }
                } else {
                    decoded_vehiculo = MobUtils.generateBitmap(ctx);
                    imagen_vehiculo.setImageBitmap(decoded_vehiculo);
                }

            }
        });

        // Slot 3. Slots 3 to 5 get a free aspect ratio and rotation in the crop screen.
        image_licencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number_image=3;

                if (!MobUtils.isRunningTest()) {
                    if (CropImage.isExplicitCameraPermissionRequired(MainRegister.this)) {
                        ActivityCompat.requestPermissions(MainRegister.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

                    } else {
                        CropImage.startPickImageActivity(MainRegister.this);
                    }
                } else {
                    decoded_licencia = MobUtils.generateBitmap(ctx);
                    imagen_licencia.setImageBitmap(decoded_licencia);
                }
            }
        });

        // Slot 4. Its image is uploaded to the storage path ending in "matricula.jpg".
        image_circulacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number_image=4;
                if (!MobUtils.isRunningTest()) {
                    if (CropImage.isExplicitCameraPermissionRequired(MainRegister.this)) {
                        ActivityCompat.requestPermissions(MainRegister.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

                    } else {
                        CropImage.startPickImageActivity(MainRegister.this);
                    }
                } else {
                    decoded_circulacion = MobUtils.generateBitmap(ctx);
                    imagen_circulacion.setImageBitmap(decoded_circulacion);
                }
            }
        });

        // Slot 5, the last image uploaded by the chain.
        image_rtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number_image=5;
                if (!MobUtils.isRunningTest()) {
                    if (CropImage.isExplicitCameraPermissionRequired(MainRegister.this)) {
                        ActivityCompat.requestPermissions(MainRegister.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

                    } else {
                        CropImage.startPickImageActivity(MainRegister.this);
                    }
                } else {
                    decoded_rtv = MobUtils.generateBitmap(ctx);
                    imagen_rtv.setImageBitmap(decoded_rtv);
                }
            }
        });


        // The on-screen back arrow goes through onBackPressed, so it shows the same confirmation
        // dialog as the system back key.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                onBackPressed();

            }
        });

        edtcolor=(EditText)findViewById(R.id.edtColor);
        edtcolor.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        edtaño=(EditText)findViewById(R.id.edtaño);
        edtaño.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        edtmarca=(EditText)findViewById(R.id.edtmarca);
        edtmarca.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        tipo_vehiculo=(Spinner)findViewById(R.id.spinnertipo);
        // Starts listening to the service list. The spinner stays empty until the first snapshot
        // arrives.
        servicios();

            // A placeholder listener. servicios installs a working one each time its data arrives,
            // and that one sets envia_tipo.
            tipo_vehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



        //Paper
        Paper.init(this);

        //Firebase
        auth = FirebaseAuth.getInstance();
        // Both this reference and riderInformation below name the same "Chofer" node.
        db = FirebaseDatabase.getInstance();
        users = db.getReference("Chofer");

        // Asks for phone-state access, or reads the identifier at once when access was already
        // granted.
        consultarPermiso(Manifest.permission.READ_PHONE_STATE,PHONESTATS);

        riderInformation = FirebaseDatabase.getInstance().getReference("Chofer");

        btnRegister=(Button)findViewById(R.id.register_button);

        // The checks run in a fixed order, and the first empty or invalid input shows a toast and
        // returns before any network call. Only when every check passes is the button disabled and
        // the account created.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (TextUtils.isEmpty(edtemail.getText().toString())) {
                    Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (TextUtils.isEmpty(edtnombre.getText().toString())) {
                        Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The length test rejects 6 characters or fewer. For example, "abcdef" (6)
                        // is refused and "abcdefg" (7) is accepted.
                        if (TextUtils.isEmpty(edtclave.getText().toString()) || edtclave.getText().toString().length() <= 6) {
                            Toast.makeText(MainRegister.this, "Ingresar contraseña de mas de 6 digitos", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (TextUtils.isEmpty(edttelefono.getText().toString())) {
                                Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                if (TextUtils.isEmpty(edtmarca.getText().toString())) {
                                    Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    if (TextUtils.isEmpty(edtaño.getText().toString())) {
                                        Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                                        return;
                                    } else {

                                        // envia_tipo is set only through the spinner listener that
                                        // servicios installs, so this also fails while the service
                                        // list has not loaded.
                                        if (envia_tipo.equals("")) {
                                            Toast.makeText(MainRegister.this, "Seleccione Tipo de Automovil", Toast.LENGTH_SHORT).show();
                                            return;
                                        } else {

                                            if (TextUtils.isEmpty(edtplaca.getText().toString())) {
                                                Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                                                return;
                                            } else {
                                                // Each image counts as given once onActivityResult
                                                // has stored its URI. A failed or cancelled crop
                                                // leaves the field null and stops registration here.
                                                if (uri_perfil == null || uri_perfil.equals("")) {
                                                    Toast.makeText(MainRegister.this, "Porfavor suba imagen de perfil", Toast.LENGTH_SHORT).show();
                                                    return;
                                                } else {
                                                    if (uri_vehiculo == null || uri_vehiculo.equals("")) {
                                                        Toast.makeText(MainRegister.this, "Porfavor suba imagen de su vehiculo", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    } else {
                                                        if (uri_licencia == null || uri_licencia.equals("")) {
                                                            // Slot 3 (uri_licencia) is asked for under the DNI
                                                            // label, slot 4 (uri_circulacion) under SOAT, and
                                                            // slot 5 (uri_rtv) under licencia. The upload
                                                            // dialogs use the same labels.
                                                            Toast.makeText(MainRegister.this, "Porfavor suba imagen de su DNI", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        } else {

                                                            if (uri_circulacion == null || uri_circulacion.equals("")) {
                                                                Toast.makeText(MainRegister.this, "Porfavor suba imagen de SOAT", Toast.LENGTH_SHORT).show();
                                                                return;
                                                            } else {

                                                                if (uri_rtv == null || uri_rtv.equals("")) {
                                                                    Toast.makeText(MainRegister.this, "Porfavor suba imagen de licencia", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                } else {
                                                                    if (TextUtils.isEmpty(edtcolor.getText().toString())) {
                                                                        Toast.makeText(MainRegister.this, getString(R.string.llenarcampos), Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    } else {


                                                                        // The button is disabled so a second tap cannot
                                                                        // start another account creation. It is re-enabled
                                                                        // only on the failure paths, while success leaves
                                                                        // this screen.
                                                                        btnRegister.setText("Registrando..");
                                                                        btnRegister.setEnabled(false);
                                                                        // On success the new account is also signed in, so
                                                                        // getCurrentUser() in the callbacks below returns
                                                                        // it.
                                                                        auth.createUserWithEmailAndPassword(edtemail.getText().toString(), edtclave.getText().toString())
                                                                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                                                                    @Override
                                                                                    public void onSuccess(AuthResult authResult) {

                                                                                        // Seconds since the epoch, cast to int for the
                                                                                        // record. A value such as 1,700,000,000 is below
                                                                                        // Integer.MAX_VALUE (2,147,483,647).
                                                                                        long currentTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                                                                                        // Every avatar field starts empty and is filled one
                                                                                        // at a time by the upload chain. The record starts
                                                                                        // with estado "Pendiente", rates "5", recarga "3"
                                                                                        // and zero for cupon, viaje and timeModificacion.
                                                                                        User user = new User();
                                                                                        user.setEmail(edtemail.getText().toString());
                                                                                        user.setName(edtnombre.getText().toString());
                                                                                        user.setPhone(edttelefono.getText().toString());
                                                                                        user.setModelo(edtmodelo.getText().toString());
                                                                                        user.setPlaca(edtplaca.getText().toString());
                                                                                        user.setColor(edtcolor.getText().toString());
                                                                                        user.setPassword("");
                                                                                        user.setEstado("Pendiente");
                                                                                        // A fixed despacho value. insertando_rtv saves the
                                                                                        // same value to preferences under R.string.despacho.
                                                                                        user.setDespacho("David");
                                                                                        user.setConcesionaria(edtconcesionaria.getText().toString());
                                                                                        user.setCupon(0);
                                                                                        user.setRates("5");
                                                                                        // The date is formatted for the stored time zone.
                                                                                        // When no zone was saved, "" is what gets passed.
                                                                                        user.setFecha(MobUtils.obtenerFechaActual(zonahoraria));
                                                                                        user.setTimestamp((int) currentTimestamp);
                                                                                        user.setRecarga("3");
                                                                                        user.setFechaModificacion("");
                                                                                        user.setTimeModificacion(0);
                                                                                        user.setTipo(envia_tipo);
                                                                                        user.setMarca(edtmarca.getText().toString());
                                                                                        user.setAño(edtaño.getText().toString());
                                                                                        user.setCertificado(edtcertificado.getText().toString());
                                                                                        user.setSituacion(false);
                                                                                        user.setViaje(0);
                                                                                        user.setAvatarperfil("");
                                                                                        user.setAvatarvehiculo("");
                                                                                        user.setAvatarcirculacion("");
                                                                                        user.setAvatarlicencia("");
                                                                                        user.setAvatarrtv("");


                                                                                        //Update for Database
                                                                                        users.child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                                                                .setValue(user)
                                                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                                    // The upload chain starts only after the record
                                                                                                    // exists, because each step updates a child of this
                                                                                                    // record with updateChildren.
                                                                                                    @Override
                                                                                                    public void onSuccess(Void unused) {


                                                                                                        // Must be set before insertando_perfil, since every
                                                                                                        // storage path in the chain begins with Common.ID.
                                                                                                        Common.ID = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                                                                                        // First link of the chain perfil, vehiculo,
                                                                                                        // licencia, circulacion, rtv. Each link calls the
                                                                                                        // next only after its own database update succeeds.
                                                                                                        insertando_perfil();


                                                                                                    }
                                                                                                }).addOnFailureListener(new OnFailureListener() {
                                                                                            @Override
                                                                                            public void onFailure(@NonNull Exception e) {
                                                                                                // Without its record the account is of no use: it goes, so the driver can register again.
                                                                                                FirebaseAuth.getInstance().getCurrentUser().delete();
                                                                                                // The button is restored so the form can be sent
                                                                                                // again.
                                                                                                btnRegister.setText("Registrarse");
                                                                                                btnRegister.setEnabled(true);
                                                                                                Toast.makeText(MainRegister.this, "Autenticacion Fallida", Toast.LENGTH_SHORT).show();
                                                                                            }
                                                                                        });


                                                                                    }
                                                                                })

                                                                                .addOnFailureListener(new OnFailureListener() {
                                                                                    @Override
                                                                                    public void onFailure(@NonNull Exception e) {
                                                                                        // Any error other than a user collision re-enables
                                                                                        // the form and stops. A collision means the email
                                                                                        // already has an account, so the user is sent to
                                                                                        // MainActivity and this screen closes with its
                                                                                        // button still disabled.
                                                                                        if (!(e instanceof FirebaseAuthUserCollisionException)) {
                                                                                            btnRegister.setText("Registrarse");
                                                                                            btnRegister.setEnabled(true);
                                                                                            Toast.makeText(MainRegister.this, "Verifique su correo y conectividad a internet", Toast.LENGTH_SHORT).show();
                                                                                            return;
                                                                                        }
                                                                                        Toast.makeText(MainRegister.this, getString(R.string.usuarioyaregistrado), Toast.LENGTH_SHORT).show();
                                                                                        Intent home = new Intent(MainRegister.this, MainActivity.class);
                                                                                        startActivity(home);
                                                                                        finish();
                                                                                    }
                                                                                });

                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


    }


    /**
     * Asks for storage access only when isPermissionGranted reports it missing.
     */
    public void takePermissions() {
        if (!isPermissionGranted()) {
            takePermission();
        }
    }


    private boolean isPermissionGranted() {
        // Exactly on API 30 (R) the check is all-files access. Every other level checks
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void takePermission() {
        // Opens this app's page for all-files access. If starting it throws, it falls back to the
        // general all-files settings screen. onActivityResult here reacts only to the picker and
        // crop codes, not to 100.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 100);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 100);
            }

        } else {
            // Runtime prompt with request code 101. onRequestPermissionsResult here acts only on
            // the two crop-related codes.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker's result. It is acted on only when the user finished the picker with
        // RESULT_OK.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Gives the URI of the gallery choice, or of the camera capture when the camera was
            // used.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // The result is handled in onRequestPermissionsResult under
                // PICK_IMAGE_PERMISSIONS_REQUEST_CODE, which resumes with mCropImageUri.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }


        // The crop result. number_image chooses which slot's bitmap, preview and URI are replaced,
        // and each of the five blocks below repeats the same steps.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop falls through with no field changed, so a slot keeps its earlier
            // image if it had one.
            if (resultCode == RESULT_OK) {


                if (number_image == 1) {
                    try {
                        // Reads the full cropped image back from the URI the crop activity
                        // returned.
                        decoded_perfil = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                result.getUri());

                        imagen_perfil.setImageBitmap(decoded_perfil);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // createScaledBitmap ignores the aspect ratio, so a 1200x600 crop becomes
                        // 800x800 here. The JPEG written into baos is not read afterwards. The
                        // gallery copy below is made from this resized bitmap.
                        Bitmap resized= Bitmap.createScaledBitmap(decoded_perfil, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24 and up the resized image is added to the device gallery,
                            // titled "IMG_" plus the current date text, and its returned content
                            // URI becomes the upload source.
                            String pathuri = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "IMG_" + Calendar.getInstance().getTime(), null);
                            // When the gallery insert returns null, the image goes to a private
                            // file instead. bitmapToUriConverter scales it to 200x200, so that
                            // upload is smaller than the 800x800 gallery copy.
                            uri_perfil = pathuri != null ? Uri.parse(pathuri) : bitmapToUriConverter(decoded_perfil);

                        } else {
                            // Below API 24 the upload source is always the 200x200 private file.
                            uri_perfil = bitmapToUriConverter(decoded_perfil);
                        }
                    } catch (IOException ex) {
                        // On a read failure the slot's uri_ field keeps its old value, which is
                        // null for a first attempt, so registration stays blocked.
                        ex.printStackTrace();
                    }
                }

                // Slot 2, handled the same way. The chain later uploads it to "vehiculo.jpg".
                if (number_image == 2) {
                    try {
                        decoded_vehiculo = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                result.getUri());
                        imagen_vehiculo.setImageBitmap(decoded_vehiculo);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Bitmap resized= Bitmap.createScaledBitmap(decoded_vehiculo, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pathuri = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "IMG_" + Calendar.getInstance().getTime(), null);
                            uri_vehiculo = pathuri != null ? Uri.parse(pathuri) : bitmapToUriConverter(decoded_vehiculo);
                        }else {
                            uri_vehiculo = bitmapToUriConverter(decoded_vehiculo);
                            }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }


                // Slot 3. Its crop had a free ratio, but the gallery copy is still forced to
                // 800x800.
                if (number_image == 3) {
                    try {
                        decoded_licencia = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                result.getUri());
                        imagen_licencia.setImageBitmap(decoded_licencia);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Bitmap resized= Bitmap.createScaledBitmap(decoded_licencia, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pathuri = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "IMG_" + Calendar.getInstance().getTime(), null);
                            uri_licencia = pathuri != null ? Uri.parse(pathuri) : bitmapToUriConverter(decoded_licencia);
                        }else {
                            uri_licencia = bitmapToUriConverter(decoded_licencia);

                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // Slot 4, uploaded later to the path ending in "matricula.jpg".
                if (number_image == 4) {
                    try {
                        decoded_circulacion = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                result.getUri());
                        imagen_circulacion.setImageBitmap(decoded_circulacion);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Bitmap resized= Bitmap.createScaledBitmap(decoded_circulacion, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pathuri = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "IMG_" + Calendar.getInstance().getTime(), null);
                            uri_circulacion = pathuri != null ? Uri.parse(pathuri) : bitmapToUriConverter(decoded_circulacion);
                        }else {
                            uri_circulacion = bitmapToUriConverter(decoded_circulacion);
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }


                // Slot 5, uploaded last by insertando_rtv.
                if (number_image == 5) {
                    try {
                        decoded_rtv = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                result.getUri());
                        imagen_rtv.setImageBitmap(decoded_rtv);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Bitmap resized= Bitmap.createScaledBitmap(decoded_rtv, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pathuri = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "IMG_" + Calendar.getInstance().getTime(), null);
                            uri_rtv = pathuri != null ? Uri.parse(pathuri) : bitmapToUriConverter(decoded_rtv);
                        }else {
                            uri_rtv = bitmapToUriConverter(decoded_rtv);
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }

        // The codes are passed on to the superclass after this class has handled them.
        super.onActivityResult(requestCode, resultCode, data);
    }
    public Uri bitmapToUriConverter(Bitmap mBitmap) {
        Uri uri = null;
        try {

            BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inSampleSize = Common.calculateInSampleSize(mBitmapOptions, 100, 100);
            mBitmapOptions.inJustDecodeBounds = false;

            Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, 200, 200, true);
            // The name uses a random int, which may be negative, for example "Image-12345.jpeg". A
            // repeated number overwrites the earlier file, because MODE_PRIVATE truncates it.
            File mFile = new File(this.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");
            // openFileOutput writes into the same getFilesDir() directory that mFile names. That
            // is why Uri.fromFile(mFile) below points at the file just written.
            FileOutputStream fileOutputStream = openFileOutput(mFile.getName(), Context.MODE_PRIVATE);

            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();

            // Set only after the stream is flushed and closed. Any exception before this leaves
            // uri null.
            uri = Uri.fromFile(mFile);
        } catch (Exception e) {
            Log.e("Your Error Message", "" + e.getMessage());
        }
        return uri;
    }

    /**
     * Start crop image activity for the given image.
     */
    public void startCropImageActivity(Uri imageUri) {

        // Slots 1 and 2 (profile and vehicle) get a fixed aspect ratio. The crop shape is a
        // rectangle from API 28 (P) onward and an oval before that.
        if(number_image<=2){
            CropImage.activity(imageUri).setCropShape(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P?  CropImageView.CropShape.RECTANGLE:CropImageView.CropShape.OVAL)
                    .setFixAspectRatio(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
        } else {
            // Slots 3 to 5 get a free aspect ratio and rotation. Both sides of the version test
            // choose RECTANGLE, so the shape is rectangular on every version.
            CropImage.activity(imageUri)
                    .setCropShape(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P?  CropImageView.CropShape.RECTANGLE:CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(false)
                    .setAllowRotation(true)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(MainRegister.this);
        }


    }

    ////////maneja los permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reply to the camera prompt raised by the image clicks. On grant the picker opens for the
        // slot already stored in number_image. A denial only shows a toast.
        if(requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(MainRegister.this, "Permiso cancelado", Toast.LENGTH_SHORT).show();
            }
        }

        // Reply to the storage prompt raised in onActivityResult. It resumes cropping only when
        // the stored URI is present and the first result is a grant.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(MainRegister.this, "Permiso cancelado", Toast.LENGTH_SHORT).show();
            }
        }


    }



    /** A failed upload or URL fetch closes the step's dialog and says so; the chain stops there. */
    private OnFailureListener falloSubida(final ProgressDialog mDialog) {
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Closes the step's dialog. Since that dialog is not cancelable, this is what
                // frees the screen after a failure.
                mDialog.dismiss();
                Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * First upload step. It shows a non-cancelable dialog and uploads uri_perfil to Common.ID +
     * "/perfil.jpg". It then fetches the download URL, writes it to "avatarperfil" with
     * updateChildren so the other record fields stay as they are, and on success calls
     * insertando_vehiculo.
     */
    public void insertando_perfil(){
        final ProgressDialog mDialog=new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.subiendoimagenperfil));
        mDialog.setCancelable(false);
        mDialog.show();

        // The storage path is built from Common.ID, while the database path below uses the current
        // user's uid. Both hold the same uid, set in the registration callback.
        StorageReference imageFolder = storageReference.child(Common.ID + "/perfil" + ".jpg");
        imageFolder.putFile(uri_perfil)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Map<String, Object> avatarAuto = new HashMap<>();
                                avatarAuto.put("avatarperfil", uri.toString());

                                // Kept for insertando_rtv, which saves it in preferences at the
                                // end of the chain.
                                fotografia_conductor=uri.toString();

                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .updateChildren(avatarAuto)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // The chain moves on only when the database write
                                                // succeeds. Otherwise it stops with a toast and the
                                                // dialog closed.
                                                if (task.isSuccessful()) {
                                                    mDialog.dismiss();

                                                    insertando_vehiculo();

                                                } else {
                                                    mDialog.dismiss();
                                                    Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        });

                            }
                        }).addOnFailureListener(falloSubida(mDialog));
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percent done as a double. For example, 512,000 of 1,024,000 bytes gives 50.0,
                // and the message reads as the resource text followed directly by "50.0%".
                double progress = (100.0*taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount();
                mDialog.setMessage(getString(R.string.subiendoimagenperfil)+progress+"%");
            }
        }).addOnFailureListener(falloSubida(mDialog));

    }

    /**
     * Second step. It uploads uri_vehiculo to Common.ID + "/vehiculo.jpg", writes "avatarvehiculo"
     * and keeps the URL in fotografia_vehiculo, then calls insertando_licencia.
     */
    public void insertando_vehiculo(){

        final ProgressDialog mDialog=new ProgressDialog(this);
        mDialog.setMessage("Subiendo imagen de vehiculo");
        mDialog.setCancelable(false);
        mDialog.show();

        StorageReference imageFolder = storageReference.child(Common.ID + "/vehiculo" + ".jpg");
        imageFolder.putFile(uri_vehiculo)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Map<String, Object> avatarAuto = new HashMap<>();
                                avatarAuto.put("avatarvehiculo", uri.toString());
                                fotografia_vehiculo=uri.toString();

                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .updateChildren(avatarAuto)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    mDialog.dismiss();

                                                    insertando_licencia();

                                                } else {
                                                    mDialog.dismiss();
                                                    Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        });

                            }
                        }).addOnFailureListener(falloSubida(mDialog));
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0*taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount();
                mDialog.setMessage("Subiendo imagen de vehiculo.."+progress+"%");
            }
        }).addOnFailureListener(falloSubida(mDialog));

}

    /**
     * Third step. It uploads uri_licencia to "licencia.jpg" and writes "avatarlicencia". Its URL
     * is not kept in a field. It then calls insertando_circulacion.
     */
    public void insertando_licencia(){

        final ProgressDialog mDialog=new ProgressDialog(this);
        mDialog.setMessage("Subiendo imagen de Documento");
        mDialog.setCancelable(false);
        mDialog.show();

        StorageReference imageFolder = storageReference.child(Common.ID + "/licencia" + ".jpg");
        imageFolder.putFile(uri_licencia)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Map<String, Object> avatarAuto = new HashMap<>();
                                avatarAuto.put("avatarlicencia", uri.toString());

                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .updateChildren(avatarAuto)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    mDialog.dismiss();

                                                    insertando_circulacion();

                                                } else {
                                                    mDialog.dismiss();
                                                    Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        });

                            }
                        }).addOnFailureListener(falloSubida(mDialog));
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0*taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount();
                mDialog.setMessage("Subiendo imagen de Documento.."+progress+"%");
            }
        }).addOnFailureListener(falloSubida(mDialog));

    }

    /**
     * Fourth step. It uploads uri_circulacion to the path ending in "matricula.jpg", writes
     * "avatarcirculacion", then calls insertando_rtv.
     */
    public void insertando_circulacion(){

        final ProgressDialog mDialog=new ProgressDialog(this);
        mDialog.setMessage("Subiendo imagen de SOAT");
        mDialog.setCancelable(false);
        mDialog.show();

        StorageReference imageFolder = storageReference.child(Common.ID + "/matricula" + ".jpg");
        imageFolder.putFile(uri_circulacion)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Map<String, Object> avatarAuto = new HashMap<>();
                                avatarAuto.put("avatarcirculacion", uri.toString());

                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .updateChildren(avatarAuto)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    mDialog.dismiss();

                                                    insertando_rtv();

                                                } else {
                                                    mDialog.dismiss();
                                                    Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        });

                            }
                        }).addOnFailureListener(falloSubida(mDialog));
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0*taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount();
                mDialog.setMessage("Subiendo imagen de SOAT.."+progress+"%");
            }
        }).addOnFailureListener(falloSubida(mDialog));

    }

    /**
     * Final step. It uploads uri_rtv to "rtv.jpg" and writes "avatarrtv". Only after that write
     * succeeds does it store the messaging token, save the session and move to NuevoChofer2.
     */
    public void insertando_rtv(){

        final ProgressDialog mDialog=new ProgressDialog(this);
        mDialog.setMessage("Subiendo imagen de licencia");
        mDialog.setCancelable(false);
        mDialog.show();

        StorageReference imageFolder = storageReference.child(Common.ID + "/rtv" + ".jpg");
        imageFolder.putFile(uri_rtv)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                Map<String, Object> avatarAuto = new HashMap<>();
                                avatarAuto.put("avatarrtv", uri.toString());

                                FirebaseDatabase.getInstance().getReference("Chofer")
                                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .updateChildren(avatarAuto)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {



                                                    // The token update runs in the background and is not
                                                    // awaited. Its callback may arrive after this
                                                    // activity has finished.
                                                    updateFirebaseToken();
                                                    mDialog.dismiss();

                                                    Intent intent = new Intent(MainRegister.this, NuevoChofer2.class);
                                                    Toast.makeText(MainRegister.this, "Subida exitosa..!", Toast.LENGTH_SHORT).show();
                                                    ///GUARDAR sesion
                                                    SharedPreferences.Editor editor = pref.edit();
                                                    // The session is saved under string-resource keys
                                                    // using the values still in the form. The clave
                                                    // entry holds the password as typed, while the
                                                    // database record stores it blank.
                                                    editor.putString(getString(R.string.despacho), "David");
                                                    editor.putString(getString(R.string.certificado),  edtcertificado.getText().toString());
                                                    editor.putString(getString(R.string.correo), edtemail.getText().toString());
                                                    editor.putString(getString(R.string.clave),  edtclave.getText().toString());
                                                    editor.putString(getString(R.string.nombre_conductor), edtnombre.getText().toString());
                                                    editor.putString(getString(R.string.vehiculo_conductor), envia_tipo);
                                                    editor.putString(getString(R.string.fotografia_conductor), fotografia_conductor);
                                                    editor.putString(getString(R.string.fotografia_vehiculo), fotografia_vehiculo);
                                                    editor.putString(getString(R.string.telefono_conductor), edttelefono.getText().toString());
                                                    editor.putString(getString(R.string.marca_conductor), edtmarca.getText().toString());
                                                    editor.putString(getString(R.string.modelo_conductor), edtmodelo.getText().toString());
                                                    editor.putString(getString(R.string.color_conductor), edtcolor.getText().toString());
                                                    editor.putString(getString(R.string.concesionario_conductor), edtconcesionaria.getText().toString());
                                                    editor.putString(getString(R.string.placa_conductor), edtplaca.getText().toString());
                                                    editor.putString(getString(R.string.año_conductor), edtaño.getText().toString());
                                                    // Fixed starting values: zero trips, a commission of
                                                    // "2.00" and a rating of "5", matching the record's
                                                    // rates.
                                                    editor.putString(getString(R.string.viaje_conductor), "0");
                                                    editor.putString(getString(R.string.comision_conductor), "2.00");
                                                    editor.putString(getString(R.string.calificacion_conductor), "5");
                                                    // The same uid used as the record key and as
                                                    // Common.ID.
                                                    editor.putString(getString(R.string.id_conductor),FirebaseAuth.getInstance().getCurrentUser().getUid());
                                                    // commit writes synchronously, so the session is on
                                                    // disk before the next screen starts.
                                                    editor.commit();

                                                    intent.putExtra("nombre", edtnombre.getText().toString());
                                                    startActivity(intent);
                                                    // Finishing removes the registration form from the
                                                    // back stack.
                                                    finish();
                                                } else {
                                                    mDialog.dismiss();
                                                    Toast.makeText(MainRegister.this, "Error en la subida!", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        });

                            }
                        }).addOnFailureListener(falloSubida(mDialog));
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0*taskSnapshot.getBytesTransferred())/taskSnapshot.getTotalByteCount();
                mDialog.setMessage("Subiendo imagen de licencia.."+progress+"%");
            }
        }).addOnFailureListener(falloSubida(mDialog));

    }


    /**
     * Keeps the vehicle-type spinner in step with the "Servicios" node. On every change it
     * rebuilds the four arrays from children whose Status is true, in snapshot order, then
     * installs a fresh selection listener and adapter. The listener stays attached until
     * onDestroy.
     */
    public void servicios(){

        tiposervice=FirebaseDatabase.getInstance().getReference("Servicios");

        serviciosListener = tiposervice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {


                List<String> listanombres = new ArrayList<String>();
                List<String> listadetalles = new ArrayList<String>();
                List<String> listacapacidades = new ArrayList<String>();
                List<String> listaiconos = new ArrayList<String>();

                for (DataSnapshot ds:snapshot.getChildren()) {
                    // Only active services are offered. For example, children with Status true,
                    // false and true give two spinner rows, the first and the third.
                    boolean status=ds.child("Status").getValue(boolean.class);
                    if(status){

                        listanombres.add(ds.child("Nombre").getValue(String.class));
                        listadetalles.add(ds.child("Detalle").getValue(String.class));
                        listacapacidades.add(ds.child("Capacidad").getValue(String.class));
                        listaiconos.add(ds.child("Icono").getValue(String.class));

                    }

                }
                // Each toArray call fills the presized array and returns it, so the field ends up
                // exactly the list's size.
                nombres = new String[listanombres.size()];
                nombres = listanombres.toArray(nombres);

                detalles = new String[listadetalles.size()];
                detalles = listadetalles.toArray(detalles);

                capacidades = new String[listacapacidades.size()];
                capacidades = listacapacidades.toArray(capacidades);

                iconos = new String[listaiconos.size()];
                iconos = listaiconos.toArray(iconos);

                // The listener reads the field nombres when an item is selected. Because each
                // update reassigns that field, a position always maps into the current list.
                tipo_vehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // The selected position indexes nombres, so this name becomes the record's
                        // tipo and the saved vehiculo_conductor.
                        envia_tipo=nombres[position];

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Builds the spinner adapter from the four arrays of the current snapshot.
                Tiposervicio_Adapter customAdapter = new Tiposervicio_Adapter(getApplicationContext(), iconos, nombres, detalles, capacidades);
                tipo_vehiculo.setAdapter(customAdapter);
            }

            // A cancelled listen leaves the arrays and spinner as they were last set.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Detaching here stops later "Servicios" updates from reaching this screen's spinner after
        // it is destroyed.
        tiposervice.removeEventListener(serviciosListener);
        super.onDestroy();
    }

    /**
     * Fetches the current messaging token, stores it in Common.TOKEN_FB, and writes it as "token"
     * into the driver's record. A failed fetch returns silently, while a failed database write
     * shows a short error toast.
     */
    private void updateFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Common.TOKEN_FB = task.getResult();

                        Map<String, Object> hashMap = new HashMap<>();
                        // A blank token leaves the map empty, so the update below then changes no
                        // field.
                        if (!TextUtils.isEmpty(token)) {
                            hashMap.put("token", token);
                        }

                        FirebaseDatabase.getInstance().getReference()
                                .child("Chofer")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .updateChildren(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                } else {
                                    Toast.makeText(MainRegister.this, "Estado: " + "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The back key and back arrow always show this dialog instead of the default back behavior.
     * "Si" opens MainActivity and closes this screen, and "Cerrar" only finishes. Because the
     * dialog is cancelable, tapping outside it or pressing back again keeps the user here.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Regresar sin registrarse?");
        builder.setCancelable(true);

        builder.setNegativeButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent login = new Intent(MainRegister.this, MainActivity.class);
                        startActivity(login);
                        finish();
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(
                "Cerrar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();


    }


    /**
     * No action is taken when a Google API client connection fails.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses keep the default handling. The back key still ends in onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for the given permission when it is missing, and both branches make the same request
     * with the given code. When the permission is already granted, it reads the identifier
     * straight away through obtenerIMEI.
     */
    private void consultarPermiso(String permiso, Integer requestCode) {

        if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) { //No se tiene Permiso

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permiso)) {
                ActivityCompat.requestPermissions(this, new String[]{permiso}, requestCode); //Solicitar el Permiso al usuario
            } else {

                ActivityCompat.requestPermissions(this, new String[]{permiso}, requestCode);
            }
        } else {

            imei = obtenerIMEI(); //Se obtiene el IMEI de Usuario
        }


    }

    /**
     * Reads a device identifier into imei and returns it. On API 26 and up it uses getImei, and
     * when that throws it builds a name-based UUID from ANDROID_ID. Below API 26 it uses
     * getDeviceId. Without phone-state permission it asks with code 1010 and returns the current
     * imei, which may be null.
     */
    private String obtenerIMEI() {

        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                if (telephoneManager != null) {
                    try {
                        imei = telephoneManager.getImei(); //Para Conseguir el IMEI desde el TelephoneMAnager

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Sin acceso al IMEI se usa un UUID derivado del ANDROID_ID
                        final String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                        UUID uuid = null;

                        try {
                            // nameUUIDFromBytes always returns the same UUID for the same
                            // ANDROID_ID, so a given device and app keep one value.
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        } catch (UnsupportedEncodingException unsupportedEncodingException) {
                            unsupportedEncodingException.printStackTrace();
                        }
                        imei = uuid.toString();
                    }
                }


            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
            }


        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (telephoneManager != null) {
                    imei = telephoneManager.getDeviceId();
                }


            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
            }
        }
        // Logs the value under the "IMEI" tag. String concatenation turns a null value into the
        // text "null".
        Log.e("IMEI", "" + imei);
        return imei;
    }




}
