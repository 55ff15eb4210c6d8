/*
 * Edits one field of the signed-in driver's profile. The caller passes "parameter" to name the
 * field and "value" with its current text; getIntentData uses them to set the title, hints and
 * keyboard. On update, onClick saves the new text to the "misesion" preferences first, and then
 * updateProfileWithoutImage writes it under the matching key of the driver's "Chofer" node. If
 * that write fails, the old value is put back in preferences; if it succeeds, callSuccess returns
 * the new text as "result".
 */
package com.quasaza.drivers.conductor.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Constans.ConnectionHelper;
import com.quasaza.drivers.conductor.utils.MobUtils;

import java.util.HashMap;
import java.util.Map;

public class UpdateProfile extends AppCompatActivity implements View.OnClickListener {

    ConnectionHelper helper;
    /**
     * Checked again on each update click, so the value set in onCreate only reflects the state at
     * startup.
     */
    Boolean isInternet;
    ImageView backArrow;
    EditText editText;
    Button btnUpdate;
    TextInputLayout text_input_layout;
    TextView toolName;
    /**
     * value is the field's old text. It fills the box at first and is restored into preferences if
     * the database write fails.
     */
    String parameter,value;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pref = getApplicationContext().getSharedPreferences("misesion", Context.MODE_PRIVATE);
        toolName=findViewById(R.id.toolName);
        backArrow=findViewById(R.id.backArrow);
        editText=findViewById(R.id.editText);
        btnUpdate=findViewById(R.id.btnUpdate);
        text_input_layout=findViewById(R.id.text_input_layout);
        backArrow.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        helper=new ConnectionHelper(getApplicationContext());
        isInternet=helper.isConnectingToInternet();
        // Must run after the views are found, because it fills them.
        getIntentData();
    }

    private void getIntentData() {

        // parameter must be present in the intent, since the checks below call equalsIgnoreCase on
        // it.
        parameter=getIntent().getStringExtra("parameter");
        value=getIntent().getStringExtra("value");

        // Each check stands alone, so an unknown parameter leaves the layout's defaults. onClick
        // compares case-sensitively, so only these lower-case names lead to a save.
        if(parameter.equalsIgnoreCase("first_name"))
        {


            toolName.setText("Actualizar nombres");
            text_input_layout.setHelperText("Este nombre se mostrará al usuario cuando acepte un servicio.");
            editText.setHint("Nombres");
            text_input_layout.setHint("Ingrese nombres ");
            editText.setText(value);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        if(parameter.equalsIgnoreCase("telefono"))
        {
            toolName.setText("Actualizar Nro de Telefono");
            text_input_layout.setHelperText("Se actualiza a su cuenta");
            editText.setHint("Telefono");
            text_input_layout.setHint("Ingrese Nro de telefono");
            editText.setText(value);
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if(parameter.equalsIgnoreCase("marca"))
        {
            toolName.setText("Actualizar Marca");
            text_input_layout.setHelperText("Se actualiza a su cuenta");
            editText.setHint("Marca");
            text_input_layout.setHint("Ingrese Marca");
            editText.setText(value);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        if(parameter.equalsIgnoreCase("modelo"))
        {
            toolName.setText("Actualizar Modelo");
            text_input_layout.setHelperText("Se actualiza a su cuenta");
            editText.setHint("Modelo");
            text_input_layout.setHint("Ingrese Modelo");
            editText.setText(value);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if(parameter.equalsIgnoreCase("color"))
        {
            toolName.setText("Actualizar Color");
            text_input_layout.setHelperText("Se actualiza a su cuenta");
            editText.setHint("Color");
            text_input_layout.setHint("Ingrese Color");
            editText.setText(value);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before leaving so it does not stay open over the previous screen.
        if(v.getId()==R.id.backArrow)
        {
            MobUtils.hideKeyboard(this);
            onBackPressed();
            finish();
        }
        if(v.getId()==R.id.btnUpdate)
        {

            // Only an empty box is rejected; text made of spaces passes.
            if(editText.getText().toString().equals(""))
            {
                text_input_layout.setError("This field is not empty");
            }
            else {
                isInternet=helper.isConnectingToInternet();
                if(isInternet) {
                    // Each parameter maps to a preference key and a database key: first_name to
                    // "name", telefono to "phone", and marca, modelo and color to keys of the same
                    // name.
                    if(parameter.equals("first_name"))
                    {

                        // The preference is written before the database write; if that write
                        // fails, the completion callback puts the old value back.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.nombre_conductor),editText.getText().toString()).commit();
                        updateProfileWithoutImage("name", R.string.nombre_conductor);
                    }
                    if(parameter.equals("telefono"))
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.telefono_conductor),editText.getText().toString()).commit();
                        updateProfileWithoutImage("phone", R.string.telefono_conductor);
                    }
                    if(parameter.equals("marca"))
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.marca_conductor),editText.getText().toString()).commit();
                        updateProfileWithoutImage("marca", R.string.marca_conductor);
                    }
                    if(parameter.equals("modelo"))
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.modelo_conductor),editText.getText().toString()).commit();
                        updateProfileWithoutImage("modelo", R.string.modelo_conductor);
                    }
                    if(parameter.equals("color"))
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.color_conductor),editText.getText().toString()).commit();
                        updateProfileWithoutImage("color", R.string.color_conductor);
                    }
                } else {
                    displayMessage("Sin conexión a internet");
                }
            }
        }

    }

    /**
     * dato is the child key under the driver's node, and clave is the resource id of the
     * preference key to restore on failure. The dialog cannot be cancelled, so the screen stays
     * blocked until the write completes.
     */
    private void updateProfileWithoutImage(String dato, final int clave) {
        final Dialog dialog = new Dialog(UpdateProfile.this);
        dialog.setContentView(R.layout.custom_dialog);

        dialog.setCancelable(false);
        dialog.show();

        Map<String, Object> update = new HashMap<>();

       // onClick already rejects empty text, so when called from there the map holds exactly one
       // entry.
       if (!TextUtils.isEmpty(editText.getText().toString())) {
           update.put(dato, editText.getText().toString());
       }
        // Uses the uid of the signed-in Firebase user, so a user must be signed in when this runs.
        FirebaseDatabase.getInstance().getReference("Chofer").
        child(FirebaseAuth.getInstance().getCurrentUser().getUid()).
        updateChildren(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dialog.dismiss();
                if (!task.isSuccessful()) {
                    // The account keeps the old value, and so does the session.
                    pref.edit().putString(getString(clave), value).commit();
                    displayMessage("No se pudo actualizar");
                    return;
                }
                // Only a successful write returns a result to the caller and closes the screen.
                callSuccess();
                Toast.makeText(UpdateProfile.this, "Información Actualizada", Toast.LENGTH_SHORT).show();

            }
        });
    }


    private void callSuccess() {
        // The caller receives the new text under "result" with RESULT_OK.
        Intent intent=new Intent();
        intent.putExtra("result",editText.getText().toString());
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * The Snackbar is attached through the editText view, and each message is also logged under
     * the tag "displayMessage".
     */
    public void displayMessage(String toastString) {
        Log.e("displayMessage", "" + toastString);
        Snackbar.make(findViewById(R.id.editText), toastString, Snackbar.LENGTH_SHORT)
                .setAction("Action",null).show();
    }
}
