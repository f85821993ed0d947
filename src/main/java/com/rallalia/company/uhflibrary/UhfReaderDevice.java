package com.rallalia.company.uhflibrary;

import android.util.Log;

/**
 * The UHF module's supply, switched through this package's SerialPort.
 */
public class UhfReaderDevice {
    private final SerialPort serialPort;

    private UhfReaderDevice(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * Powers the module on; null when that fails (the native power libraries do not load).
     */
    public static UhfReaderDevice getInstance() {
        try {
            SerialPort serialPort = new SerialPort();
            serialPort.uhfPowerOn();
            return new UhfReaderDevice(serialPort);
        } catch (LinkageError e) {
            Log.e("UhfReaderDevice", "power on failed: " + e);
            return null;
        }
    }

    public void powerOff() {
        serialPort.uhfPowerOff();
    }
}
