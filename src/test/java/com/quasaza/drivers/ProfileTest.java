/*
 * Robolectric tests of the driver profile screens. Setup creates an account, writes a short
 * database node for it and fills the session preferences, so every test starts from a signed-in
 * driver whose profile is already cached. The first test checks the values shown and the round
 * trip through UpdateProfile for each editable row. The second drives UpdateProfile directly, once
 * with a saved edit and once with an empty value. The third walks the camera permission,
 * pick-and-crop and upload flow for both photos, including an upload whose picture was deleted
 * first; RegisterTest and Support supply the PNG files, the crop sequence and the reads.
 */
package com.quasaza.drivers;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.conductor.Activities.EditProfile;
import com.quasaza.drivers.conductor.Activities.MainActivity;
import com.quasaza.drivers.conductor.Activities.UpdateProfile;
import com.quasaza.drivers.conductor.Common.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static com.quasaza.drivers.RegisterTest.app;
import static com.quasaza.drivers.RegisterTest.pref;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.read;
import static com.quasaza.drivers.Support.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The driver's profile (EditProfile), editing one field (UpdateProfile) and changing a photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Account id created in setup; every database path the tests read is built from it.
     */
    private String uid;

    /** A signed-in driver whose profile the registration cached. */
    @Before
    public void driver() throws Exception {
        Support.picasso();
        uid = Support.account("ana@correo.pe", "secreta1");
        Common.ID = uid;   // as MainActivity's sign-in sets it
        // The node gets only four fields; estado is kept so the vehicle-photo check can later
        // confirm an upload leaves it unchanged.
        FirebaseDatabase.getInstance().getReference("Chofer/" + uid).setValue(Map.of("name", "Ana",
                "phone", "987654321", "marca", "TOYOTA", "estado", "Disponible"));
        SharedPreferences.Editor cache = prefs().edit();
        // keys and values are parallel arrays, so a new cached field must go into both at the same
        // index.
        int[] keys = {R.string.nombre_conductor, R.string.correo, R.string.telefono_conductor, R.string.placa_conductor,
                R.string.marca_conductor, R.string.modelo_conductor, R.string.color_conductor};
        String[] values = {"Ana", "ana@correo.pe", "987654321", "ABC123", "TOYOTA", "YARIS", "ROJO"};
        for (int i = 0; i < keys.length; i++) cache.putString(app().getString(keys[i]), values[i]);
        // Both photo entries point at freshly written PNG files so the image views have a real
        // picture to load; commit() writes synchronously before any activity is launched.
        cache.putString(app().getString(R.string.fotografia_conductor), RegisterTest.png().toString())
                .putString(app().getString(R.string.fotografia_vehiculo), RegisterTest.png().toString()).commit();
        Support.idle();
    }

    @Test
    public void showsProfileAndEditedRows() throws Exception {
        EditProfile a = launch(EditProfile.class);
        // views and expected are paired by index; the name fills both first_name and
        // txtHeaderName, and the plate fills both placa and txtHeaderMob, hence the repeated
        // values.
        int[] views = {R.id.first_name, R.id.txtHeaderName, R.id.email, R.id.mobile_no, R.id.placa, R.id.txtHeaderMob,
                R.id.marca, R.id.modelo, R.id.color};
        String[] expected = {"Ana", "Ana", "ana@correo.pe", "987654321", "ABC123", "ABC123", "TOYOTA", "YARIS", "ROJO"};
        for (int i = 0; i < views.length; i++) assertEquals(expected[i], text(a, views[i]));
        // The image views are checked only for holding a Picasso drawable, not for which picture
        // it is.
        RegisterTest.picassoFills(a.findViewById(R.id.img_profile));
        RegisterTest.picassoFills(a.findViewById(R.id.img_vehiculo));

        // rows, shown and fields are paired by index: tapping rows[i] must start UpdateProfile for
        // a result with parameter fields[i] and the current text of shown[i] as value, and a
        // RESULT_OK reply must replace that text. For i = 1 the mobile row sends telefono and
        // 987654321, and the reply "nuevo 1" then appears in mobile_no.
        int[] rows = {R.id.layoutName, R.id.layoutMobile, R.id.layoutmarca, R.id.layoutModelo, R.id.layoutcolor};
        int[] shown = {R.id.first_name, R.id.mobile_no, R.id.marca, R.id.modelo, R.id.color};
        String[] fields = {"first_name", "telefono", "marca", "modelo", "color"};
        for (int i = 0; i < 5; i++) {
            String before = text(a, shown[i]);
            a.findViewById(rows[i]).performClick();
            ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(UpdateProfile.class.getName(), edit.intent.getComponent().getClassName());
            assertEquals(fields[i], edit.intent.getStringExtra("parameter"));
            assertEquals(before, edit.intent.getStringExtra("value"));
            shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("result", "nuevo " + i));
            assertEquals("nuevo " + i, text(a, shown[i]));
        }
        // Editing the name row also updates the header, which shows the first reply.
        assertEquals("nuevo 0", text(a, R.id.txtHeaderName));
        a.findViewById(R.id.layoutEmail).performClick();   // email and plate are not editable
        a.findViewById(R.id.layoutplaca).performClick();
        // The five earlier starts were already consumed, so a null here proves neither tap started
        // anything.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * Runs UpdateProfile through its full lifecycle with the same two extras EditProfile sends,
     * without EditProfile in between.
     */
    private UpdateProfile update(String parameter, String value) {
        Intent i = new Intent(app(), UpdateProfile.class).putExtra("parameter", parameter).putExtra("value", value);
        return Robolectric.buildActivity(UpdateProfile.class, i).setup().get();
    }

    @Test
    public void updatesOneFieldOrRefusesEmpty() {
        // A phone edit must reach both the cached preference and the database phone field, and the
        // activity must finish with RESULT_OK and the new text under result.
        UpdateProfile a = update("telefono", "987654321");
        TextView field = a.findViewById(R.id.editText);
        assertEquals("987654321", field.getText().toString());
        field.setText("912345678");
        a.findViewById(R.id.btnUpdate).performClick();
        Support.idle();
        assertEquals("912345678", pref(R.string.telefono_conductor));
        assertEquals("912345678", read("Chofer/" + uid + "/phone"));
        assertEquals("Información Actualizada", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("912345678", shadowOf(a).getResultIntent().getStringExtra("result"));
        assertTrue(a.isFinishing());

        // An empty value is refused: the input layout shows an error, neither the preference nor
        // the database name changes, and the activity stays open.
        UpdateProfile empty = update("first_name", "Ana");
        ((TextView) empty.findViewById(R.id.editText)).setText("");
        empty.findViewById(R.id.btnUpdate).performClick();
        Support.idle();
        assertEquals("This field is not empty", ((TextInputLayout) empty.findViewById(R.id.text_input_layout)).getError().toString());
        assertEquals("Ana", pref(R.string.nombre_conductor));
        assertEquals("Ana", read("Chofer/" + uid + "/name"));
        assertFalse(empty.isFinishing());
    }

    /** A new driver is first asked for the camera; the photo picked after that is still the profile's. */
    @Test
    public void changesProfileThenVehiclePhoto() throws Exception {
        EditProfile a = launch(EditProfile.class);
        // Tapping the profile image first requests a permission with code 2011; the test grants
        // CAMERA and replays the answer by hand, after which the picker is already started, so
        // pickAndCrop gets no view to tap.
        a.findViewById(R.id.img_profile).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(2011, asked.requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(2011, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RegisterTest.pickAndCrop(a, null);
        Support.idle();

        // The upload is stored under the uid as perfil.jpg, its URL goes to avatarperfil and to
        // the cached photo preference, and the file at that path is not empty.
        String url = (String) read("Chofer/" + uid + "/avatarperfil");
        assertTrue(url, url.endsWith(uid + "/perfil.jpg"));
        assertTrue(new File(android.net.Uri.parse(url).getPath()).length() > 0);
        assertEquals(url, pref(R.string.fotografia_conductor));
        // The progress dialog's last message must reach 100.0% and the dialog must be dismissed by
        // the end.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(progress).getMessage().toString().startsWith("Actualizando imagen de perfil...100.0%"));
        assertFalse(progress.isShowing());
        assertEquals("Imagen Actualizada..!", ShadowToast.getTextOfLatestToast());
        // On success the screen opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // itself.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        // With the permission already granted, tapping the vehicle image goes straight to the
        // picker; estado still reading Disponible shows the upload writes only its photo field.
        EditProfile b = launch(EditProfile.class);
        RegisterTest.pickAndCrop(b, b.findViewById(R.id.img_vehiculo));
        Support.idle();
        url = (String) read("Chofer/" + uid + "/avatarvehiculo");
        assertTrue(url, url.endsWith(uid + "/vehiculo.jpg"));
        assertEquals(url, pref(R.string.fotografia_vehiculo));
        assertEquals("Disponible", read("Chofer/" + uid + "/estado"));
        assertTrue(b.isFinishing());

        EditProfile c = launch(EditProfile.class);   // the photo is gone from the gallery when it goes up
        RegisterTest.pickAndCrop(c, c.findViewById(R.id.img_vehiculo));
        // Deleting the content Uri held in uri_vehiculo before the work runs makes the upload
        // fail; the dialog must be gone, the error toast shown and the activity left open.
        c.getContentResolver().delete(Support.field(c, "uri_vehiculo"), null, null);
        Support.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error en la subida!", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
    }
}
