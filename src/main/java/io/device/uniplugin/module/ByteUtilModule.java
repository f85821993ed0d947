/*
 * Converts byte arrays passed from JavaScript into strings and wraps each result in CallBackJson
 * success or failure JSON. Each method decodes with one fixed charset, or renders the bytes as hex
 * or as comma-separated decimals. Every method rejects a null or empty array with the same "bytes
 * is empty" failure before converting anything. The methods share no state. The charset-based ones
 * log the input and output, and any exception message is returned as a failure.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteUtilModule extends UniModule {
    private final String TAG = "ByteUtilModule";


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToAsciiString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        // No charset is passed, so the platform default charset decodes the bytes and the output
        // depends on that default rather than on a fixed encoding.
        return CallBackJson.onSuccess(new String(bytes));
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGB2312String(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // The charset is looked up by name at runtime. If the runtime lacks it, the
            // UnsupportedEncodingException is caught and its message becomes the failure.
            // Malformed byte sequences are replaced with substitute characters rather than
            // throwing.
            String result = new String(bytes, "GB2312");
            LogUtil.i(TAG, "bytesToGB2312String bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGB18030String(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // Same lookup-by-name pattern as the GB2312 method: an unknown charset name ends in
            // the catch block and its message is returned as the failure.
            String result = new String(bytes, "GB18030");
            LogUtil.i(TAG, "bytesToGB18030String bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToUTF8String(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // The StandardCharsets constant needs no name lookup, so no unsupported-encoding error
            // can occur here. Invalid UTF-8 sequences come out as U+FFFD replacement characters.
            String result = new String(bytes, StandardCharsets.UTF_8);
            LogUtil.i(TAG, "bytesToUTF8String bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGBKString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            String result = new String(bytes, "GBK");
            LogUtil.i(TAG, "bytesToGBKString bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToUnicodeString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // The charset is resolved from the literal name "Unicode". If the runtime does not
            // recognise that name, the exception message is returned as the failure.
            String result = new String(bytes, "Unicode");
            LogUtil.i(TAG, "bytesToUnicodeString bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToShiftJISString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // The charset is resolved from the name "Shift_JIS". An unknown name is reported
            // through the catch block like the other charset methods.
            String result = new String(bytes, "Shift_JIS");
            LogUtil.i(TAG, "bytesToShiftJISString bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToISO8859_1String(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            // ISO-8859-1 maps each byte to exactly one char in U+0000 to U+00FF, so the string has
            // the same length as the array and never contains replacement characters.
            String result = new String(bytes, "ISO-8859-1");
            LogUtil.i(TAG, "bytesToISO8859_1String bytes=" + Arrays.toString(bytes) + "  string=" + result);
            return CallBackJson.onSuccess(result);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }


        // The bytes are joined with no separator, for example {0x0A, -1} gives "0AFF".
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            // With a byte argument, %X prints the unsigned two's-complement value, so -1 becomes
            // "FF" rather than "-1", and %02 pads small values such as 10 to "0A".
            result.append(String.format("%02X", aByte));
        }

        LogUtil.i(TAG, "bytesToHex bytes=" + Arrays.toString(bytes) + "  string=" + result);
        return CallBackJson.onSuccess(result.toString());
    }


    @UniJSMethod(uiThread = false)
    public JSONObject bytesToDecimalString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            // Signed values separated by commas: {1, 23} gives "1,23", {12, 3} gives "12,3" and -1
            // appears as "-1".
            result.append(result.length() > 0 ? "," : "").append(aByte);
        }

        LogUtil.i(TAG, "bytesToDecimalString bytes=" + Arrays.toString(bytes) + "  string=" + result);
        return CallBackJson.onSuccess(result.toString());
    }
}
