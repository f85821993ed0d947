package com.rscja.deviceapi;

import android.content.Context;

/**
 * Stand-in for the UHF SDK's reader on USB: a simulated reader that init connects when
 * stub.usb.plugged is true.
 */
public class RFIDWithUHFUSB extends SimulatedExternalUhfReader {
    private static final RFIDWithUHFUSB INSTANCE = new RFIDWithUHFUSB();

    public static RFIDWithUHFUSB getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) {
        return connectTo(Boolean.getBoolean("stub.usb.plugged"));
    }
}
