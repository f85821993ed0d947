/*
 * Bridges a USB-attached UHF RFID reader to uni-app JavaScript. Each exposed method works on the
 * reader held by the App singleton. Most methods first require the reader to report CONNECTED,
 * then check a JSON option object, call the reader and wrap the result through CallBackJson. open
 * has to run first: it installs the connection listener and calls init only from DISCONNECTED.
 * startRFID sets the shared App.usbInventoryFlag and starts ReadTagThread, which streams tag
 * batches to the caller's callback until stopRFIDInventory clears that flag.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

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
import java.util.List;

public class USBModule extends UniModule {

    private static final String TAG = "UsbModule";

    /**
     * Installs the connection listener before checking state, so every open call replaces any
     * earlier listener with this callback, even when the reader is already connected. The returned
     * JSON only reports whether init accepted the request. Later connection progress reaches JS
     * only through callback, which is kept alive so it can fire many times with code 0
     * (disconnected), 1 (connected) or 2 (connecting).
     */
    @UniJSMethod(uiThread = false)
    public JSONObject open(UniJSCallback callback) {
        LogUtil.i(TAG, "usb open--");
        App.getInstance().getUsbReader().setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object o) {

                // Status values other than these three send nothing to JS.
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    LogUtil.i(TAG, "USB断开");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(0, "USB disconnected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    LogUtil.i(TAG, "USB连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(1, "USB connected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                    LogUtil.i(TAG, "USB正在连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(2, "USB connecting"));
                }
            }
        });

        // The listener is already set at this point, so any status change reported while init runs
        // goes to callback.
        ConnectionStatus connectStatus = App.getInstance().getUsbReader().getConnectStatus();
        if (connectStatus == ConnectionStatus.DISCONNECTED) {

            // init gets the Android context of this uni-app instance. A true result is returned as
            // success at once, and the CONNECTED event still comes only through the listener
            // above.
            boolean init = App.getInstance().getUsbReader().init(mUniSDKInstance.getContext());
            if (init) {
                LogUtil.i(TAG, "init success");
                return CallBackJson.onSuccess("USB open success");
            } else {
                LogUtil.i(TAG, "init fail");
                return CallBackJson.onFail("USB open fail");
            }

        } else if (connectStatus == ConnectionStatus.CONNECTED) {
            LogUtil.i(TAG, "USB已连接");
            return CallBackJson.onFail("USB already open");
        } else {
            LogUtil.i(TAG, "USB连接状态未知");
            return CallBackJson.onFail("USB opening");
        }

    }

    /**
     * Only a CONNECTED reader can be closed, so a reader that is still connecting gets a failure.
     * After a successful free, the connection and key listeners are both set to null, so earlier
     * JS callbacks stop getting events. If the free fails, both listeners stay in place.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "close--");

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not opened");
        }

        boolean free = App.getInstance().freeUsbReader();
        if (free) {
            App.getInstance().getUsbReader().setConnectionStatusCallback(null);
            App.getInstance().getUsbReader().setKeyEventCallback(null);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("fail");
        }

    }

    /**
     * On success, callback first gets a success message and then repeated tag-list batches from
     * ReadTagThread. If the shared flag shows inventory already running, this returns success
     * without starting a second thread. Tags then keep going to the callback from the first start,
     * not to this one.
     */
    @UniJSMethod(uiThread = false)
    public void startRFID(UniJSCallback callback) {
        LogUtil.i(TAG, "UsbModule startRFID   " + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not open"));
            return;
        }
        // The flag keeps a second ReadTagThread from draining the same reader buffer at the same
        // time.
        if (!App.getInstance().usbInventoryFlag) {
            boolean isStart = App.getInstance().getUsbReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + isStart);
            if (isStart) {
                // The flag must be true before the thread starts, because the thread's loop exits
                // at once when it reads false.
                App.getInstance().usbInventoryFlag = true;
                // invokeAndKeepAlive keeps callback usable for the batches the thread sends later.
                // The failure paths use invoke because nothing more follows them.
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
     * Returns a success-shaped JSON whether or not the reader stopped. Only the message text,
     * "success" or "fail", tells the two apart. It can be called when no inventory is running, and
     * stopInventory and the flag reset still happen.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID usbInventoryFlag=" + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        boolean isStop = stopRFIDInventory();

        return CallBackJson.onSuccess(isStop ? "success" : "fail");
    }

    /**
     * Asks the reader to stop, waits 400 ms, then clears the shared flag. During the pause the
     * flag is still true, so ReadTagThread keeps draining tags the reader had already buffered.
     * Clearing the flag ends its loop and sends what it holds. The flag is cleared even when
     * stopInventory returns false or the sleep is interrupted.
     */
    private boolean stopRFIDInventory(){
        boolean isStop = App.getInstance().getUsbReader().stopInventory();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        App.getInstance().usbInventoryFlag = false;
        return isStop;
    }

    /**
     * Bank must be 1–3 here, while readData and writeData accept 0–3. ptr and cnt are passed on
     * with no range check. data must pass StringUtil.isHexString, and when data is empty cnt must
     * be 0.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFilter option=" + option);

        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");
        // The null checks on bank, ptr and cnt come first. Because || short-circuits, cnt != 0
        // never unboxes a null Integer.
        if (bank == null || ptr == null || cnt == null || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }

        if (bank < 1 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }
        boolean isSuccess = App.getInstance().getUsbReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + isSuccess);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Reads cnt units from the given bank starting at ptr, using accessPwd. Only a non-empty
     * accessPwd is required; its format is not checked here. The reader's string comes back
     * through onString as is.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "readData option=" + option);

        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String accessPwd = option.getString("accessPwd");

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }

        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        // Any filterData key, even an empty string, switches to filtered mode. filterData then has
        // to be non-empty hex, and filterBank, filterPtr and filterCnt must all be present.
        // Without the key, the read goes to whichever tag answers.
        String data = null;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filter fields come first and the target bank, ptr and cnt after them. Swapping
            // the groups would treat the filter as the read target.
            data = App.getInstance().getUsbReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            data = App.getInstance().getUsbReader().readData(accessPwd, bank, ptr, cnt);
        }

        LogUtil.i(TAG, "readData: " + data);
        return CallBackJson.onString(data);
    }

    /**
     * Checks the same bank, ptr, cnt, accessPwd and filter rules as readData. The data to write
     * must also be non-empty hex. Its length is not checked against cnt here; the reader gets both
     * as given.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "writeData option=" + option);
        boolean isSuccess = false;


        String accessPwd = option.getString("accessPwd");
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }

        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }


        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered branch returns straight away, so only the unfiltered path logs the
            // write result.
            isSuccess = App.getInstance().getUsbReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(isSuccess);
        }

        isSuccess = App.getInstance().getUsbReader().writeData(accessPwd, bank, ptr, cnt, data);
        LogUtil.i(TAG, "writeData: " + isSuccess);
        return CallBackJson.onSuccessOrFail(isSuccess);

    }

    /**
     * lockBank is a JSON array of bank numbers, copied into an Integer list. The reader's
     * generateLockCode combines that list with lockMode into the lock code that lockMem sends. A
     * missing or empty array leaves the list empty, and the empty list is rejected below.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "writeData option=" + option);

        String accessPwd = option.getString("accessPwd");
        Integer lockMode = option.getInteger("lockMode");
        JSONArray lockBank = option.getJSONArray("lockBank");
        ArrayList<Integer> bankList = new ArrayList<>();
        if (lockBank != null) {
            for (int i = 0; i < lockBank.size(); i++) {
                bankList.add(lockBank.getInteger(i));
            }
        }

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        if (StringUtil.isEmpty(accessPwd) || lockMode == null || bankList.size() == 0) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }

        // The lock code is built before the filter fields are checked, so a bad filter still
        // returns failure before any lockMem call reaches a tag.
        String lockCode = App.getInstance().getUsbReader().generateLockCode(bankList, lockMode);
        boolean isSuccess = false;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            isSuccess = App.getInstance().getUsbReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            isSuccess = App.getInstance().getUsbReader().lockMem(accessPwd, lockCode);
        }

        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Only accessPwd is required. Filter fields follow the same all-or-nothing rule as readData,
     * and without filterData the kill goes to whichever tag answers.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "writeData option=" + option);

        String accessPwd = option.getString("accessPwd");

        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");

        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = false;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            isSuccess = App.getInstance().getUsbReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            isSuccess = App.getInstance().getUsbReader().killTag(accessPwd);
        }

        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * freMode is passed to the reader with no range check, so the reader's boolean is the only
     * sign of an unsupported mode.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFrequencyMode option=" + option);

        Integer freMode = option.getInteger("freMode");
        if (freMode == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setFrequencyMode(freMode);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * The int from the reader is passed through onInteger without any interpretation.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        int frequencyMode = App.getInstance().getUsbReader().getFrequencyMode();
        return CallBackJson.onInteger(frequencyMode);
    }

    /**
     * power is passed on unchecked. The reader decides whether the value is in range, and its
     * boolean becomes the reply.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setPower option=" + option);

        Integer power = option.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setPower(power);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getUsbReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * protocol is passed on unchecked, and the reader's boolean becomes the reply.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setProtocol option=" + option);

        Integer protocol = option.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getUsbReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * mode is passed to setRFLink unchecked, and the reader's boolean becomes the reply.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setRFLink option=" + option);

        Integer mode = option.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getRFLink");
        int rfLink = App.getInstance().getUsbReader().getRFLink();
        return CallBackJson.onInteger(rfLink);
    }

    /**
     * Reads the reader's current Gen2Entity, changes only the query session and target, and writes
     * the whole entity back. Every other Gen2 field keeps the value the reader just reported. If
     * getGen2 returns null, nothing is written and a failure is returned.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setSession option=" + option);

        Integer sessionId = option.getInteger("sessionId");
        Integer target = option.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }

        Gen2Entity gen2 = App.getInstance().getUsbReader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        gen2.setQuerySession(sessionId);
        gen2.setQueryTarget(target);

        boolean isSuccess = App.getInstance().getUsbReader().setGen2(gen2);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Returns {sessionId, target} taken from the same Gen2Entity that setSession changes. If the
     * entity cannot be read, the reply is a failure.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2 = App.getInstance().getUsbReader().getGen2();
        if (gen2 == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        result.put("sessionId", gen2.getQuerySession());
        result.put("target", gen2.getQueryTarget());

        return CallBackJson.onJson(result);
    }

    /**
     * Mode 0 calls setEPCMode, mode 1 calls setEPCAndTIDMode, and mode 2 calls
     * setEPCAndTIDUserMode with ptr and cnt. getScanMode reports those two as the user offset and
     * length. ptr and cnt are required only for mode 2.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setScanMode option=" + option);

        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        // mode is null-checked before mode == 2 unboxes it. The range check runs after this, so a
        // missing ptr with mode 5 still gets "params error".
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }

        if (mode < 0 || mode > 2) {
            return CallBackJson.onFail("mode must be 0, 1 or 2");
        }

        boolean isSuccess = false;
        if (mode == 0) {
            isSuccess = App.getInstance().getUsbReader().setEPCMode();
        } else if (mode == 1) {
            isSuccess = App.getInstance().getUsbReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            isSuccess = App.getInstance().getUsbReader().setEPCAndTIDUserMode(ptr, cnt);
        }

        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Reports the mode as the reader gives it. ptr and cnt come from the entity's user offset and
     * length, using the same names setScanMode accepts.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity entity = App.getInstance().getUsbReader().getEPCAndTIDUserMode();
        if (entity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        result.put("mode", entity.getMode());
        result.put("ptr", entity.getUserOffset());
        result.put("cnt", entity.getUserLength());

        return CallBackJson.onJson(result);
    }

    /**
     * fastID must be a JSON boolean value. A missing key gives null and is rejected.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFastID option=" + option);

        Boolean fastID = option.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * The reader reports 1 for on and 0 for off. Any other value, for example -1, becomes a
     * failure instead of a boolean.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        int fastID = App.getInstance().getUsbReader().getFastID();
        if (fastID == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (fastID == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * tagFocus must be present as a boolean, and the reader's boolean becomes the reply.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setTagFocus option=" + option);

        Boolean tagFocus = option.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }

        boolean isSuccess = App.getInstance().getUsbReader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(isSuccess);
    }

    /**
     * Same mapping as getFastID: 1 gives true, 0 gives false, and any other value gives a failure.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        int tagfocus = App.getInstance().getUsbReader().getTagfocus();
        if (tagfocus == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (tagfocus == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * Runs on the UI thread. It replaces any earlier key listener. The kept-alive callback gets a
     * success message first, then a keyDown or keyUp message with the key code for each key event.
     * A null callback returns silently because there is nowhere to report.
     */
    @UniJSMethod(uiThread = true)
    public void setKeyEvent(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not connected"));
            return;
        }
        LogUtil.i(TAG, "setKeyEvent");
        App.getInstance().getUsbReader().setKeyEventCallback(new KeyEventCallback() {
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
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
    }

    /**
     * Clears the key listener, but only while the reader is connected. close also clears it after
     * a successful free.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }
        LogUtil.i(TAG, "removeKeyEvent");
        App.getInstance().getUsbReader().setKeyEventCallback(null);
        return CallBackJson.onSuccess("success");
    }

    /**
     * Reads the battery level with no connection-status check and returns the int unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        int battery = App.getInstance().getUsbReader().getBattery();
        return CallBackJson.onInteger(battery);
    }

    /**
     * The temperature int from the reader is returned unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getTemperature");
        int temperature = App.getInstance().getUsbReader().getTemperature();
        return CallBackJson.onInteger(temperature);
    }

    /**
     * The reader's version string is passed through onString as is.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getUhfVersion");
        String version = App.getInstance().getUsbReader().getVersion();
        return CallBackJson.onString(version);
    }

    /**
     * Returns the mainboard version string from getSTM32Version through onString.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getMainboardVersion");
        String version = App.getInstance().getUsbReader().getSTM32Version();
        return CallBackJson.onString(version);
    }

    /**
     * buzzer must be a JSON boolean, and it is passed to setBeep.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "setBuzzer");
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean buzzer = option.getBoolean("buzzer");
        if (buzzer == null) {
            return CallBackJson.onFail("params error");
        }

        boolean success = App.getInstance().getUsbReader().setBeep(buzzer);
        return CallBackJson.onSuccessOrFail(success);
    }

    /**
     * Does one synchronous scan and returns its result. decodeFormat stays "Default" unless the
     * option names a format ByteUtil supports, so a missing or unknown format falls back without
     * an error. Success depends only on bytes being non-null, so an empty array counts as a
     * successful scan.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject option) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        String decodeFormat = "Default";
        if (option != null) {
            String decodeFormatOpt = option.getString("decodeFormat");
            if (ByteUtil.isSupportDecodeFormat(decodeFormatOpt)) {
                decodeFormat = decodeFormatOpt;
            }
        }
        byte[] bytes = App.getInstance().getUsbReader().scanBarcodeToBytes();
        // Decoding runs before the null check, so ByteUtil receives null when the scan returns no
        // bytes.
        String data = ByteUtil.byteToStringByDecodeFormat(bytes, decodeFormat);
        LogUtil.i(TAG, "startScan decodeFormat=" + decodeFormat + "  data=" + data + "  dataBytes=" + Arrays.toString(bytes));
        if (bytes != null) {
            return CallBackJson.onBarcodeSuccess(data);
        } else {
            return CallBackJson.onBarcodeFail();
        }
    }


    // Polls the reader buffer while inventory runs and sends tags to JS in batches about every 200 ms.
    private static class ReadTagThread extends Thread {
        /**
         * The kept-alive callback given to startRFID. Every batch and the final flush go through
         * it.
         */
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {

            // Holds tags read since the last flush. Only this thread touches it.
            List<UHFTAGInfo> tagList = new ArrayList<>();

            long startTime = System.currentTimeMillis();
            // The loop runs only while the shared App flag is true, and only stopRFIDInventory
            // clears it. When the loop ends, tags still held in tagList are sent.
            while (App.getInstance().usbInventoryFlag) {
                // A null result means nothing is buffered yet. That path sleeps 10 ms so the loop
                // does not spin on the reader.
                UHFTAGInfo info = App.getInstance().getUsbReader().readTagFromBuffer();
                if (info != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + info);
                    tagList.add(info);
                    // Elapsed time is checked only when a tag arrives. With tags read at 50, 120
                    // and 250 ms, the first two are held and the third sends all three at 250 ms.
                    // If tags stop arriving, held tags wait for the next tag or the end of the
                    // loop.
                    if ((System.currentTimeMillis() - startTime) >= 200) {
                        JSONObject result = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                        callback.invokeAndKeepAlive(result);

                        tagList.clear();
                        // The timer restarts at the flush, not at the first tag of the next batch.
                        startTime = System.currentTimeMillis();
                    }
                    // Skipping the sleep lets a full buffer drain without a pause after each tag.
                    continue;
                }
                try {
                    // An interrupt is only printed and polling goes on. Only the shared flag ends
                    // the loop.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!tagList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
            }
        }
    }
}
