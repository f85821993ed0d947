package com.elrovex.uniplugin_pdfviewer.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the plug-in's screens: shows the layout that initView returns, then calls initData.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initView(savedInstanceState));
        initData(savedInstanceState);
    }

    /**
     * The layout resource of the screen.
     */
    public abstract int initView(Bundle savedInstanceState);

    /**
     * Reads the intent and fills the views once the layout is shown.
     */
    public abstract void initData(Bundle savedInstanceState);
}
