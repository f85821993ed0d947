/*
 * Builds the JSONObject answers that modules hand back. Every public method goes through create,
 * which sets the code, the message and an optional payload.
 */
package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The one JSON shape that every module answers with: "code" ("0" success, "-1" fail, or the code
 * given), "message", and the payload under "data".
 */
public class CallBackJson {
    public static final String SUCCESS = "0";
    public static final String FAIL = "-1";

    /**
     * A null data leaves the "data" key out entirely rather than storing null, so fail answers
     * carry only code and message.
     */
    private static JSONObject create(String code, String message, Object data) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }

    public static JSONObject onSuccess(String data) {
        return create(SUCCESS, "success", data);
    }

    public static JSONObject onFail(String message) {
        return create(FAIL, message, null);
    }

    /**
     * Carries no payload either way; only code and message tell the outcome.
     */
    public static JSONObject onSuccessOrFail(boolean success) {
        return success ? create(SUCCESS, "success", null) : create(FAIL, "fail", null);
    }

    /**
     * The int code is turned into its decimal string, so 2 gives code "2", which matches the
     * string codes of the other answers.
     */
    public static JSONObject onCodeAndMessage(int code, String message) {
        return create(String.valueOf(code), message, null);
    }

    /** A null string is what the SDK answers when it failed: the fail shape. */
    public static JSONObject onString(String data) {
        return data == null ? create(FAIL, "fail", null) : create(SUCCESS, "success", data);
    }

    public static JSONObject onInteger(int data) {
        return create(SUCCESS, "success", data);
    }

    public static JSONObject onBoolean(boolean data) {
        return onBoolean(data, "success");
    }

    /**
     * The boolean goes under "data" while the code stays "0", so false here still reports a
     * successful call.
     */
    public static JSONObject onBoolean(boolean data, String message) {
        return create(SUCCESS, message, data);
    }

    public static JSONObject onJson(JSONObject data) {
        return create(SUCCESS, "success", data);
    }

    public static JSONObject onUhfTagList(JSONArray tags) {
        return create(SUCCESS, "success", tags);
    }

    public static JSONObject onBarcodeSuccess(String barcode) {
        return create(SUCCESS, "success", barcode);
    }

    public static JSONObject onBarcodeFail() {
        return create(FAIL, "barcode decode fail", null);
    }

    /**
     * The message names the event and the key code is the payload, so key-down and key-up answers
     * share code "0".
     */
    public static JSONObject onKeyDown(int keyCode) {
        return create(SUCCESS, "keyDown", keyCode);
    }

    public static JSONObject onKeyUp(int keyCode) {
        return create(SUCCESS, "keyUp", keyCode);
    }

    /**
     * Nests the three version strings in one object, which becomes the payload under "data".
     */
    public static JSONObject onBluetoothVersion(String firmware, String hardware, String software) {
        JSONObject versions = new JSONObject();
        versions.put("firmware", firmware);
        versions.put("hardware", hardware);
        versions.put("software", software);
        return create(SUCCESS, "success", versions);
    }
}
