/*
 * Pushes a chosen serial, two IMEIs, a Bluetooth MAC and a Wi-Fi MAC into Robolectric's shadowed
 * Android services, so that identity reads later in the same test see these values. The
 * constructor keeps the context, and set writes through that context's system services.
 */
package io.device.uniplugin.module;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives Robolectric's Android the terminal's identity that DeviceInfoModule reads; a host example
 * script sets it with: io.device.uniplugin.module.AndroidValues set ["serial","imei1","imei2","bt mac","wifi mac"]
 */
public class AndroidValues {
    private final Context context;

    public AndroidValues(Context context) {
        this.context = context;
    }

    public void set(String serial, String imei1, String imei2, String bluetoothMac, String wifiMac) {
        ShadowBuild.setSerial(serial);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Slot 0 takes the first IMEI and slot 1 the second.
        shadowOf(telephony).setImei(0, imei1);
        shadowOf(telephony).setImei(1, imei2);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setAddress(bluetoothMac);
        // The Wi-Fi manager is taken from the application context, not from the context that was
        // passed in.
        WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
        shadowOf(wifi.getConnectionInfo()).setMacAddress(wifiMac);
    }
}
