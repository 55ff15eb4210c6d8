package com.quasaza.drivers.conductor.Activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasaza.drivers.R;

/**
 * Shows the payments page in a WebView with JavaScript enabled.
 */
public class Pagos extends AppCompatActivity{

    // identificador de objeto visor web
    WebView miVisorWeb;
    // url a cargar
    String url = "https://pagos.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagopes);

        // obtenemos el objeto visorweb
        miVisorWeb = findViewById(R.id.visorWeb);

        // activamos la ejecucion de javascript
        miVisorWeb.getSettings().setJavaScriptEnabled(true);

        // cargamos pagina web desde URL
        miVisorWeb.loadUrl(url);
    }

    // manejador de eventos del dispositivo
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView miVisorWeb = findViewById(R.id.visorWeb);

        // Back navigates within the page history first and closes the screen only when there is no
        // earlier page.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    if (miVisorWeb.canGoBack()) {
                        miVisorWeb.goBack();
                    } else {
                        finish();
                    }
                    // Returning true consumes the back key so the default handling does not also
                    // close the screen.
                    return true;
            }
        }
        // All other keys and key-up events get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
