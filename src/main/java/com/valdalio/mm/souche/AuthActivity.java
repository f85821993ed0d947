/*
 * Shows the data string of the launching intent, and on confirm parses it as a URL query and
 * starts the AuthCallbackActivity inside the app named by its package parameter, passing a fixed
 * "data" extra, then closes.
 */
package com.valdalio.mm.souche;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrovex.uniplugin_pdfviewer.base.BaseActivity;

public class AuthActivity extends BaseActivity {
    private Button btnConfirm;
    private TextView tvContent;
    private String result;

    @Override
    public int initView(Bundle savedInstanceState) {
        return com.elrovex.uniplugin_pdfviewer.R.layout.activity_auth;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The full data URI of the launching intent, or null when the intent carries none.
        result = getIntent().getDataString();
        tvContent = findViewById(com.elrovex.uniplugin_pdfviewer.R.id.tv_content);
        btnConfirm = findViewById(com.elrovex.uniplugin_pdfviewer.R.id.btn_confirm);
        tvContent.setText(result);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole string is treated as an encoded query, so "package=com.a&x=1" gives
                // packageName "com.a".
                Uri uri=new Uri.Builder().encodedQuery(result).build();
                String packageName = uri.getQueryParameter("package");
                // Without a package there is no app to answer, so the page only closes.
                if (packageName == null) {
                    finish();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("data","9*9999999999999999999999");
                // Targets a class named by convention, e.g. "com.a" gives
                // "com.a.souche.AuthCallbackActivity", the same path the callback activities here
                // use; they read the extra back under the key "data".
                intent.setComponent(new ComponentName(packageName, packageName+".souche.AuthCallbackActivity"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The app named in the link is not installed: the page only closes.
                }
                finish();
            }
        });
    }
}
