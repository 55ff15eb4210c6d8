/*
 * Robolectric tests of the driver registration screen, plus static helpers that ProfileTest reuses
 * for the context, PNG files, the pick-and-crop sequence, Picasso waits and preference reads. The
 * first test registers a driver with a chosen service type and five photos, then checks the
 * database node, the uploaded files, the cached preferences and the hand-off to NuevoChofer2. The
 * second presses register at each stage of a partly filled form, checks the toasts in order and
 * that no account or node appears, then tries a mistyped email and one already in use. The third
 * deletes one gallery photo before registering and checks that the uploads stop there.
 */
package com.quasaza.drivers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasaza.drivers.conductor.Activities.MainActivity;
import com.quasaza.drivers.conductor.Activities.MainRegister;
import com.quasaza.drivers.conductor.Activities.NuevoChofer2;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.quasaza.drivers.Support.advance;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.started;
import static com.quasaza.drivers.Support.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Registration (MainRegister): service types, the five photos, the account, its checks and its upload chain. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Application context used to resolve resource strings and files in the static helpers.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A small real PNG in the cache dir, handed over as a file: Uri as a gallery would. */
    static Uri png() throws Exception {
        // System.nanoTime in the name gives each call its own file, so several photos in one test
        // never overwrite each other.
        File f = new File(app().getCacheDir(), "foto" + System.nanoTime() + ".png");
        // A 60 by 40 bitmap in one colour, compressed lossless at quality 100, gives a real
        // decodable image.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Taps the view (if any), answers the picker (request 200) with a PNG, runs the crop screen and hands its result (203) back. */
    static void pickAndCrop(Activity a, View tap) throws Exception {
        ShadowActivity sa = shadowOf(a);
        if (tap != null) tap.performClick();
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        // The picker must be started for result with request code 200 and the crop screen with
        // 203; any other code fails here.
        assertEquals(200, pick.requestCode);
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(png()));
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The real CropImageActivity runs on the crop intent, and its result code and intent are
        // handed back as if it had just finished.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        sa.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        while (sa.getNextStartedActivity() != null) ;   // the picker and crop screens are done with
    }

    /** Waits until Picasso has put a picture in the view (its dispatcher batches on the clock, so the clock moves on). */
    static void picassoFills(ImageView view) throws InterruptedException {
        // The check is repeated, moving the clock 50 ms per try, until the drawable is Picasso's;
        // the class is matched by simple name only.
        Support.waitFor(() -> {
            advance(50);
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    /** A string of the "misesion" preferences by its key's resource id, null if none. */
    static String pref(int key) {
        return prefs().getString(app().getString(key), null);
    }

    /**
     * Sets the text of the EditText with this id; a view of another kind makes the cast throw.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills every text field with fixed values, leaving password and colour to the caller so the
     * checks can fail on exactly those two; plate, brand, model and colour are typed in lower case
     * so the test can see them upper-cased.
     */
    private void fill(MainRegister a, String clave, String color) {
        type(a, R.id.edtnombre, "Ana Pérez");
        type(a, R.id.edtEmail, "ana@correo.pe");
        type(a, R.id.edtclave, clave);
        type(a, R.id.edttelefono, "987654321");
        type(a, R.id.edtconcesionaria, "Coop Sur");
        type(a, R.id.edtcertificado, "C-77");
        type(a, R.id.edtPlaca, "abc123");
        type(a, R.id.edtmarca, "toyota");
        type(a, R.id.edtmodelo, "yaris");
        type(a, R.id.edtColor, color);
        type(a, R.id.edtaño, "2019");
    }

    /**
     * PHOTOS are the views tapped to pick each picture and SHOWN the views that display it, paired
     * by index; the first two are the same view, the last three differ.
     */
    private static final int[] PHOTOS = {R.id.imagen_perfil, R.id.imagen_vehivulo, R.id.image_licencia, R.id.image_circulacion, R.id.image_rtv};
    private static final int[] SHOWN = {R.id.imagen_perfil, R.id.imagen_vehivulo, R.id.imagen_licencia, R.id.imagen_circulacion, R.id.imagen_rtv};

    @Before
    public void device() {
        Support.picasso();
        // With CAMERA granted beforehand, a tap on a photo view goes straight to the picker
        // instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void registersNewDriverWithTypeAndFivePhotos() throws Exception {
        Support.load("stubs/sample-data.json");
        // One service gets a real PNG as its icon so a spinner row has a picture Picasso can load;
        // s3 adds an enabled Moto type.
        FirebaseDatabase.getInstance().getReference("Servicios/s1/Icono").setValue(png().toString());
        FirebaseDatabase.getInstance().getReference("Servicios/s3").setValue(Map.of("Nombre", "Moto",
                "Detalle", "Dos ruedas", "Capacidad", "1", "Icono", "", "Status", true));
        MainRegister a = launch(MainRegister.class);

        Spinner tipos = a.findViewById(R.id.spinnertipo);
        assertEquals(2, tipos.getCount());   // Van is off
        View taxi = tipos.getAdapter().getView(0, null, tipos);
        int[] cells = {R.id.txtNombreTiposervicio, R.id.txtDetalleTiposervicio, R.id.txtCapacidadTiposervicio};
        String[] taxiRow = {"Taxi", "Auto de 4 puertas", "4"};
        for (int i = 0; i < 3; i++) assertEquals(taxiRow[i], text(taxi, cells[i]));
        ImageView icono = taxi.findViewById(R.id.imgTiposervicio);
        picassoFills(icono);
        // Position 1 is Moto, the tipo later expected in the node and in the preference.
        tipos.setSelection(1);
        Support.idle();

        fill(a, "secreta1", "rojo");
        // Each photo is picked and cropped in turn, and its display view must then hold a
        // BitmapDrawable.
        for (int i = 0; i < 5; i++) {
            pickAndCrop(a, a.findViewById(PHOTOS[i]));
            assertTrue(((ImageView) a.findViewById(SHOWN[i])).getDrawable() instanceof BitmapDrawable);
        }
        a.findViewById(R.id.register_button).performClick();
        Support.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> chofer = (Map<?, ?>) read("Chofer/" + uid);
        // Registration sets the fixed estado, situacion, recarga and rates values, and stores the
        // typed text with plate and brand upper-cased.
        Map<String, Object> expected = Map.of("estado", "Pendiente", "situacion", false, "recarga", "3", "rates", "5",
                "name", "Ana Pérez", "email", "ana@correo.pe", "phone", "987654321", "placa", "ABC123", "marca", "TOYOTA",
                "tipo", "Moto");
        for (Map.Entry<String, Object> e : expected.entrySet()) assertEquals(e.getKey(), e.getValue(), chofer.get(e.getKey()));
        // modelo, color and año are checked apart from the map because Map.of takes at most ten
        // pairs, and expected already holds ten.
        assertEquals(Arrays.asList("YARIS", "ROJO", "2019"), Arrays.asList(chofer.get("modelo"), chofer.get("color"), chofer.get("año")));
        // The SOAT/circulation photo is stored as matricula.jpg by the code.
        String[] keys = {"avatarperfil", "avatarvehiculo", "avatarlicencia", "avatarcirculacion", "avatarrtv"};
        // keys and files are paired by index: each URL must end with the uid and its file name and
        // point at a non-empty local file.
        String[] files = {"perfil.jpg", "vehiculo.jpg", "licencia.jpg", "matricula.jpg", "rtv.jpg"};
        for (int i = 0; i < 5; i++) {
            String url = (String) chofer.get(keys[i]);
            assertTrue(url, url.endsWith(uid + "/" + files[i]));
            assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        }
        assertFalse(((String) chofer.get("token")).isEmpty());
        assertEquals("", chofer.get("password"));   // the password stays with the sign-in service

        assertEquals("Ana Pérez", pref(R.string.nombre_conductor));
        assertEquals("ABC123", pref(R.string.placa_conductor));
        assertEquals("Moto", pref(R.string.vehiculo_conductor));
        assertEquals(chofer.get("avatarperfil"), pref(R.string.fotografia_conductor));
        assertEquals(chofer.get("avatarvehiculo"), pref(R.string.fotografia_vehiculo));
        assertEquals(uid, pref(R.string.id_conductor));
        // The next screen is NuevoChofer2, carrying the typed name as nombre, and the register
        // screen finishes.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NuevoChofer2.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana Pérez", next.getStringExtra("nombre"));
        assertTrue(a.isFinishing());
    }

    /** Each check stops with its own message and creates nothing; the last check is the colour, after the photos. */
    @Test
    public void registrationChecksRefuseInOrder() throws Exception {
        // An account with this email already exists under another password and is signed out, so
        // the last attempt below meets an email in use.
        Support.account("ana@correo.pe", "otraclave");
        FirebaseAuth.getInstance().signOut();
        MainRegister a = launch(MainRegister.class);   // no Servicios yet
        View register = a.findViewById(R.id.register_button);

        // The back button asks for confirmation; cancelling the dialog keeps the form open.
        a.findViewById(R.id.back_btn).performClick();
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Regresar sin registrarse?", shadowOf(back).getMessage().toString());
        back.cancel();

        // said collects the latest toast after each press; the expected list fixes the order:
        // empty fields, a password of six characters, no service type, one message per missing
        // photo, and last the empty colour.
        List<String> said = new ArrayList<>();
        register.performClick();
        said.add(ShadowToast.getTextOfLatestToast());
        fill(a, "123456", "");
        register.performClick();
        said.add(ShadowToast.getTextOfLatestToast());
        // Seven characters pass the length check, so the next refusal is the missing service type.
        type(a, R.id.edtclave, "1234567");
        register.performClick();
        said.add(ShadowToast.getTextOfLatestToast());
        Support.load("stubs/sample-data.json");   // the spinner follows Servicios and picks Taxi
        // Each press comes before its photo is supplied, so it reports that photo missing; the
        // refusals follow the order of PHOTOS.
        for (int photo : PHOTOS) {
            register.performClick();
            said.add(ShadowToast.getTextOfLatestToast());
            pickAndCrop(a, a.findViewById(photo));
        }
        register.performClick();
        said.add(ShadowToast.getTextOfLatestToast());
        String llenar = a.getString(R.string.llenarcampos);
        assertEquals(Arrays.asList(llenar, "Ingresar contraseña de mas de 6 digitos", "Seleccione Tipo de Automovil",
                "Porfavor suba imagen de perfil", "Porfavor suba imagen de su vehiculo", "Porfavor suba imagen de su DNI",
                "Porfavor suba imagen de SOAT", "Porfavor suba imagen de licencia", llenar), said);
        // None of the refusals created anything: no signed-in user and no Chofer node.
        Support.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(read("Chofer"));

        type(a, R.id.edtColor, "rojo");
        type(a, R.id.edtEmail, "ana@correo");   // a mistyped email: the driver stays to mend it
        register.performClick();
        Support.idle();
        // A rejected email gives the connectivity toast, starts nothing and leaves the button
        // enabled for another try.
        assertEquals("Verifique su correo y conectividad a internet", ShadowToast.getTextOfLatestToast());
        assertNull(started(a));
        assertTrue(register.isEnabled());
        type(a, R.id.edtEmail, "ana@correo.pe");   // all set, but the email is taken
        register.performClick();
        Support.idle();
        assertEquals(a.getString(R.string.usuarioyaregistrado), ShadowToast.getTextOfLatestToast());
        // An email already in use sends the driver to MainActivity and writes no node.
        assertEquals(MainActivity.class.getName(), started(a));
        assertNull(read("Chofer"));
    }

    /** The photos go up one after another; when one can't be read the chain stops there and the driver isn't taken on. */
    @Test
    public void uploadChainStopsAtMissingPhoto() throws Exception {
        Support.load("stubs/sample-data.json");
        MainRegister a = launch(MainRegister.class);
        fill(a, "secreta1", "rojo");
        for (int photo : PHOTOS) pickAndCrop(a, a.findViewById(photo));
        // the 4th picture (circulation) is removed from the gallery before registering
        Uri gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Ordered by _id, the fourth picked picture sits at position 3; deleting it makes its
        // upload fail to read.
        try (Cursor c = a.getContentResolver().query(gallery, new String[]{"_id"}, null, null, "_id")) {
            assertTrue(c.moveToPosition(3));
            a.getContentResolver().delete(ContentUris.withAppendedId(gallery, c.getLong(0)), null, null);
        }

        List<String> order = new ArrayList<>();
        // The listener records each photo field and token the first time it holds a non-empty
        // value, so order lists them as they were written.
        FirebaseDatabase.getInstance().getReference("Chofer").addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                for (DataSnapshot chofer : s.getChildren())
                    for (String k : new String[]{"avatarperfil", "avatarvehiculo", "avatarlicencia", "avatarcirculacion", "avatarrtv", "token"})
                        if (!"".equals(chofer.child(k).getValue()) && chofer.child(k).exists() && !order.contains(k)) order.add(k);
            }

            @Override public void onCancelled(@NonNull DatabaseError e) { }
        });
        a.findViewById(R.id.register_button).performClick();
        Support.idle();

        // Only the first three photos are written; the failed fourth stops the chain, so
        // avatarcirculacion, avatarrtv and token never appear.
        assertEquals(Arrays.asList("avatarperfil", "avatarvehiculo", "avatarlicencia"), order);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The node with estado Pendiente exists even though the chain stopped, yet no preference
        // is cached and no next screen starts.
        assertEquals("Pendiente", read("Chofer/" + uid + "/estado"));
        // No rtv.jpg is stored under the uid, so the fifth upload never ran.
        assertFalse(new File(app().getFilesDir(), "firebase-storage/" + uid + "/rtv.jpg").exists());
        assertNull(pref(R.string.nombre_conductor));
        assertNull(started(a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error en la subida!", ShadowToast.getTextOfLatestToast());
    }
}
