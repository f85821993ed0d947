/*
 * Exposes a UHF RFID reader on a serial port to uni-app JavaScript. initSyncFunc powers the
 * hardware up, opens the reader and sets output power, inventoryRealTimeAsyncFunc runs one
 * real-time inventory and reports tag EPCs as hex strings, and destorySyncFunc closes the reader
 * and powers everything down. The reader, device and power-control objects are fields shared
 * across these calls, so init must run before inventory. Every result is a JSON object with a
 * string code, where "0" means success, and a msg.
 */
package com.valdalio.uniplugin_pda_panling;

import android.os.PowerManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.magicrf.uhfreaderlib.reader.Tools;
import com.magicrf.uhfreaderlib.reader.UhfReader;
import com.znht.iodev2.PowerCtl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class PdaPanlingModule extends UniModule {
    String TAG = "PdaPanlingModule";
    private UhfReader reader;
    private UhfReaderDevice readerDevice;
    private PowerCtl powerCtl;
    /**
     * Device node handed to UhfReader.setPortPath before getInstance opens the reader.
     */
    private String serialPortPath = "/dev/ttysWK2";
    private PowerManager.WakeLock mWakeLock;

    // 初始化读写器
    @UniJSMethod(uiThread = false)
    public JSONObject initSyncFunc(JSONObject options) {
        JSONObject res = new JSONObject();
        try {
            // Three power lines are switched on before the reader is opened, and destorySyncFunc
            // switches the same three off in the same order.
            powerCtl = new PowerCtl();
            powerCtl.identity_uhf_power(1);
            powerCtl.identity_ctl(1);
            powerCtl.uhf_ctl(1);
            UhfReader.setPortPath(serialPortPath);
            reader = UhfReader.getInstance();
            readerDevice = UhfReaderDevice.getInstance();

            // A null reader yields code "1" and a null device yields code "2". In both cases the
            // power lines are left on.
            if (reader == null) {
                res.put("code", "1");
                res.put("msg", "serialport init fail");
                return res;
            } else if (readerDevice == null) {
                res.put("code", "2");
                res.put("msg", "UHF reader power on failed");
                return res;
            }
            // Short pause after opening, before the power command is sent.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A missing or zero outputPower falls back to 26, e.g. {} sets 26 but returns
            // outputPower null. A null options object throws and is reported as code "4".
            Integer value = options.getInteger("outputPower");
            Log.d("", "value" + value);
            if (value != null && value != 0) {
                reader.setOutputPower(value.intValue());
            } else {
                // 默认功率
                reader.setOutputPower(26);
            }
            res.put("code", "0");
            res.put("outputPower", value);
            res.put("msg", "success");

        } catch (Exception e) {
            res.put("code", "4");
            res.put("msg", e.getMessage());
        }
        return res;
    }

    // 销毁
    @UniJSMethod(uiThread = false)
    public JSONObject destorySyncFunc() {
        JSONObject res = new JSONObject();
        try {
            if (reader != null) {
                reader.close();
            }
            if (readerDevice != null) {
                readerDevice.powerOff();
            }
            if (powerCtl != null) {
                powerCtl.identity_uhf_power(0);
                powerCtl.identity_ctl(0);
                powerCtl.uhf_ctl(0);
            }
            res.put("code", "0");
            res.put("msg", "success");
        } catch (Exception e) {
            res.put("code", "3");
            res.put("msg", e.getMessage());
        }
        return res;
    }

    @UniJSMethod(uiThread = true)
    public void inventoryRealTimeAsyncFunc(JSONObject options, UniJSCallback callback) {
        try {
            List<byte[]> epcList = reader.inventoryRealTime(); // 实时盘存
            Log.d(TAG, "inventoryRealTimeAsyncFunc: " + epcList.toString());
            if (epcList != null && epcList.size() > 0) {
                for (byte[] epc : epcList) {
                    if (epc != null) {
                        String epcStr = Tools.Bytes2HexString(epc, epc.length);
                        Log.e(TAG, "inventoryRealTimeAsyncFunc , epcStr:" + epcStr);
                        if (callback != null) {
                            JSONObject res = new JSONObject();
                            res.put("code", "0");
                            res.put("msg", "success");
                            res.put("epcStr", epcStr);
                            callback.invoke(res);
                        }
                    }
                }
            } else {
                if (callback != null) {
                    JSONObject res = new JSONObject();
                    res.put("code", "0");
                    res.put("msg", "success");
                    res.put("epcStr", "");
                    callback.invoke(res);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", "5");
                res.put("msg", e.getMessage());
                callback.invoke(res);
            }
        }

    }
}
