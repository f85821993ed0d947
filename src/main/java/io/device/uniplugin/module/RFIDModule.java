/*
 * Exposes a UHF RFID reader to uni-app JavaScript: each exported method goes through the shared
 * App instance, checks its JSON options, calls the reader and wraps the outcome with CallBackJson.
 * init must power the reader on before startScan, which otherwise answers "please init RFID
 * first". startScan and stopScan share App.inventoryFlag: startScan sets it and starts a worker
 * thread that streams tag batches to a kept-alive callback, and stopScan clears it, which ends
 * that thread. Tag read, write, lock and kill calls take optional filter fields, and the presence
 * of filterData alone selects the reader's filtered overload.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RFIDModule extends UniModule {

    private final String TAG = "RFIDModule";

    // Copy of the options for logging, with the access password masked
    private static JSONObject hideAccessPwd(JSONObject option) {
        // The HashMap is a new shallow copy, so masking it leaves the caller's option unchanged;
        // readData, writeData, lockTag and killTag log this copy but still read the real accessPwd
        // from option afterwards.
        JSONObject copy = new JSONObject(new HashMap<String, Object>(option));
        if (copy.containsKey("accessPwd")) {
            copy.put("accessPwd", "****");
        }
        return copy;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject init() {
        LogUtil.i(TAG, "RFIDModule init--");
        if (App.getInstance().getReader().isPowerOn()){
            return CallBackJson.onSuccess("RFIDModule init success");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().init_R2000());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject free() {
        LogUtil.i(TAG, "RFIDModule free--");
        return CallBackJson.onSuccessOrFail(App.getInstance().freeReader());
    }

    @UniJSMethod(uiThread = true)
    public void startScan(final UniJSCallback successCallback) {
        LogUtil.i(TAG, "RFIDModule startScan");
        if (successCallback != null) {
            LogUtil.i(TAG, "inventoryFlag: " + App.getInstance().inventoryFlag);
            if (!App.getInstance().inventoryFlag) {
                if (!App.getInstance().getReader().isPowerOn()) {
                    successCallback.invoke(CallBackJson.onFail("please init RFID first"));
                    return;
                }
                // The flag is set only after the hardware inventory has really started, so a
                // failed start leaves the module ready for another attempt.
                boolean isStartInventory = App.getInstance().getReader().startInventoryTag();
                LogUtil.i(TAG, "startInventory: " + isStartInventory);
                if (isStartInventory) {
                    App.getInstance().inventoryFlag = true;
                    // The first message tells JS the scan began; keep-alive lets the same callback
                    // later carry every tag batch and the final flush.
                    successCallback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                    // Created per scan and touched only by the worker thread below, so batches
                    // from different scans never mix.
                    final List<UHFTAGInfo> tagList = new ArrayList<>();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Time of the last push; batches are measured from here.
                            long startTime = System.currentTimeMillis();
                            // The loop re-checks the flag on every pass, so it ends on the first
                            // pass after stopScan sets it false.
                            while (App.getInstance().inventoryFlag) {
                                // A null result means the buffer is empty; the 10 ms sleep below
                                // keeps the thread from spinning while no tags arrive.
                                UHFTAGInfo uhfTagInfo = App.getInstance().getReader().readTagFromBuffer();
                                if (uhfTagInfo != null) {
                                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                                    tagList.add(uhfTagInfo);
                                    // push collected tags to JS in batches, at most every 200 ms
                                    if (System.currentTimeMillis() - startTime >= 200) {
                                        JSONObject result = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                                        successCallback.invokeAndKeepAlive(result);
                                        // Clearing the list and restarting the clock makes each
                                        // batch hold only the tags since the previous push.
                                        tagList.clear();
                                        startTime = System.currentTimeMillis();
                                    }
                                } else {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Tags read since the last push go out when the scan stops.
                            if (!tagList.isEmpty()) {
                                successCallback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
                            }
                        }
                    }).start();
                } else {
                    // Plain invoke, not keep-alive: a failed start sends exactly one reply and the
                    // flag stays false.
                    successCallback.invoke(CallBackJson.onFail("fail"));
                }
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject stopScan() {
        LogUtil.i(TAG, "stopInventory   inventoryFlag=" + App.getInstance().inventoryFlag);
        if (App.getInstance().inventoryFlag) {
            boolean result = App.getInstance().getReader().stopInventory();
            LogUtil.i(TAG, "stopInventory: " + result);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared whatever stopInventory returned, so even a failed stop ends the worker
            // thread and allows a new startScan; the stop result is still reported.
            App.getInstance().inventoryFlag = false;
            return CallBackJson.onSuccessOrFail(result);
        }
        return CallBackJson.onSuccess("success");
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + option);
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String data = option.getString("data");
        if (bank == null || ptr == null || cnt == null || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.i(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        boolean result = App.getInstance().getReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + result);
        return CallBackJson.onSuccessOrFail(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + hideAccessPwd(option));
        Integer bank = option.getInteger("bank");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        String accessPwd = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        String result;
        // The switch is filterData != null, so a present but empty filterData gives "filter params
        // error" and does not fall back to an unfiltered read; filterBank, filterPtr and filterCnt
        // are ignored without filterData.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered overload takes the filter fields first, then the target bank, ptr and
            // cnt.
            result = App.getInstance().getReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            result = App.getInstance().getReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + result);
        return CallBackJson.onString(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + hideAccessPwd(option));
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
            LogUtil.i(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filter fields come before the target bank, ptr, cnt and data, as in the filtered
            // readData call.
            boolean result = App.getInstance().getReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            boolean result = App.getInstance().getReader().writeData(accessPwd, bank, ptr, cnt, data);
            LogUtil.i(TAG, "writeData: " + result);
            return CallBackJson.onSuccessOrFail(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + hideAccessPwd(option));
        String accessPwd = option.getString("accessPwd");
        Integer lockMode = option.getInteger("lockMode");
        JSONArray lockBankJSONArray = option.getJSONArray("lockBank");
        // Converts the JSON array into the ArrayList<Integer> form that generateLockCode takes,
        // keeping the caller's order.
        ArrayList<Integer> lockBank = new ArrayList<>();
        if (lockBankJSONArray != null) {
            for (int i = 0; i < lockBankJSONArray.size(); i++) {
                lockBank.add(lockBankJSONArray.getInteger(i));
            }
        }
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBank.size() == 0) {
            LogUtil.i(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // Computed before the filter fields are checked, so bad filter input still fails after
        // this call and before any lockMem.
        String data = App.getInstance().getReader().generateLockCode(lockBank, lockMode);
        boolean result;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, data);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            result = App.getInstance().getReader().lockMem(accessPwd, data);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + hideAccessPwd(option));
        String accessPwd = option.getString("accessPwd");
        String filterData = option.getString("filterData");
        Integer filterBank = option.getInteger("filterBank");
        Integer filterPtr = option.getInteger("filterPtr");
        Integer filterCnt = option.getInteger("filterCnt");
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }
        boolean result;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            result = App.getInstance().getReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
            return CallBackJson.onSuccessOrFail(result);
        } else {
            result = App.getInstance().getReader().killTag(accessPwd);
        }
        return CallBackJson.onSuccessOrFail(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + option);
        Integer freMode = option.getInteger("freMode");
        if (freMode == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setFrequencyMode(freMode));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        return CallBackJson.onInteger(App.getInstance().getReader().getFrequencyMode());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option=" + option);
        Integer power = option.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setPower(power));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        LogUtil.i(TAG, "getPower");
        return CallBackJson.onInteger(App.getInstance().getReader().getPower());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + option);
        Integer protocol = option.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setProtocol(protocol));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        LogUtil.i(TAG, "getProtocol");
        return CallBackJson.onInteger(App.getInstance().getReader().getProtocol());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + option);
        Integer mode = option.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setRFLink(mode));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        LogUtil.i(TAG, "getRFLink");
        return CallBackJson.onInteger(App.getInstance().getReader().getRFLink());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + option);
        Integer sessionId = option.getInteger("sessionId");
        Integer target = option.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }
        Gen2Entity gen2Entity = App.getInstance().getReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        gen2Entity.setQuerySession(sessionId);
        gen2Entity.setQueryTarget(target);
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setGen2(gen2Entity));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2Entity = App.getInstance().getReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        result.put("sessionId", gen2Entity.getQuerySession());
        result.put("target", gen2Entity.getQueryTarget());
        return CallBackJson.onJson(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + option);
        Integer mode = option.getInteger("mode");
        Integer ptr = option.getInteger("ptr");
        Integer cnt = option.getInteger("cnt");
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        } else if (mode < 0 || mode > 2) {
            return CallBackJson.onFail("mode should be 0, 1 or 2");
        }
        return CallBackJson.onSuccessOrFail(mode == 0 ? App.getInstance().getReader().setEPCMode() :
                mode == 1 ? App.getInstance().getReader().setEPCAndTIDMode() :
                        mode == 2 ? App.getInstance().getReader().setEPCAndTIDUserMode(ptr, cnt) : false);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity inventoryModeEntity = App.getInstance().getReader().getEPCAndTIDUserMode();
        if (inventoryModeEntity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject result = new JSONObject();
        result.put("mode", inventoryModeEntity.getMode());
        result.put("ptr", inventoryModeEntity.getUserOffset());
        result.put("cnt", inventoryModeEntity.getUserLength());
        return CallBackJson.onJson(result);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + option);
        Boolean fastID = option.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setFastID(fastID));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + option);
        Boolean tagFocus = option.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }
        return CallBackJson.onSuccessOrFail(App.getInstance().getReader().setTagFocus(tagFocus));
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        LogUtil.i(TAG, "getUhfVersion");
        return CallBackJson.onString(App.getInstance().getReader().getVersion());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getHardwareVersion() {
        LogUtil.i(TAG, "getHardwareVersion");
        return CallBackJson.onString(App.getInstance().getReader().getHardwareVersion());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        LogUtil.i(TAG, "getTemperature");
        return CallBackJson.onInteger(App.getInstance().getReader().getTemperature());
    }
}
