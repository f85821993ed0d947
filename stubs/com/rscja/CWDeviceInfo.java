package com.rscja;

import android.os.Build;

/**
 * Stand-in for the terminal SDK's device information: the model comes from the property
 * stub.model, else from Android's Build.MODEL.
 */
public class CWDeviceInfo {
    private static final CWDeviceInfo INSTANCE = new CWDeviceInfo();

    public static CWDeviceInfo getDeviceInfo() {
        return INSTANCE;
    }

    public String getModel() {
        return System.getProperty("stub.model", Build.MODEL);
    }
}
