package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Stand-in for the UHF SDK's reader module on the terminal's UART: a simulated reader that
 * init_R2000 powers on and free powers off.
 */
public class RFIDWithUHFUART extends SimulatedUhfReader {
    private static final RFIDWithUHFUART INSTANCE = new RFIDWithUHFUART();

    public static RFIDWithUHFUART getInstance() throws ConfigurationException {
        return INSTANCE;
    }

    public boolean init_R2000() {
        return connectTo(true);
    }

    public boolean isPowerOn() {
        return open();
    }

    public String getHardwareVersion() {
        return open() ? System.getProperty("stub.uhf.hardware.version") : null;
    }
}
