/*
 * Implements the reader library's power interface by forwarding power on and off to native
 * routines.
 */
package com.valdalio.uniplugin_pda_panling;

import com.magicrf.uhfreaderlib.readerInterface.DevicePowerInterface;

public class SerialPort implements DevicePowerInterface {
    static {
        System.loadLibrary("devapi");
        System.loadLibrary("uhf");
    }

    @Override
    public void uhfPowerOn() {
        psampoweron();
    }

    @Override
    public void uhfPowerOff() {
        psampoweroff();
    }

    public native void psampoweron();
    public native void psampoweroff();
}
