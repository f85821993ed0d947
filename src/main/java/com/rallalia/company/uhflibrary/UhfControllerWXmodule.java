/*
 * Exposes one Weex method that powers up a UHF reader, polls until a tag answers, and returns the
 * tag's EPC as a hex string through the JS callback. The method switches on the power lines, opens
 * the reader on a fixed serial path, sets the output power, then shuts everything down in reverse
 * order before invoking the callback. If setup fails, it releases whatever was already opened and
 * returns an error code instead.
 */
package com.rallalia.company.uhflibrary;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.magicrf.uhfreaderlib.reader.Tools;
import com.magicrf.uhfreaderlib.reader.UhfReader;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;
import com.znht.iodev2.PowerCtl;

import java.util.List;

public class UhfControllerWXmodule extends WXSDKEngine.DestroyableModule {
    private static String serialPortPath = "/dev/ttysWK2";
    private static final String TAG="UhfWXmodule";
    @JSMethod
    public void close() {
    }

    /**
     * Runs off the UI thread, so the blocking poll below does not stall the interface.
     */
    @JSMethod(uiThread = false)
    public void getUhfId(JSCallback callback) {
        Application context= WXEnvironment.sApplication;
        Log.d(TAG, "sApplication :"+context);
        Util.getInstance(context);
        final PowerCtl powerCtl = new PowerCtl();
        // Turns on the three power lines before the reader is opened; every exit path sets them
        // back to 0.
        powerCtl.identity_uhf_power(1);
        powerCtl.identity_ctl(1);
        powerCtl.uhf_ctl(1);
        UhfReader.setPortPath(serialPortPath);
        final UhfReader reader = UhfReader.getInstance();

        UhfReaderDevice readerDevice = UhfReaderDevice.getInstance();

        // The reader failed to open: power off the device if it exists, drop the lines and report
        // 5000.
        if (reader == null) {
            Log.e(TAG, "+++++ serialport init fail +++++");
            if (readerDevice != null) {
                readerDevice.powerOff();
            }
            powerCtl.identity_uhf_power(0);
            powerCtl.identity_ctl(0);
            powerCtl.uhf_ctl(0);
            callback.invoke("5000");
            return;
        }
        // The device failed to power on: close the reader that was opened and report 5001.
        if (readerDevice == null) {
            Log.e(TAG, "+++++ UHF reader power on failed +++++");
            reader.close();
            powerCtl.identity_uhf_power(0);
            powerCtl.identity_ctl(0);
            powerCtl.uhf_ctl(0);
            callback.invoke("5001");
            return;
        }
        boolean ifRun = true;
        List<byte[]> epcList;

        String epcStr = "";

        int value=26;
        Log.d(TAG, "value :"+value);

        reader.setOutputPower(value);

        // Poll until at least one tag is seen, then take the first non-empty EPC
        while (ifRun) {
            epcList = reader.inventoryRealTime();
            Log.d(TAG, "reader epcList :"+epcList);
            Log.d(TAG, "reader epcList size:"+(epcList == null ? 0 : epcList.size()));

            // The loop ends on the first non-empty list; null or empty results keep polling with
            // no delay or limit.
            if (epcList != null && !epcList.isEmpty()) {
                ifRun = false;
                Util.play(1);
                Util.play(1);
                byte[] epc = null;
                // Takes the first entry whose hex form is non-empty; if none qualifies, epcStr
                // keeps the last computed value, which may be empty.
                for (int i = 0; i < epcList.size(); i++) {
                    epc = epcList.get(i);
                    if(epc==null){continue;}
                    epcStr = Tools.Bytes2HexString(epc, epc.length);
                    Log.d(TAG, "reader epcStr :"+epcStr);
                    if(!TextUtils.isEmpty(epcStr)){
                        break;
                    }
                }
            }
        }

        reader.close();
        readerDevice.powerOff();
        powerCtl.identity_uhf_power(0);
        powerCtl.identity_ctl(0);
        powerCtl.uhf_ctl(0);
        callback.invoke(epcStr);
        Log.d(TAG, "return reader invoke  epcStr :"+epcStr);

    }

    @Override
    public void destroy() {
        WXLogUtils.w(" UhfControllerWXmodule  destroy  callBack ");
    }

}
