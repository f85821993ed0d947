/*
 * Reports device identifiers to JavaScript: the serial number, the IMEI, and the Bluetooth and
 * Wi-Fi MAC addresses, each looked up through DeviceUtil with the plugin context. Each method
 * builds its JSONObject directly rather than through CallBackJson. It uses the string code "0"
 * with message "success" when a value is found, and "-1" with "fail" and an empty value otherwise.
 * Exceptions from the IMEI and MAC lookups are logged and treated as no value.
 */
package io.device.uniplugin.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.rscja.CWDeviceInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.DeviceUtil;
import io.device.uniplugin.utils.LogUtil;

public class DeviceInfoModule extends UniModule {
    private final String TAG = "Barcode2DModule";

    /**
     * get sn
     *
     * @return JSONObject
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSN() {
        JSONObject result = new JSONObject();


        // This lookup is not wrapped in try, unlike the IMEI and MAC lookups, so an exception from
        // it reaches the caller. TextUtils.isEmpty below treats null and "" alike.
        String sn = DeviceUtil.getSerialNum(mUniSDKInstance.getContext());

        LogUtil.i(TAG, "getSN sn=" + sn);

        if (TextUtils.isEmpty(sn)) {
            result.put("code", "-1");
            result.put("sn", "");
            result.put("message", "fail");
        } else {
            result.put("code", "0");
            result.put("sn", sn);
            result.put("message", "success");
        }


        return result;
    }

    /**
     * get imei
     *
     * @return JSONObject
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getIMEI() {
        JSONObject result = new JSONObject();

        String imei = null;
        String imei2 = "";

        // The one-element array is an out-parameter through which DeviceUtil.getImei can hand back
        // a second IMEI. It is pre-filled with "" so imei2 reads as empty when nothing is written.
        String[] other = new String[1];
        other[0] = "";
        try {
            imei = DeviceUtil.getImei(mUniSDKInstance.getContext(), other);
        } catch (Exception e) {
            LogUtil.e(TAG, "getIMEI error" + e);
        }
        // This is read even if getImei threw, in which case it holds "" unless the call wrote to
        // it before failing.
        imei2 = other[0];

        LogUtil.i(TAG, "getIMEI imei=" + imei + " imei2=" + imei2);

        // When the first IMEI is missing, any second IMEI is ignored and both are reported as
        // empty strings.
        if (imei == null || imei.isEmpty()) {
            result.put("code", "-1");
            result.put("message", "fail");
            result.put("imei1", "");
            result.put("imei2", "");
        } else {
            result.put("code", "0");
            result.put("message", "success");
            result.put("imei1", checkIMEI(imei));

            // In the success branch the imei2 key is left out entirely when there is no second
            // IMEI, whereas the failure branch sets it to "".
            if (imei2 != null && !imei2.isEmpty()) {
                result.put("imei2", checkIMEI(other[0]));
            }
        }

        return result;
    }

    /**
     * Appends "(ok)" or "(Error)" only on devices whose model string equals the literal below,
     * choosing by whether the IMEI starts with "860". On other models, and for empty input, the
     * value is returned unchanged.
     */
    private String checkIMEI(String imei) {
        if (!TextUtils.isEmpty(imei)) {
            if (CWDeviceInfo.getDeviceInfo().getModel().equals("P80_8953_90")) {
                if (!imei.startsWith("860"))
                    imei += "(Error)";
                else
                    imei += "(ok)";
            }
        }
        return imei;
    }


    /**
     * get bluetooth mac
     *
     * @return JSONObject
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBluetoothMac() {
        JSONObject result = new JSONObject();
        String mac = "";
        try {
            mac = DeviceUtil.getBluetoothAddress(mUniSDKInstance.getContext());
        } catch (Exception e) {
            LogUtil.e(TAG, "getBluetoothMac error" + e);
        }

        LogUtil.i(TAG, "getMac mac=" + mac);

        // mac starts as "" and keeps that value if the lookup throws, so both an exception and a
        // null return land in the failure branch.
        if (TextUtils.isEmpty(mac)) {
            result.put("code", "-1");
            result.put("mac", "");
            result.put("message", "fail");
        } else {
            result.put("code", "0");
            result.put("mac", mac);
            result.put("message", "success");
        }

        return result;
    }

    /**
     * get WIFI mac
     *
     * @return JSONObject
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getWifiMac() {
        JSONObject result = new JSONObject();
        String mac = "";
        try {
            mac = DeviceUtil.getWifiMac(mUniSDKInstance.getContext(), false);
        } catch (Exception e) {
            LogUtil.e(TAG, "getWifiMac error" + e);
        }

        LogUtil.i(TAG, "getWifiMac mac=" + mac);

        if (TextUtils.isEmpty(mac)) {
            result.put("code", "-1");
            result.put("mac", "");
            result.put("message", "fail");
        } else {
            result.put("code", "0");
            result.put("mac", mac);
            result.put("message", "success");
        }

        return result;
    }
}
