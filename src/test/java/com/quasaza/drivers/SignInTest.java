/*
 * Drives MainActivity's sign-in with accounts made through Support.account and Chofer records
 * written by driver. It then reads which screen was started through screen and what was cached in
 * the shared preferences, whose keys are string resources resolved by s. A sign-in stores the
 * email and password, so a later launch signs in by itself with them; the routing test checks both
 * paths against the same expected screen. That screen is chosen from the record's situacion and
 * estado and from the stored posicion preference.
 */
package com.quasaza.drivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.conductor.Activities.ChoferHome;
import com.quasaza.drivers.conductor.Activities.DriverTracking;
import com.quasaza.drivers.conductor.Activities.DriverTracking2;
import com.quasaza.drivers.conductor.Activities.MainActivity;
import com.quasaza.drivers.conductor.Activities.NuevoChofer2;
import com.quasaza.drivers.conductor.Activities.SuspendidoChofer;
import com.quasaza.drivers.conductor.Activities.TripDetail;
import com.quasaza.drivers.conductor.Model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quasaza.drivers.Support.launch;
import static com.quasaza.drivers.Support.prefs;
import static com.quasaza.drivers.Support.screen;
import static com.quasaza.drivers.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sign-in screen (MainActivity): start, sign-in and its routing, forgot password, and the two
 *  screens of inactive accounts. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String PW = "secreto1";

    @Test
    public void startShowsSignInAndStoresSettings() throws Exception {
        // Loading the sample data provides the settings; the start copies them into the
        // preferences.
        Support.load("stubs/sample-data.json");
        MainActivity a = launch(MainActivity.class);

        assertTrue(a.findViewById(R.id.btnSignIn).isShown());
        // Nobody is signed in yet, so nothing is started and the sign-in button is shown.
        assertNull(screen(a));
        SharedPreferences p = prefs();
        assertEquals("S/", p.getString(s(R.string.moneda), null));
        assertEquals(10, p.getInt(s(R.string.comision), 0));
        assertEquals(30, p.getInt(s(R.string.duracion), 0));
        assertEquals("America/Lima", p.getString(s(R.string.zona_horaria), null));
        assertEquals("1.5", p.getString(s(R.string.version_conductor), null));
        assertEquals("987654321", p.getString(s(R.string.numerocentral), null));
        assertEquals("clave-de-prueba", p.getString(s(R.string.key), null));
        assertEquals("token-despachador", p.getString(s(R.string.tokens_despachador), null));
    }

    @Test
    public void signInCachesProfileAndSignsInAgainByItself() {
        // The account is active with estado "No Disponible" and no posicion stored, and it still
        // lands on ChoferHome.
        String uid = driver("ana@taxi.pe", "Ana Torres", true, "No Disponible");

        MainActivity a = signIn("ana@taxi.pe", PW);
        Intent home = screen(a);
        assertEquals(ChoferHome.class.getName(), home.getComponent().getClassName());
        assertEquals(uid, home.getStringExtra("id_conductor"));
        assertTrue(a.isFinishing());
        SharedPreferences p = prefs();
        assertEquals(uid, p.getString(s(R.string.id_conductor), null));
        assertEquals("ana@taxi.pe", p.getString(s(R.string.correo), null));
        assertEquals(PW, p.getString(s(R.string.clave), null));
        assertEquals("Ana Torres", p.getString(s(R.string.nombre_conductor), null));
        assertEquals("ABC-123", p.getString(s(R.string.placa_conductor), null));
        // The record's rates "5" is cached as calificacion_conductor.
        assertEquals("5", p.getString(s(R.string.calificacion_conductor), null));

        // After signing out, a new start shows the cached email and signs in again with the stored
        // password.
        FirebaseAuth.getInstance().signOut();
        MainActivity next = launch(MainActivity.class);
        assertEquals("ana@taxi.pe", text(next, R.id.txtemail));
        assertEquals(ChoferHome.class.getName(), screen(next).getComponent().getClassName());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Routing after a sign-in, by the button and by the stored credentials at the next start:
     *  inactive accounts by estado (posicion ignored), active ones by the stored posicion. */
    @Test
    public void routesBySituacionEstadoAndPosicion() {
        // Columns are situacion, estado, posicion and the expected screen. Active rows go by
        // posicion: 0 and 1 to ChoferHome, 2 to DriverTracking, 3 to DriverTracking2, 4 to
        // TripDetail. Inactive rows go by estado: Pendiente to NuevoChofer2, the others to
        // SuspendidoChofer.
        Object[][] rows = {
                {true, "Disponible", 0, ChoferHome.class},
                {true, "Pendiente", 1, ChoferHome.class},
                {true, "Ocupado", 2, DriverTracking.class},
                {true, "Ocupado", 3, DriverTracking2.class},
                {true, "Ocupado", 4, TripDetail.class},
                {false, "Pendiente", 3, NuevoChofer2.class},
                {false, "Suspendido", 0, SuspendidoChofer.class},
                {false, "No Disponible", 2, SuspendidoChofer.class},
        };
        for (int i = 0; i < rows.length; i++) {
            Object[] r = rows[i];
            // A new email for each row, so each row gets its own account and record.
            String email = "chofer" + i + "@taxi.pe";
            driver(email, "Chofer " + i, (Boolean) r[0], (String) r[1]);
            // clear drops the previous row's stored credentials and profile before posicion is set
            // for this row.
            prefs().edit().clear().putInt(s(R.string.posicion), (Integer) r[2]).commit();
            String row = "row " + i;

            Intent byButton = screen(signIn(email, PW));
            Intent byItself = screen(launch(MainActivity.class));   // the sign-in stored the credentials
            for (Intent in : new Intent[]{byButton, byItself}) {
                assertEquals(row, ((Class<?>) r[3]).getName(), in.getComponent().getClassName());
                if (!(Boolean) r[0]) {
                    // The inactive screens receive the driver's name as the "nombre" extra.
                    assertEquals(row, "Chofer " + i, in.getStringExtra("nombre"));
                }
            }
        }
    }

    @Test
    public void signInErrorsStayOnTheScreen() {
        driver("ana@taxi.pe", "Ana Torres", true, "Disponible");

        // An empty email, then an empty password: each shows the llenarcampos toast, two in all,
        // and nobody is signed in.
        MainActivity a = signIn("", PW);
        assertEquals(s(R.string.llenarcampos), ShadowToast.getTextOfLatestToast());
        signIn("ana@taxi.pe", "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(s(R.string.llenarcampos), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        a = signIn("ana@taxi.pe", "otra-clave");
        // A wrong password shows the connectivity toast, starts nothing, keeps the screen open and
        // closes the waiting dialog.
        assertEquals("Verifique su usuario y conectividad a internet", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(screen(a));
        assertFalse(a.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // the waiting dialog

        // stored credentials that no longer sign in: the start says so and stays
        prefs().edit().putString(s(R.string.correo), "ana@taxi.pe").putString(s(R.string.clave), "vieja-clave")
                .putString(s(R.string.calificacion_conductor), "5").commit();
        // Stored credentials with an old password: the automatic sign-in fails, the toast says so,
        // and the stored password is put back in the field.
        a = launch(MainActivity.class);
        assertEquals("verifique su usuario", ShadowToast.getTextOfLatestToast());
        assertNull(screen(a));
        assertFalse(a.isFinishing());
        assertEquals("vieja-clave", text(a, R.id.txtclave));
        // with the profile cached, signing in with the new password stores it for the next start
        ((EditText) a.findViewById(R.id.txtclave)).setText(PW);
        a.findViewById(R.id.btnSignIn).performClick();
        Support.idle();
        // The successful sign-in overwrites the stored password, so the next start uses the new
        // one.
        assertEquals(PW, prefs().getString(s(R.string.clave), null));
    }

    @Test
    public void recordWithoutRatingSignsInAndCachesTheRest() {
        String uid = driver("ana@taxi.pe", "Ana Torres", true, "Disponible");
        // With rates removed, the sign-in still routes home and caches calificacion_conductor as
        // an empty string.
        Support.write("Chofer/" + uid + "/rates", null);
        MainActivity a = signIn("ana@taxi.pe", PW);
        assertEquals(ChoferHome.class.getName(), screen(a).getComponent().getClassName());
        assertEquals("Ana Torres", prefs().getString(s(R.string.nombre_conductor), null));
        assertEquals("", prefs().getString(s(R.string.calificacion_conductor), null));
    }

    @Test
    public void forgotPasswordSendsMailOrShowsTheError() {
        Support.account("ana@taxi.pe", PW);
        MainActivity a = launch(MainActivity.class);

        // The spaces around the email do not stop the mail; the toast confirms it and the dialog
        // closes.
        AlertDialog dialog = forgot(a, " ana@taxi.pe ");
        assertEquals(s(R.string.enviado), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // For an unknown email the toast shows the auth error's own message text.
        forgot(a, "nadie@taxi.pe");
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nuevoChofer2AndSuspendidoChoferShowTheName() {
        // Both inactive-account screens put the "nombre" extra into txtusu.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(NuevoChofer2.class, SuspendidoChofer.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("nombre", "Rosa Quispe");
            Activity a = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals("Rosa Quispe", text(a, R.id.txtusu));
        }
    }

    // --- helpers ---

    /** A driver account with its Chofer record as registration writes it; signed out. */
    static String driver(String email, String name, boolean situacion, String estado) {
        // The record is written and the account signed out, and idle lets the write finish, so the
        // caller starts at the sign-in screen.
        String uid = Support.account(email, PW);
        User u = new User();
        u.setEmail(email);
        u.setName(name);
        u.setPhone("999111222");
        u.setModelo("Yaris");
        u.setMarca("Toyota");
        u.setAño("2018");
        u.setPlaca("ABC-123");
        u.setColor("Rojo");
        u.setTipo("Taxi");
        u.setConcesionaria("Central");
        u.setDespacho("David");
        u.setRates("5");
        u.setRecarga("3");
        u.setAvatarperfil("");
        u.setAvatarvehiculo("");
        u.setEstado(estado);
        u.setSituacion(situacion);
        FirebaseDatabase.getInstance().getReference("Chofer").child(uid).setValue(u);
        FirebaseAuth.getInstance().signOut();
        Support.idle();
        return uid;
    }

    static MainActivity signIn(String email, String password) {
        // Each call opens a new MainActivity. idle after the click lets the auth and database
        // callbacks run before the caller checks the result.
        MainActivity a = launch(MainActivity.class);
        ((EditText) a.findViewById(R.id.txtemail)).setText(email);
        ((EditText) a.findViewById(R.id.txtclave)).setText(password);
        a.findViewById(R.id.btnSignIn).performClick();
        Support.idle();
        return a;
    }

    /** Taps "forgot password", types the email and presses Enviar. */
    static AlertDialog forgot(MainActivity a, String email) {
        View link = a.findViewById(R.id.txt_forgot_password);
        int[] at = new int[2];
        link.getLocationInWindow(at);
        // The link is tapped at its centre through the window with a down/up pair, so touch
        // listeners on it get the tap as well as its click handler, which performClick alone would
        // not reach.
        float x = at[0] + link.getWidth() / 2f, y = at[1] + link.getHeight() / 2f;
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The forgot-password dialog is the latest one shown; the email is typed into it and the
        // positive button sends.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtEmail)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Support.idle();
        return dialog;
    }

    static String s(int id) {
        // String resources hold both the preference keys and the expected messages.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
