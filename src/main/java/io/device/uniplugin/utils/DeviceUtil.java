package io.device.uniplugin.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;

/**
 * The terminal's identity as Android reports it: serial number, IMEIs, Bluetooth and Wi-Fi MAC.
 * A value that Android does not give is null or "".
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class DeviceUtil {
    /** What Android 6+ answers apps in place of the Wi-Fi MAC. */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * The serial number, "" when Android keeps it hidden ("unknown").
     */
    public static String getSerialNum(Context context) {
        String serial;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            serial = Build.SERIAL;
        }
        return Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    /**
     * The IMEI of the first slot; the second slot's is written to other[0] when there is one.
     */
    public static String getImei(Context context, String[] other) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Slots can be named from API 23 on; before that only slot 0 can be read.
            return telephony.getDeviceId();
        }
        boolean imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        String second = imei ? telephony.getImei(1) : telephony.getDeviceId(1);
        if (second != null && other != null && other.length > 0) {
            other[0] = second;
        }
        return imei ? telephony.getImei(0) : telephony.getDeviceId(0);
    }

    /**
     * The Bluetooth MAC, null when the terminal has no Bluetooth.
     */
    public static String getBluetoothAddress(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getAddress();
    }

    /**
     * The Wi-Fi MAC from WifiManager, or, when fromNetworkInterface or when WifiManager keeps it
     * hidden, the hardware address of the interface wlan0; "" when neither gives one.
     */
    public static String getWifiMac(Context context, boolean fromNetworkInterface) {
        if (!fromNetworkInterface) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            if (mac != null && !mac.isEmpty() && !HIDDEN_MAC.equals(mac)) {
                return mac;
            }
        }
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return mac.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
