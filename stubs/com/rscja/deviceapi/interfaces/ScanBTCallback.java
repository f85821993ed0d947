package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the UHF SDK's listener of a Bluetooth scan: each reader heard, its RSSI and its
 * advertising record.
 */
public interface ScanBTCallback {
    void getDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
}
