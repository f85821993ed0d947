/*
 * Loads two native libraries when the class is first used and routes the reader library's power on
 * and off calls to the native module power routines.
 */
package com.rallalia.company.uhflibrary;

import com.magicrf.uhfreaderlib.readerInterface.DevicePowerInterface;

public class SerialPort implements DevicePowerInterface {

    static {
        System.loadLibrary("devapi");
        System.loadLibrary("uhf");
    }

    /**
     * 模块上电
     */
    public native void psampoweron();

    /**
     * 模块掉电
     */
    public native void psampoweroff();

    @Override
    public void uhfPowerOn() {
        psampoweron();
    }

    @Override
    public void uhfPowerOff() {
        psampoweroff();
    }

}
