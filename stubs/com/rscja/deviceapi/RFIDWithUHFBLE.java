package com.rscja.deviceapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the UHF SDK's reader over Bluetooth: a simulated reader that connects to a MAC
 * listed in stub.ble.devices, and whose name set here is what a scan then hears.
 */
public class RFIDWithUHFBLE extends SimulatedExternalUhfReader {
    private static final RFIDWithUHFBLE INSTANCE = new RFIDWithUHFBLE();

    public static RFIDWithUHFBLE getInstance() {
        return INSTANCE;
    }

    /** The readers in range (stub.ble.devices: MACs split by commas), as AA:BB:CC:DD:EE:FF. */
    static List<String> devicesInRange() {
        List<String> macs = new ArrayList<>();
        for (String mac : System.getProperty("stub.ble.devices", "").split(",")) {
            if (!mac.trim().isEmpty()) {
                macs.add(mac.trim().replace('-', ':').toUpperCase());
            }
        }
        return macs;
    }

    public void init(Context context) {
    }

    public void connect(String mac) {
        address = mac.replace('-', ':').toUpperCase();
        connectTo(devicesInRange().contains(address));
    }

    public void disconnect() {
        free();
    }

    public HashMap<String, String> getBluetoothVersion() {
        HashMap<String, String> versions = new HashMap<>();
        if (open()) {
            for (String part : new String[]{"firmware", "hardware", "software"}) {
                String version = System.getProperty("stub.ble." + part + ".version");
                if (version != null) {
                    versions.put(part.toUpperCase(java.util.Locale.ROOT), version);
                }
            }
        }
        return versions;
    }

    public void setSupportRssi(Boolean supportRssi) {
        set("rssi", Boolean.TRUE.equals(supportRssi) ? 1 : 0, 0, 1);
    }

    public boolean isSupportRssi() {
        return get("rssi") == 1;
    }

    /** 1-20 bytes of UTF-8. */
    public boolean setRemoteBluetoothName(String name) {
        int bytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        if (!open() || bytes < 1 || bytes > 20) {
            return false;
        }
        RFIDWithUHFBLEManage.NAMES.put(address, name);
        return true;
    }
}
