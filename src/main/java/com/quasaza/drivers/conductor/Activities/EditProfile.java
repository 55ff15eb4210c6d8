/*
 * Shows the driver's stored profile and vehicle data and lets the driver edit text fields or
 * replace the profile or vehicle photo. Values are read from the "misesion" SharedPreferences at
 * creation and copied into the views. Tapping a row opens UpdateProfile for that field, and the
 * returned text is written back into the view. A photo tap sets number_image and then runs a chain
 * of callbacks: optional camera permission, image picker, optional storage permission, cropper,
 * and finally decoding and upload. The image goes to Firebase Storage, its download URL is merged
 * into the driver's node under "Chofer" in the Realtime Database, and on success the URL is saved
 * in preferences and MainActivity is reopened.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;
import com.quasaza.drivers.conductor.utils.MobUtils;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The activity itself is the click listener for the editable rows, so onClick below dispatches on
 * the tapped view's id.
 */
public class EditProfile extends AppCompatActivity implements View.OnClickListener {
    private static String TAG = "EditProfile";
    public Context context = this;
    public Activity activity = this;
    /**
     * These are static, so the last measured screen size in pixels is shared by every instance and
     * is readable from other classes; onCreate writes them and nothing in this class reads them.
     */
    public static int deviceHeight;
    public static int deviceWidth;
    TextView txtHeaderMob, email, first_name, mobile_no, txtHeaderName, placa,color,modelo,marca;
    ImageView backArrow, profile_Image,vehiculo_Image;
    RecyclerView locationRecycler;
    Boolean isInternet;
    SharedPreferences pref;

    /**
     * Marks which photo the current pick and crop flow targets: 1 for the profile photo, 2 for the
     * vehicle photo. It is set on tap and read only when the crop result arrives, so a second tap
     * before the first flow finishes redirects that flow.
     */
    int number_image;

    /**
     * Holds the picked image while the storage permission request is pending, so
     * onRequestPermissionsResult can start the crop with it.
     */
    private Uri mCropImageUri;
    /**
     * uri_perfil and uri_vehiculo are the upload sources built from the cropped bitmaps. The
     * ingresafoto* methods read these fields instead of taking a parameter, so each field must be
     * set before its method runs.
     */
    Uri pictureUri,uri_vehiculo, uri_perfil;
    Boolean isImageChanged = false;
    LinearLayout layoutName, layoutEmail, layoutMobile,layoutplaca,layoutmodelo,layoutcolor,layoutmarca;
    EditProfile editProfile;
    String foto_perfil,color_vehiculo,año_vehiculo,marca_vehiculo,modelo_vehiculo,placa_vehiculo,foto_vehiculo,nombres,
           telefono, telefono_vehiculo, nombre_conductor, email_conductor;

    private static final int SELECT_PHOTO = 100;
    /**
     * Holds the cropped bitmaps; in test runs they come from MobUtils.generateBitmap instead.
     */
    private Bitmap decoded_perfil = null;
    private Bitmap decoded_vehiculo = null;
    Uri uri;
    String correo;
    FirebaseStorage storage;
    StorageReference storageReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_perfil);
        // With the orientation fixed, rotating the device does not recreate the activity, so field
        // state such as number_image and mCropImageUri survives while the picker and cropper run.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        deviceHeight = displayMetrics.heightPixels;
        deviceWidth = displayMetrics.widthPixels;

        // The fields are read here before findViewByIdandInitialization,
        // because that method copies them into the views.
        pref = getApplicationContext().getSharedPreferences("misesion", Context.MODE_PRIVATE);
        foto_perfil = pref.getString(getString(R.string.fotografia_conductor), "");
        foto_vehiculo = pref.getString(getString(R.string.fotografia_vehiculo), "");
        nombre_conductor = pref.getString(getString(R.string.nombre_conductor), "");
        email_conductor = pref.getString(getString(R.string.correo), "");
        color_vehiculo = pref.getString(getString(R.string.color_conductor), "");
        año_vehiculo = pref.getString(getString(R.string.año_conductor), "");
        marca_vehiculo = pref.getString(getString(R.string.marca_conductor), "");
        modelo_vehiculo = pref.getString(getString(R.string.modelo_conductor), "");
        placa_vehiculo = pref.getString(getString(R.string.placa_conductor), "");
        telefono_vehiculo = pref.getString(getString(R.string.telefono_conductor), "");
        // This call must also come before the listener setup below, since it is what assigns
        // backArrow, profile_Image and vehiculo_Image.
        findViewByIdandInitialization();
        editProfile = this;

        // Root of the default Storage bucket. Both upload methods build child paths from it, so it
        // must be set before any photo flow completes.
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
        // Five of these rows get this activity as their click listener and are handled in onClick;
        // layoutEmail and layoutplaca are looked up with no listener attached here.
        layoutName = (LinearLayout) findViewById(R.id.layoutName);
        layoutEmail = (LinearLayout) findViewById(R.id.layoutEmail);
        layoutMobile = (LinearLayout) findViewById(R.id.layoutMobile);
        layoutplaca = (LinearLayout) findViewById(R.id.layoutplaca);
        layoutcolor = (LinearLayout) findViewById(R.id.layoutcolor);
        layoutmodelo = (LinearLayout) findViewById(R.id.layoutModelo);
        layoutmarca = (LinearLayout) findViewById(R.id.layoutmarca);
        layoutName.setOnClickListener(this);
        layoutMobile.setOnClickListener(this);
        layoutcolor.setOnClickListener(this);
        layoutmodelo.setOnClickListener(this);
        layoutmarca.setOnClickListener(this);
        profile_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In test runs the picker and upload are skipped: a generated bitmap is shown
                // directly and nothing is sent.
                if (!MobUtils.isRunningTest()) {
                    number_image = 1;
                    // Without camera permission, picking is deferred: onRequestPermissionsResult
                    // starts the picker once the permission is granted.
                    if (CropImage.isExplicitCameraPermissionRequired(EditProfile.this)) {
                        //On Marshmallow+ request permissions when needed
                        ActivityCompat.requestPermissions(EditProfile.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        CropImage.startPickImageActivity(EditProfile.this);
                    }
                } else {
                    decoded_perfil = MobUtils.generateBitmap(editProfile);
                    profile_Image.setImageBitmap(decoded_perfil);
                }
            }
        });
        vehiculo_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MobUtils.isRunningTest()) {
                    // Same flow as the profile photo; the value 2 routes the later crop result to
                    // the vehicle view and upload.
                    number_image = 2;
                    if (CropImage.isExplicitCameraPermissionRequired(EditProfile.this)) {
                        //On Marshmallow+ request permissions when needed
                        ActivityCompat.requestPermissions(EditProfile.this, new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        CropImage.startPickImageActivity(EditProfile.this);
                    }
                } else {
                    decoded_vehiculo = MobUtils.generateBitmap(editProfile);
                    vehiculo_Image.setImageBitmap(decoded_vehiculo);
                }
            }
        });
    }

    /**
     * Binds the views and fills them from the fields read in onCreate; the header shows the name
     * and the plate. Photos load through Picasso only when the stored URL is non-empty, so an
     * empty preference leaves the layout's default image in place.
     */
    public void findViewByIdandInitialization() {
        email = (TextView) findViewById(R.id.email);
        marca = (TextView) findViewById(R.id.marca);
        modelo = (TextView) findViewById(R.id.modelo);
        color = (TextView) findViewById(R.id.color);
        placa = (TextView) findViewById(R.id.placa);
        first_name = (TextView) findViewById(R.id.first_name);
        mobile_no = (TextView) findViewById(R.id.mobile_no);
        backArrow = (ImageView) findViewById(R.id.backArrow);
        profile_Image = (ImageView) findViewById(R.id.img_profile);
        vehiculo_Image = (ImageView) findViewById(R.id.img_vehiculo);
        txtHeaderName = (TextView) findViewById(R.id.txtHeaderName);
        txtHeaderMob = (TextView) findViewById(R.id.txtHeaderMob);

        if (foto_perfil != null && !TextUtils.isEmpty(foto_perfil)) {
            Picasso.get().load(foto_perfil).into(profile_Image);
        }
        if (foto_vehiculo != null && !TextUtils.isEmpty(foto_vehiculo)) {
            Picasso.get().load(foto_vehiculo).into(vehiculo_Image);
        }
        mobile_no.setText(telefono_vehiculo);
        email.setText(email_conductor);
        first_name.setText(nombre_conductor);
        marca.setText(marca_vehiculo);
        modelo.setText(modelo_vehiculo);
        color.setText(color_vehiculo);
        placa.setText(placa_vehiculo);
        txtHeaderName.setText(nombre_conductor);
        txtHeaderMob.setText(placa_vehiculo);


    }

    /**
     * If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP clears the activities above
     * it so it comes back to the top. Finishing this activity afterwards keeps EditProfile off the
     * back stack.
     */
    public void GoToMainActivity() {
        Intent mainIntent = new Intent(activity, com.quasaza.drivers.conductor.Activities.MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Each branch sends UpdateProfile a field key and the current text, with a distinct request
     * code from 1 to 5. onActivityResult maps that code back to the view it updates. Each check
     * accepts either the row id or the TextView id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutName || v.getId() == R.id.first_name) {
            Intent i = new Intent(this, UpdateProfile.class);
            i.putExtra("parameter", "first_name");
            i.putExtra("value", first_name.getText().toString());
            startActivityForResult(i, 1);
        }
        if (v.getId() == R.id.layoutMobile || v.getId() == R.id.mobile_no) {
            Intent i = new Intent(this, UpdateProfile.class);
            i.putExtra("parameter", "telefono");
            i.putExtra("value", mobile_no.getText().toString());
            startActivityForResult(i, 2);
        }

        if (v.getId() == R.id.layoutmarca || v.getId() == R.id.marca) {
            Intent i = new Intent(this, UpdateProfile.class);
            i.putExtra("parameter", "marca");
            i.putExtra("value", marca.getText().toString());
            startActivityForResult(i, 3);
        }
        if (v.getId() == R.id.layoutModelo || v.getId() == R.id.modelo) {
            Intent i = new Intent(this, UpdateProfile.class);
            i.putExtra("parameter", "modelo");
            i.putExtra("value", modelo.getText().toString());
            startActivityForResult(i, 4);
        }
        if (v.getId() == R.id.layoutcolor || v.getId() == R.id.color) {
            Intent i = new Intent(this, UpdateProfile.class);
            i.putExtra("parameter", "color");
            i.putExtra("value", color.getText().toString());
            startActivityForResult(i, 5);
        }

    }

    /**
     * Handles three kinds of result in one pass: the picker result, the cropper result, and
     * UpdateProfile codes 1 to 5. The checks are independent ifs, so each code reaches only its
     * own branch.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                pictureUri = CropImage.getPickImageResultUri(this, data);

                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, pictureUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = pictureUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(pictureUri);
                }
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is used only inside the RESULT_OK branch below, which reads its URI.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // number_image decides which photo this crop belongs to. Each branch decodes the
                // full bitmap, shows it, then builds an upload URI.
                if(number_image == 1) {
                    try {
                        decoded_perfil = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        profile_Image.setImageBitmap(decoded_perfil);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Scales to exactly 800x800 whatever the source size, so a 1200x900 crop
                        // becomes 800x800. This scaled copy is what goes into the media store
                        // below.
                        Bitmap resized = Bitmap.createScaledBitmap(decoded_perfil, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            // insertImage returns null when the insert fails; the photo then goes
                            // through a private file, as on older versions.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "Title", null);
                            uri_perfil = path != null ? Uri.parse(path) : bitmapToUriConverter(decoded_perfil);
                        } else {
                            // Below API 24 the private-file route is used directly;
                            // bitmapToUriConverter scales to 200x200 and returns null on failure.
                            uri_perfil = bitmapToUriConverter(decoded_perfil);
                        }
                        // A null URI means no route produced a file, so no upload starts and no
                        // dialog is shown.
                        if (uri_perfil != null) ingresafotoperfil();

                    } catch (IOException e) {
                        // If getBitmap throws, the view keeps its previous image and nothing is
                        // uploaded.
                        e.printStackTrace();
                    }
                }
                // Mirrors the profile branch, using uri_vehiculo and ingresafotovehiculo.
                if(number_image ==2){
                    try {
                        decoded_vehiculo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        vehiculo_Image.setImageBitmap(decoded_vehiculo);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Bitmap resized = Bitmap.createScaledBitmap(decoded_vehiculo, 800, 800, true);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), resized, "Title", null);
                            uri_vehiculo = path != null ? Uri.parse(path) : bitmapToUriConverter(decoded_vehiculo);
                        } else {
                            uri_vehiculo = bitmapToUriConverter(decoded_vehiculo);
                        }
                        if (uri_vehiculo != null) ingresafotovehiculo();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // The UpdateProfile results only refresh the TextViews; nothing here writes them to
        // preferences or the database.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK, data is dereferenced, so UpdateProfile has to return an Intent
                // carrying a "result" extra. For the name, the header text is updated too.
                String result = data.getStringExtra("result");
                first_name.setText(result);
                txtHeaderName.setText(result);
            }
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                mobile_no.setText(result);
            }
        }

        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                marca.setText(result);
            }
        }
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                modelo.setText(result);
            }
        }
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                color.setText(result);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // handle result of pick image chooser
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // The length check makes an empty grantResults array, as after an interrupted request,
            // count as refused; only the first entry is inspected.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // required permissions granted, start pick image activity

                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Permiso Cancelado", Toast.LENGTH_SHORT).show();
            }
        }

        // handle result of the storage permission request
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // mCropImageUri is set only when the picker result needed storage permission; while it
            // is null there is nothing to crop, and the refusal toast is shown.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // required permissions granted, start crop image activity

                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Permiso Cancelado", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public Uri bitmapToUriConverter(Bitmap mBitmap) {
        Uri uri = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Common.calculateInSampleSize(options, 100, 100);
            options.inJustDecodeBounds = false;
            Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, 200, 200, true);
            File file = new File(EditProfile.this.getFilesDir(), "Image" + new Random().nextInt() + ".jpeg");
            // openFileOutput takes only the file name and writes into getFilesDir(), the same
            // folder as the File above, so getAbsolutePath points at the data just written.
            FileOutputStream out = EditProfile.this.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String imagePath = file.getAbsolutePath();
            uri = Uri.fromFile(new File(imagePath));
        } catch (Exception e) {
            // Failures are only logged; the null result tells the callers to skip the upload.
            Log.e("Your Error Message", "" + e.getMessage());
        }
        return uri;
    }

    /**
     * Opens the cropper with a fixed aspect ratio; its overlay is oval below API 28 and
     * rectangular from API 28 on. Its result comes back to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setCropShape(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    /** A failed upload or URL fetch closes the dialog and says so. */
    private OnFailureListener falloSubida(final ProgressDialog mDialog) {
        // Each call returns a new listener bound to one upload's dialog. Both the upload step and
        // the URL step of a photo use it, so either failure closes that same dialog.
        return new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                mDialog.dismiss();
                Toast.makeText(EditProfile.this, "Error en la subida!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Uploads uri_perfil to "<Common.ID>/perfil.jpg" in Storage, replacing any earlier file at
     * that path. It then fetches the download URL and merges it as "avatarperfil" into
     * Chofer/<current uid>. Only after the database write succeeds is the URL saved and
     * MainActivity reopened.
     */
    private void ingresafotoperfil() {
        //Cargando Diálogo
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.subiendoimagenperfil));
        // The dialog cannot be cancelled; it is dismissed when the database write ends or the
        // upload or the URL fetch fails.
        mDialog.setCancelable(false);
        mDialog.show();

        String imageName = Common.ID + "/" + "" + "perfil" + ".jpg";
        final StorageReference imageFolder = storageReference.child(imageName);
        imageFolder.putFile(uri_perfil).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Map<String, Object> avatarperfil = new HashMap<>();
                        avatarperfil.put("avatarperfil", uri.toString());

                        final String m_foto_perfil = uri.toString();

                        // getCurrentUser() is dereferenced here, so a user must be signed in when
                        // the download URL arrives.
                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child("Chofer")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .updateChildren(avatarperfil)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Preferences change only on this path, so a failed write
                                        // keeps the old URL stored while this screen already shows
                                        // the new image.
                                        if (task.isSuccessful()) {
                                            //Iniciando el activity
                                            mDialog.dismiss();
                                            Toast.makeText(EditProfile.this, "Imagen Actualizada..!", Toast.LENGTH_SHORT).show();
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString(getString(R.string.fotografia_conductor), m_foto_perfil);
                                            // commit() writes synchronously before MainActivity is
                                            // started, so the next screen reads the new URL from
                                            // preferences.
                                            editor.commit();
                                            GoToMainActivity();


                                        } else {
                                            mDialog.dismiss();
                                            Toast.makeText(EditProfile.this, "Error en la subida!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                    }
                }).addOnFailureListener(falloSubida(mDialog));
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                // Computes percent done as a double: for example, 512 of 2048 bytes gives 25.0.
                // The value is shown unrounded in the message.
                double progress = (100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount());
                mDialog.setMessage("Actualizando imagen de perfil..." + progress + "%");
            }
        }).addOnFailureListener(falloSubida(mDialog));


    }

    /**
     * Runs the same chain as ingresafotoperfil for the vehicle photo, with path
     * "<Common.ID>/vehiculo.jpg", database key "avatarvehiculo" and preference
     * fotografia_vehiculo.
     */
    private void ingresafotovehiculo() {
        //Cargando Diálogo
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Subiendo imagen de vehiculo");
        mDialog.setCancelable(false);
        mDialog.show();

        String imageName = Common.ID + "/" + "" + "vehiculo" + ".jpg";
        final StorageReference imageFolder = storageReference.child(imageName);
        imageFolder.putFile(uri_vehiculo).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                imageFolder.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Map<String, Object> avatarvehiculo = new HashMap<>();
                        avatarvehiculo.put("avatarvehiculo", uri.toString());

                        final String m_foto_vehiculo = uri.toString();

                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child("Chofer")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .updateChildren(avatarvehiculo)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            //Iniciando el activity
                                            mDialog.dismiss();
                                            Toast.makeText(EditProfile.this, "Imagen Actualizada..!", Toast.LENGTH_SHORT).show();
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString(getString(R.string.fotografia_vehiculo), m_foto_vehiculo);
                                            editor.commit();
                                            GoToMainActivity();


                                        } else {
                                            mDialog.dismiss();
                                            Toast.makeText(EditProfile.this, "Error en la subida!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                    }
                }).addOnFailureListener(falloSubida(mDialog));
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                double progress = (100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount());
                mDialog.setMessage("Actualizando imagen de vehiculo..." + progress + "%");
            }
        }).addOnFailureListener(falloSubida(mDialog));


    }
}
