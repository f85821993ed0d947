/*
 * Exposes a Bluetooth UHF RFID reader to the JavaScript side as module methods. Each method
 * reaches the one reader object held by App, usually checks first that it is CONNECTED, then
 * validates the option JSON, calls the reader and wraps the result with CallBackJson. Connecting
 * is asynchronous: connect registers a status callback, and a worker thread scans for one second
 * and then connects by MAC. Inventory state is shared through App.bleInventoryFlag. startRFID sets
 * it and starts a ReadTagThread that streams tag batches. stopRFIDInventory clears it, and
 * disconnect runs that stop first when an inventory is active.
 */
package io.device.uniplugin.module;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.RFIDWithUHFBLEManage;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.ByteUtil;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * JS-callable wrapper around the shared BLE reader. It keeps no state of its own; the connection,
 * the inventory flag and the callbacks all live in App and the reader.
 */
public class BluetoothModule extends UniModule {

    private static final String TAG = "BluetoothModule";

    /**
     * Runs on the UI thread and reports through the callback, not through a return value. With a
     * null callback nothing could be reported, so it returns silently. A new connection starts
     * only from DISCONNECTED; CONNECTING and CONNECTED both answer with a failure message.
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject option, final UniJSCallback callback) {
        LogUtil.i(TAG, "bluetooth connect()  option=" + option);
        if (callback == null) {
            return;
        }
        if (option == null) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        // A missing "mac" key gives null here, and that case gets its own "params error" reply
        // before the format check.
        String mac = option.getString("mac");
        if (mac == null) {
            callback.invoke(CallBackJson.onFail("params error"));
            return;
        }
        if (!isValidMac(mac)) {
            callback.invoke(CallBackJson.onFail("mac address is invalid"));
            return;
        }
        // Only the letter case changes, so "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF"; the
        // separators are kept as they were given.
        final String finalMac = mac.toUpperCase();
        // init runs with the module's context on every connect call, before the status is read, so
        // the status check below sees an initialised reader.
        App.getInstance().getBleReader().init(mUniSDKInstance.getContext());
        if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.DISCONNECTED) {
            // 设置连接状态回调
            App.getInstance().getBleReader().setConnectionStatusCallback(new ConnectionStatusCallback() {

                @Override
                public void getStatus(ConnectionStatus connectionStatus, Object o) {
                    // invoke, not invokeAndKeepAlive, is used, so the JS side receives a single
                    // result. CONNECTED maps to success, DISCONNECTED to failure, and any other
                    // status is ignored.
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        LogUtil.i(TAG, "蓝牙连接成功");
                        callback.invoke(CallBackJson.onSuccess("success"));
                    } else if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                        LogUtil.i(TAG, "蓝牙连接失败");
                        callback.invoke(CallBackJson.onFail("Bluetooth connect fail"));
                    }
                }

            });
            // Returns at once; the actual connect happens about one second later on a worker
            // thread.
            searchAndConnectBT(finalMac);
        } else if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.CONNECTING) {
            LogUtil.i(TAG, "蓝牙正在连接");
            // This reply uses invokeAndKeepAlive, unlike the other two branches.
            callback.invokeAndKeepAlive(CallBackJson.onFail("Bluetooth is connecting"));
        } else {
            LogUtil.i(TAG, "蓝牙已连接");
            callback.invoke(CallBackJson.onFail("Bluetooth is connected"));
        }
    }

    /**
     * Accepts six two-digit hex groups, each pair of groups joined by ':' or '-', in any letter
     * case. For example, "00:1a:2B:3c:4D:5e" matches and "001A2B3C4D5E" does not. Each separator
     * is matched on its own, so mixed separators such as "00:1A-2B:3C:4D:5E" also pass.
     */
    private boolean isValidMac(String mac) {
        if (mac == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        return pattern.matcher(mac).matches();
    }

    /**
     * Starts a device scan whose per-device callback ignores every result. A worker thread stops
     * the scan and connects to the given MAC, so the caller's UI thread is never blocked by the
     * one-second wait.
     */
    private void searchAndConnectBT(final String mac) {
        // 搜索设备
        RFIDWithUHFBLEManage.getInstance().startScanBTDevices(new ScanBTCallback() {
            @Override
            public void getDevices(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            }
        }, mUniSDKInstance.getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan runs for this 1000 ms before it is stopped. The sleep is on the worker
                // thread, not on the UI thread that connect runs on.
                SystemClock.sleep(1000);
                // 停止搜索
                RFIDWithUHFBLEManage.getInstance().stopScanBTDevices();
                // 连接
                App.getInstance().getBleReader().connect(mac);
            }
        }).start();
    }

    /**
     * Works only while CONNECTED. It stops a running inventory first, so ReadTagThread leaves its
     * loop and sends its last batch before the link goes down.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect() {
        LogUtil.i(TAG, "bluetooth disconnect()");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (App.getInstance().bleInventoryFlag) {
            stopRFIDInventory();
        }

        // Both listeners are removed before disconnect(), so the disconnection does not reach the
        // callbacks that connect and setKeyEvent registered.
        App.getInstance().getBleReader().setKeyEventCallback(null);
        App.getInstance().getBleReader().setConnectionStatusCallback(null);
        App.getInstance().getBleReader().disconnect();

        // The reply reflects freeBleReader's result; the return value of disconnect() itself is
        // not checked.
        return CallBackJson.onSuccessOrFail(App.getInstance().freeBleReader());
    }

    /**
     * Starts a tag inventory and streams results through the same callback. The first message is a
     * kept-alive success, and tag-list batches follow from ReadTagThread until stopRFID or
     * disconnect clears the flag.
     */
    @UniJSMethod(uiThread = true)
    public void startRFID(final UniJSCallback callback) {
        LogUtil.i(TAG, "BluetoothModule startRFID   " + App.getInstance().bleInventoryFlag);
        if (callback == null) {
            return;
        }
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("Bluetooth is not connected"));
            return;
        }
        // If an inventory is already running, this caller gets a one-shot "inventory is running"
        // success and no tag batches; the batches keep going to the callback of the first
        // startRFID.
        if (!App.getInstance().bleInventoryFlag) {
            boolean isStart = App.getInstance().getBleReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: "  + isStart);
            if (isStart) {
                // The flag has to be true before the thread starts, because ReadTagThread loops
                // only while it is set and would exit at once otherwise.
                App.getInstance().bleInventoryFlag = true;
                // Kept alive so that ReadTagThread can keep calling the same callback with tag
                // lists.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                new ReadTagThread(callback).start();
            } else {
                callback.invoke(CallBackJson.onFail("start inventory fail"));
            }
        } else {
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    /**
     * Both outcomes are wrapped with onSuccess, so the JS side tells a failed stop apart only by
     * the "fail" message. The call blocks the caller for about 200 ms inside stopRFIDInventory.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID bleInventoryFlag=" + App.getInstance().bleInventoryFlag);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        boolean isStop = stopRFIDInventory();
        return CallBackJson.onSuccess(isStop ? "success" : "fail");
    }

    /**
     * Polls the reader's tag buffer on its own thread and passes tags to the JS callback in
     * batches. It reads App.bleInventoryFlag directly rather than holding its own state.
     */
    private static class ReadTagThread extends Thread {
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Tags gathered since the last flush; the list is cleared after each send so a tag is
            // never sent twice.
            List<UHFTAGInfo> tagList = new ArrayList<>();
            // Start of the current batching window, reset after every flush.
            long startTime = System.currentTimeMillis();
            // The loop runs only while bleInventoryFlag is true, and stopRFIDInventory() is the
            // only place here that clears it. Tags still in tagList when the flag turns false are
            // sent after the loop.
            while (App.getInstance().bleInventoryFlag) {
                // A null result means the buffer is empty at the moment, and that case takes the
                // short sleep below instead of spinning.
                UHFTAGInfo uhfTagInfo = App.getInstance().getBleReader().readTagFromBuffer();
                if (uhfTagInfo != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                    tagList.add(uhfTagInfo);
                    // 每200ms回调一次缓存的标签列表
                    if (System.currentTimeMillis() - startTime >= 200) {
                        JSONObject jsonObject = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                        callback.invokeAndKeepAlive(jsonObject);
                        tagList.clear();
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    try {
                        // A 10 ms pause between empty polls bounds the busy-waiting while the
                        // reader has nothing new.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop keeps running until the flag
                        // is cleared.
                        e.printStackTrace();
                    }
                }
            }
            // Sends the tags that arrived after the last flush, so a final batch shorter than 200
            // ms is still delivered.
            if (!tagList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
            }
        }
    }

    /**
     * Stops the reader, waits 200 ms on the caller's thread, and only then clears the flag.
     * ReadTagThread therefore keeps polling the buffer during the pause. The flag is cleared even
     * when stopInventory returns false, and that false is passed back to the caller.
     */
    private boolean stopRFIDInventory() {
        boolean isStop = App.getInstance().getBleReader().stopInventory();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        App.getInstance().bleInventoryFlag = false;
        return isStop;
    }

    /**
     * Sets the reader's tag filter from bank, ptr, cnt and hex data. All four are required, and
     * bank must be between 1 and 3.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + option);
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");
        // data must pass isHexString, and an empty data string is refused unless cnt is 0. For
        // example, cnt 0 with empty data gets past this check only if isHexString accepts it,
        // while cnt 4 with empty data is always refused.
        if (bank == null || ptr == null || cnt == null
                || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        if (bank < 1 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }
        boolean isSuccess = App.getInstance().getBleReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + isSuccess);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Reads cnt units from the given bank starting at ptr, using the access password. A filter
     * path is taken when the option has a non-null "filterData".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + option);
        Integer membank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String accessPassword = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterMembank = option.getInteger("filterBank");
        Integer filterStartAddr = option.getInteger("filterPtr");
        Integer filterLen = option.getInteger("filterCnt");
        if (membank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPassword)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        // The valid range here is 0-3, wider than setFilter's 1-3.
        if (membank < 0 || membank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        String readData;
        // The filter path is chosen by the presence of filterData alone. Once it is chosen,
        // filterBank, filterPtr and filterCnt are all required and filterData must be non-empty
        // hex; a partial filter is refused instead of being dropped.
        if (filterData != null) {
            if (filterMembank == null || filterStartAddr == null || filterLen == null
                    || StringUtil.isEmpty(filterData)
                    || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // In this overload the filter arguments come before the target bank, ptr and cnt.
            readData = App.getInstance().getBleReader().readData(accessPassword, filterMembank, filterStartAddr, filterLen, filterData, membank, ptr, cnt);
        } else {
            readData = App.getInstance().getBleReader().readData(accessPassword, membank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + readData);
        return CallBackJson.onString(readData);
    }

    /**
     * Writes the hex data to bank at ptr over cnt units. It has the same optional-filter rules as
     * readData but no check on the bank range.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPassword = option.getString("accessPwd");
        Integer membank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String writeData = option.getString("data");
        String filterData = option.getString("filterData");
        Integer filterMembank = option.getInteger("filterBank");
        Integer filterStartAddr = option.getInteger("filterPtr");
        Integer filterLen = option.getInteger("filterCnt");
        if (membank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPassword)
                || StringUtil.isEmpty(writeData) || !StringUtil.isHexString(writeData)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess;
        if (filterData != null) {
            if (filterMembank == null || filterStartAddr == null || filterLen == null
                    || StringUtil.isEmpty(filterData)
                    || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered branch returns straight away with the write's result, so only the
            // unfiltered branch reaches the log line below.
            return CallBackJson.onSuccessOrFail(App.getInstance().getBleReader().writeData(accessPassword, filterMembank, filterStartAddr, filterLen, filterData, membank, ptr, cnt, writeData));
        } else {
            isSuccess = App.getInstance().getBleReader().writeData(accessPassword, membank, ptr, cnt, writeData);
        }
        LogUtil.i(TAG, "writeData: " + isSuccess);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Locks tag memory. It turns the "lockBank" array and lockMode into a lock code with the
     * reader, then applies that code with or without a filter.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPassword = option.getString("accessPwd");
        Integer lockMode = option.getInteger("lockMode");
        // A missing array leaves lockBank empty, and the size check below turns that into "params
        // error".
        JSONArray lockBankArrayJson = option.getJSONArray("lockBank");
        ArrayList<Integer> lockBank = new ArrayList<>();
        if (lockBankArrayJson != null) {
            for (int i = 0; i < lockBankArrayJson.size(); i++) {
                lockBank.add(lockBankArrayJson.getInteger(i));
            }
        }
        String filterData = option.getString("filterData");
        Integer filterMembank = option.getInteger("filterBank");
        Integer filterStartAddr = option.getInteger("filterPtr");
        Integer filterLen = option.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPassword) || lockMode == null || lockBank.size() == 0) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // The lock code is built before the filter fields are validated, so it is computed even
        // when the call then fails with "filter params error".
        String lockCode = App.getInstance().getBleReader().generateLockCode(lockBank, lockMode);
        boolean isSuccess;
        if (filterData != null) {
            if (filterMembank == null || filterStartAddr == null || filterLen == null
                    || StringUtil.isEmpty(filterData)
                    || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            isSuccess = App.getInstance().getBleReader().lockMem(accessPassword, filterMembank, filterStartAddr, filterLen, filterData, lockCode);
        } else {
            isSuccess = App.getInstance().getBleReader().lockMem(accessPassword, lockCode);
        }
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Kills a tag with the access password alone, or with the password plus a complete filter,
     * using the same filter rules as readData.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + option);
        String accessPassword = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterMembank = option.getInteger("filterBank");
        Integer filterStartAddr = option.getInteger("filterPtr");
        Integer filterLen = option.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPassword)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess;
        if (filterData != null) {
            if (filterMembank == null || filterStartAddr == null || filterLen == null
                    || StringUtil.isEmpty(filterData)
                    || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            isSuccess = App.getInstance().getBleReader().killTag(accessPassword, filterMembank, filterStartAddr, filterLen, filterData);
        } else {
            isSuccess = App.getInstance().getBleReader().killTag(accessPassword);
        }
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Passes "freMode" to the reader unchanged; only its presence is checked.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + option);
        Integer freqMode = option.getInteger("freMode");
        if (freqMode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setFrequencyMode(freqMode);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        // The raw integer from the reader is returned as it is, with no check for a failure value.
        int freqMode = App.getInstance().getBleReader().getFrequencyMode();
        return CallBackJson.onInteger(freqMode);
    }

    /**
     * Passes "power" to the reader unchanged; the value range is left to the reader.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option=" + option);
        Integer power = option.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setPower(power);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getBleReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * Passes "protocol" through unchanged once it is present.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + option);
        Integer protocol = option.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getBleReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * Passes "mode" to setRFLink unchanged once it is present.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + option);
        Integer mode = option.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getRFLink");
        int rflink = App.getInstance().getBleReader().getRFLink();
        return CallBackJson.onInteger(rflink);
    }

    /**
     * Changes only the query session and target. The current Gen2 settings are read, those two
     * fields are set, and the whole entity is written back, so the other Gen2 fields keep their
     * current values.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + option);
        Integer session = option.getInteger("sessionId");
        Integer target = option.getInteger("target");
        if (session == null || target == null) {
            return CallBackJson.onFail("params error");
        }
        Gen2Entity gen2Entity = App.getInstance().getBleReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        gen2Entity.setQuerySession(session);
        gen2Entity.setQueryTarget(target);
        boolean isSuccess = App.getInstance().getBleReader().setGen2(gen2Entity);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Returns "sessionId" and "target", the same keys setSession reads, so the output can be
     * passed back to it.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2Entity = App.getInstance().getBleReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject json = new JSONObject();
        json.put("sessionId", gen2Entity.getQuerySession());
        json.put("target", gen2Entity.getQueryTarget());
        return CallBackJson.onJson(json);
    }

    /**
     * Mode 0 selects EPC only, mode 1 EPC plus TID, and mode 2 EPC plus TID plus a user area given
     * by ptr and cnt. ptr and cnt are required only for mode 2.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + option);
        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        // The null test comes first, so the mode == 2 comparison never unboxes a null Integer.
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }
        // Any mode outside 0-2, for example 3 or -1, skips the reader and falls through to the
        // "mode should be 0, 1 or 2" reply.
        if (mode >= 0 && mode <= 2) {
            boolean isSuccess = false;
            if (mode == 0) {
                isSuccess = App.getInstance().getBleReader().setEPCMode();
            } else if (mode == 1) {
                isSuccess = App.getInstance().getBleReader().setEPCAndTIDMode();
            } else if (mode == 2) {
                isSuccess = App.getInstance().getBleReader().setEPCAndTIDUserMode(ptr, cnt);
            }
            return CallBackJson.onSuccessOrFail(isSuccess);
        }
        return CallBackJson.onFail("mode should be 0, 1 or 2");
    }

    /**
     * Reports the inventory mode with the user offset and length under "ptr" and "cnt", the key
     * names setScanMode reads.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity modeEntity = App.getInstance().getBleReader().getEPCAndTIDUserMode();
        if (modeEntity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject json = new JSONObject();
        json.put("mode", modeEntity.getMode());
        json.put("ptr", modeEntity.getUserOffset());
        json.put("cnt", modeEntity.getUserLength());
        return CallBackJson.onJson(json);
    }

    /**
     * "fastID" must be a boolean that is present; it goes straight to setFastID.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + option);
        Boolean enable = option.getBoolean("fastID");
        if (enable == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setFastID(enable);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Maps the reader's integer to a boolean: 1 gives true, 0 gives false, and any other value is
     * reported as "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        int fastID = App.getInstance().getBleReader().getFastID();
        if (fastID == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (fastID == 0) {
            return CallBackJson.onBoolean(false, "success");
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * "tagFocus" must be present; it is passed to setTagFocus unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + option);
        Boolean enable = option.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + enable);
        if (enable == null) {
            return CallBackJson.onFail("params error");
        }
        boolean isSuccess = App.getInstance().getBleReader().setTagFocus(enable);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Uses the same 1/0 mapping as getFastID; other values become "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        int tagfocus = App.getInstance().getBleReader().getTagfocus();
        if (tagfocus == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (tagfocus == 0) {
            return CallBackJson.onBoolean(false, "success");
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * Always replies with success once connected and given an option object. The "rssi" value is
     * passed on unchecked, and setSupportRssi's outcome is not read.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRssi(JSONObject option) {
        LogUtil.i(TAG, "setRssi" + option);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean enable = option.getBoolean("rssi");
        App.getInstance().getBleReader().setSupportRssi(enable);
        return CallBackJson.onSuccess("success");
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRssi() {
        LogUtil.i(TAG, "getRssi");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        // Gives the reader's current RSSI setting, the one setRssi changes.
        boolean supportRssi = App.getInstance().getBleReader().isSupportRssi();
        return CallBackJson.onBoolean(supportRssi);
    }

    /**
     * Triggers one barcode scan and decodes the bytes as text. The format is "Default" unless the
     * option names one that ByteUtil supports; an unsupported name falls back to "Default" without
     * an error.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        String decodeFormat = "Default";
        if (option != null) {
            String inputDecodeFormat = option.getString("decodeFormat");
            if (ByteUtil.isSupportDecodeFormat(inputDecodeFormat)) {
                decodeFormat = inputDecodeFormat;
            }
        }
        // Decoding runs before the null check, and failure is decided by dataBytes being null, not
        // by the decoded text.
        byte[] dataBytes = App.getInstance().getBleReader().scanBarcodeToBytes();
        String data = ByteUtil.byteToStringByDecodeFormat(dataBytes, decodeFormat);
        LogUtil.i(TAG, "startScan decodeFormat=" + decodeFormat + "  data=" + data + "  dataBytes=" + Arrays.toString(dataBytes));
        if (dataBytes == null) {
            return CallBackJson.onBarcodeFail();
        }
        return CallBackJson.onBarcodeSuccess(data);
    }

    /**
     * Installs a key listener that forwards every key down and up event to this callback. Any
     * earlier listener is replaced, because the reader holds only one.
     */
    @UniJSMethod(uiThread = true)
    public void setKeyEvent(final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("Bluetooth is not connected"));
            return;
        }
        LogUtil.i(TAG, "setKeyEvent");
        App.getInstance().getBleReader().setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keyCode) {
                LogUtil.i(TAG, "onKeyDown: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyDown(keyCode));
            }

            @Override
            public void onKeyUp(int keyCode) {
                LogUtil.i(TAG, "onKeyUp: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyUp(keyCode));
            }
        });
        // Kept alive so that the same callback can keep receiving key events after this success
        // message.
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
    }

    /**
     * Clears the listener that setKeyEvent installed, so no further key events reach the JS
     * callback.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "removeKeyEvent");
        App.getInstance().getBleReader().setKeyEventCallback(null);
        return CallBackJson.onSuccess("success");
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        // Returns the reader's raw battery value as an integer, with no connection check in this
        // method.
        int battery = App.getInstance().getBleReader().getBattery();
        return CallBackJson.onInteger(battery);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getTemperature");
        // The temperature integer is passed through as reported, with no unit conversion.
        int temperature = App.getInstance().getBleReader().getTemperature();
        return CallBackJson.onInteger(temperature);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        String version = App.getInstance().getBleReader().getVersion();
        return CallBackJson.onString(version);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getMainboardVersion");
        // Reports the mainboard firmware version from getSTM32Version.
        String version = App.getInstance().getBleReader().getSTM32Version();
        return CallBackJson.onString(version);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBluetoothVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getBluetoothVersion");
        // Only the "FIRMWARE", "HARDWARE" and "SOFTWARE" entries of the map are returned, in that
        // order.
        HashMap<String, String> versionMap = App.getInstance().getBleReader().getBluetoothVersion();
        return CallBackJson.onBluetoothVersion(versionMap.get("FIRMWARE"), versionMap.get("HARDWARE"), versionMap.get("SOFTWARE"));
    }

    /**
     * Turns the reader's beeper on or off through setBeep. "buzzer" must be a boolean that is
     * present.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBuzzer");
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean enable = option.getBoolean("buzzer");
        if (enable == null) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getBleReader().setBeep(enable);
        return CallBackJson.onSuccessOrFail(result);
    }

    /**
     * Renames the connected reader through setRemoteBluetoothName. A null or empty name is refused
     * before the reader is called.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBluetoothName(JSONObject option) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBluetoothName");
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        String name = option.getString("name");
        if (name == null || name.equals("")) {
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getBleReader().setRemoteBluetoothName(name);
        return CallBackJson.onSuccessOrFail(result);
    }

}
