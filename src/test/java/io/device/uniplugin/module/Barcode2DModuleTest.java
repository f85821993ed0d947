/*
 * Tests Barcode2DModule through the example Host. It sets the barcode that the stub scanner
 * returns with the stub.barcode property, and it reads scan results from the lines the host prints
 * for the open callback. The module must be opened before a scan can answer. After each test the
 * property is cleared and the module is closed.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DModuleTest {
    private static final String MODULE = "io.device.uniplugin.module.Barcode2DModule";
    private final Host host = new Host();

    /** Waits up to 20 s for what background threads answer. */
    static void waitFor(Host host, BooleanSupplier done) throws InterruptedException {
        // 2000 polls of 10 ms each give the 20 s bound, and the loop stops early once done is
        // true.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            host.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with every printed
        // line in its message.
        assertTrue("timed out; printed: " + host.printed, done.getAsBoolean());
    }

    private JSONObject call(String method, String args) throws Exception {
        return (JSONObject) host.call(MODULE, method, args);
    }

    private String format(String format) throws Exception {
        return call("setDecodeFormat", "[{\"decodeFormat\":\"" + format + "\"}]").getString("code");
    }

    /** Scans and answers the callback's line. */
    private String scan() throws Exception {
        // Lines printed before this scan are skipped, so an earlier scan's callback is not taken
        // for this one.
        int before = host.printed.size();
        assertEquals("0", call("startScan", "[]").getString("code"));
        // The stream runs over a copy of printed because background threads add lines to it.
        waitFor(host, () -> List.copyOf(host.printed).stream().skip(before).anyMatch(l -> l.startsWith("open ")));
        return List.copyOf(host.printed).stream().skip(before).filter(l -> l.startsWith("open ")).findFirst().get();
    }

    @After
    public void close() throws Exception {
        System.clearProperty("stub.barcode");
        call("close", "[]");
    }

    @Test
    public void scansInTheChosenFormat() throws Exception {
        assertEquals("0", format("Default"));
        host.call(MODULE, "open", "[]");
        System.setProperty("stub.barcode", "AB12");
        // With Default, the stub barcode AB12 comes back unchanged in the open callback's
        // invokeAndKeepAlive line.
        assertEquals("open invokeAndKeepAlive {\"code\":\"0\",\"data\":\"AB12\",\"message\":\"success\"}", scan());
        assertEquals("0", format("HEX"));
        // HEX turns each character into two hex digits: A=41, B=42, 1=31, 2=32.
        assertTrue(scan().contains("\"data\":\"41423132\""));
        // An unknown format answers -1, and the format chosen before it (HEX) stays in effect.
        assertEquals("-1", format("EBCDIC"));
        assertEquals("HEX", call("getDecodeFormat", "[]").getString("data"));
        System.clearProperty("stub.barcode");
        // With no stub barcode, the scan still calls back, with a decode failure.
        assertTrue(scan().contains("barcode decode fail"));
        assertEquals("0", call("stopScan", "[]").getString("code"));
        assertEquals("0", call("close", "[]").getString("code"));
        // Closing twice answers 0 both times, and a scan started after close answers -1.
        assertEquals("0", call("close", "[]").getString("code"));
        assertEquals("-1", call("startScan", "[]").getString("code"));
    }
}
