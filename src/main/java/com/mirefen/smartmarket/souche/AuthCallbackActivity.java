/*
 * Receives the "data" string extra from the intent that starts this activity or is redelivered to
 * it, logs it, hands it to PdfViewerModule.callbackMessage with code 0 and finishes without
 * setting any layout.
 */
package com.mirefen.smartmarket.souche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrovex.uniplugin_pdfviewer.PdfViewerModule;

public class AuthCallbackActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String response = intent.getStringExtra("data");
        // Concatenating with an empty string logs the text null when the extra is missing.
        Log.i("AuthCallbackActivity", "" + response);
        PdfViewerModule.callbackMessage(0,response);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
