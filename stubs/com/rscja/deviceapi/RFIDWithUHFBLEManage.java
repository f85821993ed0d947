package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.rscja.deviceapi.interfaces.ScanBTCallback;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the UHF SDK's Bluetooth scan: it hears each reader in stub.ble.devices (at the RSSI
 * stub.ble.rssi, 0 when not set), with the name a reader was given in its advertising record.
 */
public class RFIDWithUHFBLEManage {
    private static final RFIDWithUHFBLEManage INSTANCE = new RFIDWithUHFBLEManage();
    static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    public static RFIDWithUHFBLEManage getInstance() {
        return INSTANCE;
    }

    public void startScanBTDevices(ScanBTCallback callback, Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        for (String mac : RFIDWithUHFBLE.devicesInRange()) {
            byte[] name = NAMES.getOrDefault(mac, "").getBytes(StandardCharsets.UTF_8);
            byte[] record = new byte[name.length + 2];
            record[0] = (byte) (name.length + 1);
            record[1] = 0x09; // complete local name
            System.arraycopy(name, 0, record, 2, name.length);
            callback.getDevices(adapter.getRemoteDevice(mac), Integer.getInteger("stub.ble.rssi", 0), record);
        }
    }

    /** The scan hears every reader in range at once, so there is nothing left to stop. */
    public void stopScanBTDevices() {
    }
}
