/*
 * Initializes the shared sound pool with the application context at process start.
 */
package com.rallalia.company.uhflibrary;

import android.app.Application;

public class Myapp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Util.getInstance(this);
    }
}
