/*
 * Checks the home screen's rules on the local record, the settings store and the widgets: the
 * earnings total, the profile cache, the SOS number, the sign-out guard, and the version and
 * suspension checks made at start. Each test seeds a driver through HomeTest.driver and then opens
 * the screen. Opening it again rebuilds the activity, so every read made at start happens again
 * against the data written in between.
 */
package com.quasaza.drivers;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.quasaza.drivers.conductor.Activities.ChoferHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quasaza.drivers.HomeTest.*;
import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.map;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.screen;
import static com.quasaza.drivers.Support.text;
import static com.quasaza.drivers.Support.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the home screen rests on: earnings sum, profile cache, SOS number, sign-out guard, start checks. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /** On a phone set to a decimal-comma language the sum still shows with a dot; no trips show 0. */
    @Test
    @Config(qualifiers = "es-rES")
    public void earningsSum() {
        // The record is written with no Historial entries, so the total has nothing to add and
        // shows as a whole zero with no decimals.
        driver("No Disponible", "1.5");
        ChoferHome a = open().get();
        assertEquals("S/ 0", text(a, R.id.cu_ganancia));

        // Prices are stored as text with a decimal comma. They must be parsed whatever the device
        // locale is, because the next assertion needs the sum.
        write("Historial/" + uid + "/v1", map("precio", "12,50"));
        // 12,50 + 7,956 = 20.456. The total is rounded to two places and shows as 20.46.
        write("Historial/" + uid + "/v2", map("precio", "7,956"));
        a = open().get();
        assertEquals("S/ 20.46", text(a, R.id.cu_ganancia));
        // The side panel's balance line repeats the same total, with its label in front.
        assertEquals("Ganancia: S/ 20.46", text(a, R.id.txtsaldo));
    }

    /** The profile is re-read only when timeModificacion changed; otherwise the cached copy shows. */
    @Test
    public void profileCacheByTimeModificacion() {
        driver("No Disponible", "1.5");
        // The first open reads timeModificacion 5 from the record and stores it under "fm". That
        // stored value is the key the cache compares against.
        open();
        assertEquals(5, prefs().getInt("fm", 0));
        // These edits leave timeModificacion at 5, so the next open still shows the copy cached
        // from the first read.
        write("Chofer/" + uid + "/name", "Luis Alberto Rojas");
        write("Chofer/" + uid + "/placa", "XYZ-999");
        ChoferHome a = open().get();
        assertEquals("Luis Rojas", text(a, R.id.cu_nombres));
        assertEquals("ABC-123", text(a, R.id.cu_placa));

        // Raising timeModificacion to 6 makes it differ from the stored "fm". The next open reads
        // the profile again and stores 6.
        write("Chofer/" + uid + "/timeModificacion", 6);
        a = open().get();
        assertEquals("Luis Alberto Rojas", text(a, R.id.cu_nombres));
        assertEquals("XYZ-999", text(a, R.id.cu_placa));
        assertEquals(6, prefs().getInt("fm", 0));
    }

    /** Panic without a number asks for one; the SOS dialog keeps only nine digits. */
    @Test
    public void sosNumberCheck() {
        driver("Disponible", "1.5");
        ChoferHome a = open().get();
        // No SOS number has been saved yet, so panic shows the toast and starts no call.
        a.findViewById(R.id.btnpanico).performClick();
        assertEquals("Se requiere guardar numero telefonico de algun familiar", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        pick(a, R.id.nav_sos);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.edtnumero);
        // Eight digits fail, and so do nine characters that include a dash. The dialog stays open
        // each time and nothing is stored.
        for (String wrong : new String[]{"98765432", "98765-432"}) {
            number.setText(wrong);
            dialog.findViewById(R.id.btnnumeroemergencia).performClick();
            assertEquals("Ingrese N° celular valido de 9 digitos", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals("", prefs().getString("numero_sos", ""));
        // Exactly nine digits are accepted. They are saved under "numero_sos" and the dialog
        // closes.
        number.setText("987654321");
        dialog.findViewById(R.id.btnnumeroemergencia).performClick();
        assertEquals("Boton personalizado correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("987654321", prefs().getString("numero_sos", ""));

        // Cancels the alert state left on by the first press, so the next press goes through the
        // whole panic path.
        a.findViewById(R.id.btnpanicoactivado).performClick();
        a.findViewById(R.id.btnpanico).performClick();
        // The call waits for the CALL_PHONE permission request. Once allow answers it, the dial
        // intent carries the saved number.
        allow(a);
        assertEquals("tel:987654321", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** While available, signing out is refused with its message and the driver stays signed in. */
    @Test
    public void signOutGuard() {
        // A driver who is "Disponible" cannot sign out. The guard is checked after the
        // confirmation dialog's positive button.
        driver("Disponible", "1.5");
        ChoferHome a = open().get();
        pick(a, R.id.nav_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work so the refusal toast is posted before the check.
        Support.idle();
        assertEquals(a.getString(R.string.colocarsefueradelinea), ShadowToast.getTextOfLatestToast());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(a.isFinishing());
    }

    /** Another stored version shows the update dialog; a suspended driver goes to SuspendidoChofer. */
    @Test
    public void updateDialogAndSuspension() {
        // The version stored in the settings differs from the app's own, so the update dialog
        // opens at start.
        driver("No Disponible", "1.4");
        ChoferHome a = open().get();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // "Update now" starts a view intent aimed at the app's store listing.
        update.findViewById(R.id.tvUpdateNow).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.quasaza.drivers", store.getDataString());

        write("Chofer/" + uid + "/estado", "Suspendido");
        // With estado "Suspendido" the screen forwards to SuspendidoChofer, passes the cached name
        // as "nombre" and finishes itself.
        a = launch(ChoferHome.class, new Intent().putExtra("id_conductor", uid));
        Intent next = screen(a);
        assertEquals(".conductor.Activities.SuspendidoChofer", next.getComponent().getShortClassName());
        assertEquals("Luis Rojas", next.getStringExtra("nombre"));
        assertTrue(a.isFinishing());
    }
}
