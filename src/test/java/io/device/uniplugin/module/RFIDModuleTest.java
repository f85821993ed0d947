/*
 * Drives RFIDModule through UhfHost against simulated tags A and B, whose EPCs and filter come
 * from UhfHost. The module answers startScan and setSession only after init, and free is sent
 * after each test so the next one starts uninitialised. The tests cover: the init, scan, stop and
 * free cycle together with App's inventoryFlag; reading, writing, locking and killing tag memory
 * with and without a filter; reading settings back; and the message for each bad parameter.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.device.uniplugin.App;

import java.util.List;

import static io.device.uniplugin.module.UhfHost.EPC_A;
import static io.device.uniplugin.module.UhfHost.EPC_B;
import static io.device.uniplugin.module.UhfHost.FILTER_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RFIDModuleTest {
    private UhfHost host;

    @Before
    public void setUp() {
        host = new UhfHost(RFIDModule.class);
    }

    @After
    public void tearDown() throws Exception {
        host.ask("free", "");
    }




    private String lastLine() {
        // startScan's own answer is checked through this last printed line.
        return host.printed.get(host.printed.size() - 1);
    }

    @Test
    public void initScanStopFree() throws Exception {
        // Before init, startScan prints "please init RFID first" and setSession answers fail.
        host.ask("startScan", "");
        assertTrue(lastLine().contains("please init RFID first"));
        assertEquals("fail", host.message("setSession", "{\"sessionId\":1,\"target\":1}"));
        assertEquals("0", host.ask("init", "").getString("code"));
        // A second init still answers code 0, with the module's success text as data.
        assertEquals("RFIDModule init success", host.ask("init", "").getString("data"));

        int start = host.printed.size();
        host.ask("startScan", "");
        // inventoryFlag is already true when startScan returns.
        assertTrue(App.getInstance().inventoryFlag);
        host.ask("startScan", "");
        host.waitFor(start, EPC_A, 1);
        host.waitFor(start, EPC_B, 1);
        // the second start during the scan got no reply: one start reply only
        assertEquals(1, List.copyOf(host.printed).stream().skip(start).filter(l -> l.contains("\"data\":\"success\"")).count());

        // stopScan clears inventoryFlag, and a repeated stopScan still answers 0.
        assertEquals("0", host.ask("stopScan", "").getString("code"));
        assertFalse(App.getInstance().inventoryFlag);
        assertEquals("0", host.ask("stopScan", "").getString("code"));
        host.lastTagsSentOnStop("startScan", "stopScan");

        assertEquals("0", host.ask("free", "").getString("code"));
        // After free the module needs init again.
        host.ask("startScan", "");
        assertTrue(lastLine().contains("please init RFID first"));
    }

    @Test
    public void tagMemoryWithAndWithoutFilter() throws Exception {
        host.ask("init", "");
        // without a filter the first tag in range (A) answers; its access password is 12345678
        assertEquals("0000000000000000", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":4,\"accessPwd\":\"12345678\"}"));
        // FILTER_B picks tag B, whose user bank reads 1111222233334444 with password 00000000.
        // Four words give 16 hex digits.
        assertEquals("1111222233334444", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":4,\"accessPwd\":\"00000000\"," + FILTER_B + "}"));
        // Without a filter the read goes to tag A, whose password is not 00000000, so it answers
        // -1.
        assertEquals("-1", host.ask("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":4,\"accessPwd\":\"00000000\"}").getString("code"));
        // BEEF goes into word 1 of A's user bank, so reading two words from 0 gives 0000 then
        // BEEF.
        assertEquals("success", host.message("writeData", "{\"bank\":3,\"ptr\":1,\"cnt\":1,\"data\":\"BEEF\",\"accessPwd\":\"12345678\"}"));
        assertEquals("0000BEEF", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2,\"accessPwd\":\"12345678\"}"));
        // CAFE replaces word 0 of B's user bank, and word 1 keeps 2222.
        assertEquals("success", host.message("writeData", "{\"bank\":3,\"ptr\":0,\"cnt\":1,\"data\":\"CAFE\",\"accessPwd\":\"00000000\"," + FILTER_B + "}"));
        assertEquals("CAFE2222", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2,\"accessPwd\":\"00000000\"," + FILTER_B + "}"));

        // Mode 3 is accepted for tag A unfiltered with its password, and for tag B through the
        // filter.
        assertEquals("success", host.message("lockTag", "{\"accessPwd\":\"12345678\",\"lockBank\":[4],\"lockMode\":3}"));
        assertEquals("success", host.message("lockTag", "{\"accessPwd\":\"00000000\",\"lockBank\":[2],\"lockMode\":3," + FILTER_B + "}"));

        // the filter set by setFilter limits the inventory to tag B
        assertEquals("success", host.message("setFilter", "{\"bank\":1,\"ptr\":32,\"cnt\":96,\"data\":\"" + EPC_B + "\"}"));
        int start = host.printed.size();
        host.ask("startScan", "");
        String batch = host.waitFor(start, "\"epc\"", 1);
        host.ask("stopScan", "");
        assertTrue(batch.contains(EPC_B) && !batch.contains(EPC_A));
        // setFilter accepts a zero-length filter with empty data.
        assertEquals("success", host.message("setFilter", "{\"bank\":1,\"ptr\":0,\"cnt\":0,\"data\":\"\"}"));

        // killTag runs with no filter and the password 87654321 and answers success.
        assertEquals("success", host.message("killTag", "{\"accessPwd\":\"87654321\"}"));
    }

    @Test
    public void settingsAndInfo() throws Exception {
        host.ask("init", "");
        // Each row holds the setter, the parameter key, the value and the getter, and the getter
        // must return the same value.
        String[][] settings = {{"setFrequencyMode", "freMode", "8", "getFrequencyMode"}, {"setPower", "power", "20", "getPower"},
                {"setProtocol", "protocol", "1", "getProtocol"}, {"setRFLink", "mode", "2", "getRFLink"}};
        for (String[] s : settings) {
            assertEquals(s[0], "success", host.message(s[0], "{\"" + s[1] + "\":" + s[2] + "}"));
            assertEquals(s[3], s[2], host.data(s[3], ""));
        }
        assertEquals("success", host.message("setSession", "{\"sessionId\":1,\"target\":1}"));
        assertEquals("{\"sessionId\":1,\"target\":1}", host.ask("getSession", "").getJSONObject("data").toJSONString());
        // Mode 2 is given ptr and cnt, while modes 0 and 1 are not.
        for (String mode : new String[]{"{\"mode\":0}", "{\"mode\":1}", "{\"mode\":2,\"ptr\":1,\"cnt\":2}"}) {
            assertEquals(mode, "success", host.message("setScanMode", mode));
        }
        JSONObject scanMode = host.ask("getScanMode", "").getJSONObject("data");
        // getScanMode reports the last mode together with its ptr and cnt.
        assertEquals(2, scanMode.getIntValue("mode"));
        assertEquals(1, scanMode.getIntValue("ptr"));
        assertEquals(2, scanMode.getIntValue("cnt"));
        // The scan mode goes back to 0 before the next steps.
        host.message("setScanMode", "{\"mode\":0}");
        assertEquals("success", host.message("setFastID", "{\"fastID\":true}"));
        assertEquals("success", host.message("setFastID", "{\"fastID\":false}"));
        assertEquals("success", host.message("setTagFocus", "{\"tagFocus\":false}"));
        // Versions and temperature come from stub properties, which are cleared straight after so
        // they don't leak into other tests.
        System.setProperty("stub.uhf.version", "SIM-UHF-1.0");
        System.setProperty("stub.uhf.hardware.version", "SIM-HW-1.0");
        assertEquals("SIM-UHF-1.0", host.data("getUhfVersion", ""));
        assertEquals("SIM-HW-1.0", host.data("getHardwareVersion", ""));
        System.clearProperty("stub.uhf.version");
        System.clearProperty("stub.uhf.hardware.version");
        System.setProperty("stub.uhf.temperature", "38");
        assertEquals("38", host.data("getTemperature", ""));
        System.clearProperty("stub.uhf.temperature");
    }

    @Test
    public void parameterAndFilterChecks() throws Exception {
        host.ask("init", "");
        String pwd = "\"accessPwd\":\"12345678\"";
        // Each case holds the method, the JSON parameters and the message expected back.
        String[][] cases = {
                {"setFilter", "{\"bank\":1,\"ptr\":0,\"cnt\":0,\"data\":\"\"}", "success"},
                {"setFilter", "{\"bank\":1,\"ptr\":32,\"cnt\":16,\"data\":\"\"}", "params error"},
                {"setFilter", "{\"bank\":1,\"ptr\":32,\"cnt\":16,\"data\":\"E2G0\"}", "params error"},
                {"setFilter", "{\"bank\":1,\"ptr\":32,\"cnt\":16}", "params error"},
                {"readData", "null", "params can not be null"},
                {"readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2}", "params error"},
                {"readData", "{\"bank\":4,\"ptr\":0,\"cnt\":2," + pwd + "}", "Parameter bank required range: 0-3"},
                {"readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2," + pwd + ",\"filterData\":\"E200\"}", "filter params error"},
                {"readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2," + pwd + ",\"filterBank\":1,\"filterPtr\":32,\"filterCnt\":16,\"filterData\":\"\"}", "filter params error"},
                {"writeData", "{\"bank\":3,\"ptr\":0,\"cnt\":1," + pwd + ",\"data\":\"XYZ0\"}", "params error"},
                {"writeData", "{\"bank\":3,\"ptr\":0,\"cnt\":1," + pwd + "}", "params error"},
                {"lockTag", "{" + pwd + ",\"lockMode\":1}", "params error"},
                {"lockTag", "{" + pwd + ",\"lockMode\":1,\"lockBank\":[4],\"filterData\":\"E200\"}", "filter params error"},
                {"killTag", "{}", "params error"},
                {"setScanMode", "{\"mode\":2}", "params error"},
                {"setScanMode", "{\"mode\":5}", "mode should be 0, 1 or 2"},
                {"setSession", "{\"sessionId\":1}", "params error"},
                {"setFastID", "{}", "params error"},
                {"setTagFocus", "{}", "params error"},
        };
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], c[2], host.message(c[0], c[1]));
        }
    }
}
