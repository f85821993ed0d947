package com.magicrf.uhfreaderlib.readerInterface;

/**
 * Stand-in for the serial UHF reader library's hook that switches the reader module's supply.
 */
public interface DevicePowerInterface {
    void uhfPowerOn();

    void uhfPowerOff();
}
