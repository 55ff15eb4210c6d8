/*
 * Shows a help screen with four icons. Back closes it, the phone icon calls the central number
 * directly, and the web icon opens Common.HELP_URL. The mail icon opens a WhatsApp chat with that
 * same number, prefilled with a greeting that includes the current user's name.
 */
package com.quasaza.drivers.conductor.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quasaza.drivers.R;
import com.quasaza.drivers.conductor.Common.Common;

public class Help extends AppCompatActivity {
    ImageView backImg, phoneImg, webImg, mailImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help);
        backImg = (ImageView) findViewById(R.id.backArrow);
        phoneImg = (ImageView) findViewById(R.id.img_phone);
        webImg = (ImageView) findViewById(R.id.img_web);
        mailImg = (ImageView) findViewById(R.id.img_mail);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes Help, back to the ChoferHome that opened it.
                finish();
            }
        });
        phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call with no dialer step and needs CALL_PHONE. When that
                // permission is not granted, the tap returns without calling and without asking.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + getString(R.string.numero_central)));
                if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    startActivity(intent);
                }

            }
        });
        webImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.HELP_URL));
                startActivity(webIntent);
            }
        });
        mailImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(Help.this, getString(R.string.ingresandowasa), Toast.LENGTH_SHORT).show();
                // Common.currentUser is dereferenced, so it must be set before this tap.
                String mensaje = getString(R.string.holabravogo) +  " " + Common.currentUser.getName() + " "
                        + getString(R.string.tengoconsulta);
                Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                // stripSeparators drops spaces and dashes, so "555 010-0" becomes "5550100". The
                // message text is appended to the link as it stands.
                mailIntent.setData(Uri.parse("whatsapp://send?phone=" + PhoneNumberUtils.stripSeparators(getString(R.string.numero_central)) + "&text=" + mensaje));
                startActivity(mailIntent);
                
            }
        });
    }

}
