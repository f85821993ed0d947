/*
 * Checks ByteUtilModule's byte-decoding methods through the example Host. Each method gets one
 * argument, a JSON array of signed bytes, and the test reads the code and data from the answer.
 * One test decodes a known byte sequence with each charset or format. The other checks that every
 * method answers -1 with "bytes is empty" for both an empty array and null.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilModuleTest {
    private static final String MODULE = ByteUtilModule.class.getName();
    private final Host host = new Host();

    private String data(String method, String bytes) throws Exception {
        // The bytes are wrapped in an outer array because the host takes the whole argument list,
        // and any code other than 0 fails with the method's name.
        JSONObject answer = (JSONObject) host.call(MODULE, method, "[" + bytes + "]");
        assertEquals(method, "0", answer.getString("code"));
        return answer.getString("data");
    }

    @Test
    public void decodesBytesInEveryFormat() throws Exception {
        assertEquals("AB", data("bytesToAsciiString", "[65,66]"));
        assertEquals("你好", data("bytesToGB2312String", "[-60,-29,-70,-61]"));
        assertEquals("你好", data("bytesToGB18030String", "[-60,-29,-70,-61]"));
        assertEquals("你好", data("bytesToGBKString", "[-60,-29,-70,-61]"));
        assertEquals("é", data("bytesToUTF8String", "[-61,-87]"));
        // The leading -2,-1 is the byte order mark FE FF, so the following 0,65 is read big-endian
        // as U+0041.
        assertEquals("A", data("bytesToUnicodeString", "[-2,-1,0,65]"));
        assertEquals("ア", data("bytesToShiftJISString", "[-125,65]"));
        assertEquals("ÿ", data("bytesToISO8859_1String", "[-1]"));
        // Each byte becomes two upper-case hex digits: 10 is 0A, and -1 read as unsigned 255 is
        // FF.
        assertEquals("0AFF", data("bytesToHex", "[10,-1]"));
        // The decimal form keeps the signed values, joined by commas.
        assertEquals("1,-1", data("bytesToDecimalString", "[1,-1]"));
    }

    @Test
    public void emptyOrMissingBytesAnswerFail() throws Exception {
        for (String method : new String[]{"bytesToAsciiString", "bytesToGB2312String", "bytesToGB18030String",
                "bytesToUTF8String", "bytesToGBKString", "bytesToUnicodeString", "bytesToShiftJISString",
                "bytesToISO8859_1String", "bytesToHex", "bytesToDecimalString"}) {
            // An empty array and a JSON null both count as empty bytes.
            for (String bytes : new String[]{"[]", "null"}) {
                JSONObject answer = (JSONObject) host.call(MODULE, method, "[" + bytes + "]");
                assertEquals(method + " " + bytes, "-1", answer.getString("code"));
                assertEquals("bytes is empty", answer.getString("message"));
            }
        }
    }
}
