/*
 * Exposes the barcode decoder held by App to uni-app JavaScript. open readies the decoder and
 * registers a decode callback, which sends every scan result through the kept-alive JS callback
 * passed to open. startScan and stopScan drive scanning, and close releases the decoder. Decoded
 * bytes are turned into text using a static decodeFormat, which setDecodeFormat changes and
 * getDecodeFormat reports. Because the field is static, every instance of the module shares it.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.ByteUtil;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.util.Arrays;

public class Barcode2DModule extends UniModule {
    private final String TAG = "Barcode2DModule";
    /**
     * Shared by all instances and read when each result is decoded, not when the scan starts, so a
     * change applies to results that arrive afterwards.
     */
    private static String decodeFormat = "Default";

    /**
     * init
     */
    @UniJSMethod(uiThread = true)
    public void open(UniJSCallback keepAliveCallBack) {
        LogUtil.i(TAG, "init--");

        // An already open decoder is reported as success without reopening, but control still
        // falls through, so the decode callback is registered again with this call's JS callback.
        if (App.getInstance().getBarcodeDecoder().isOpen()) {
            LogUtil.i(TAG, "init success");
            keepAliveCallBack.invokeAndKeepAlive(CallBackJson.onSuccess("Barcode2DModule init success"));
        } else {
            boolean init = App.getInstance().getBarcodeDecoder().open(mUniSDKInstance.getContext());
            if (init) {
                LogUtil.i(TAG, "init success");
                keepAliveCallBack.invokeAndKeepAlive(CallBackJson.onSuccess("Barcode2DModule init success"));
            } else {
                // A failure uses invoke rather than invokeAndKeepAlive, so the JS callback is not
                // kept for further calls, and the return skips registering a decode callback.
                keepAliveCallBack.invoke(CallBackJson.onFail("init fail"));
                return;
            }
        }

        // The same keepAliveCallBack first gets the init success message and later every decode
        // result, so the JS side must tell them apart by their payloads.
        App.getInstance().getBarcodeDecoder().setDecodeCallback(new BarcodeDecoder.DecodeCallback() {
            @Override
            public void onDecodeComplete(BarcodeEntity barcodeEntity) {
                LogUtil.i(TAG, "decodeFormat=" + decodeFormat + " data=" + barcodeEntity.getBarcodeData() + "  dataBytes=" + Arrays.toString(barcodeEntity.getBarcodeBytesData()));
                // result code 1 means the decode succeeded
                if (barcodeEntity.getResultCode() == 1) {
                    // The bytes are converted with whatever format is current at the moment this
                    // callback runs.
                    String decodeFormatString = ByteUtil.byteToStringByDecodeFormat(barcodeEntity.getBarcodeBytesData(), decodeFormat);
                    LogUtil.i(TAG, "onDecodeComplete decodeFormatString=" + decodeFormatString);
                    keepAliveCallBack.invokeAndKeepAlive(CallBackJson.onBarcodeSuccess(decodeFormatString));
                } else {
                    // Any result code other than 1 reports a failure, but keeps the callback alive
                    // so later scans are still delivered.
                    keepAliveCallBack.invokeAndKeepAlive(CallBackJson.onBarcodeFail());
                }
            }
        });
    }

    /**
     * close
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "Barcode2DModule free--");
        // The decoder is closed only when it is open, so repeated close calls still return
        // success.
        if (App.getInstance().getBarcodeDecoder().isOpen()) {
            App.getInstance().getBarcodeDecoder().close();
        }
        return CallBackJson.onSuccess("Barcode2DModule free success");
    }

    /**
     * start scan
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startScan() {
        boolean result = App.getInstance().getBarcodeDecoder().startScan();
        LogUtil.i(TAG, "startScan  decodeFormat=" + decodeFormat + "  result=" + result);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * stop scan
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopScan() {
        LogUtil.i(TAG, "stopScan--");
        // The decoder's stopScan result is not inspected, so this always reports success.
        App.getInstance().getBarcodeDecoder().stopScan();
        return CallBackJson.onSuccess("success");
    }

    /**
     * set decode format
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setDecodeFormat(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setDecodeFormat option=" + options);

        // This local shadows the static field, which is why the assignment below qualifies it with
        // the class name.
        String decodeFormat = options.getString("decodeFormat");//decode Format

        // Any value that ByteUtil.isSupportDecodeFormat rejects leaves the current format
        // unchanged, and the failure message echoes the rejected value.
        if (ByteUtil.isSupportDecodeFormat(decodeFormat)) {
            Barcode2DModule.decodeFormat = decodeFormat;
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail(decodeFormat + " is not support");
        }
    }

    /**
     * get decode format
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getDecodeFormat() {
        LogUtil.i(TAG, "getDecodeFormat");
        return CallBackJson.onString(decodeFormat);
    }
}
