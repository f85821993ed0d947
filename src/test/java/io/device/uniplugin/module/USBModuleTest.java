/*
 * Drives the USB UHF module through its JS-facing methods on a simulated reader, checking both the
 * direct answers and the lines its callbacks print. Each test gets a fresh UhfHost with its tag
 * list reset, and tearDown closes the module and unplugs the simulated USB. Connection state is
 * read from the status codes that open's kept-alive callback prints, counted from a mark in the
 * printed log taken before each step.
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

import static io.device.uniplugin.module.UhfHost.FILTER_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class USBModuleTest {
    private UhfHost host;

    @Before
    public void setUp() {
        host = new UhfHost(USBModule.class);
    }

    @After
    public void tearDown() throws Exception {
        // Closing ends any inventory still running; clearing the plug property makes the next
        // test's first unplugged open fail, as openScanClose expects.
        host.ask("close", "");
        System.clearProperty("stub.usb.plugged");
    }




    /** The status codes (0 disconnected, 1 connected, 2 connecting) sent to open's callback from start on. */
    private String statuses(int start) {
        StringBuilder codes = new StringBuilder();
        // Background threads keep adding to printed, so a copy is scanned; lines before start
        // belong to earlier steps.
        List<String> lines = List.copyOf(host.printed);
        for (String line : lines.subList(start, lines.size())) {
            if (line.startsWith("open invokeAndKeepAlive")) {
                // The callback line carries its JSON after the text, so parsing starts at the
                // first brace; codes join in order, e.g. a failed open gives 2 then 0, "20".
                codes.append(JSONObject.parseObject(line.substring(line.indexOf('{'))).getString("code"));
            }
        }
        return codes.toString();
    }

    private void open() throws Exception {
        // The stub reader's init connects only while stub.usb.plugged is true, so it is set before
        // open is called.
        System.setProperty("stub.usb.plugged", "true");
        host.ask("open", "");
    }

    @Test
    public void openScanClose() throws Exception {
        host.ask("startRFID", "");
        // Without an open, startRFID answers through its callback, so the reply is looked for
        // among the printed lines.
        assertTrue(host.waitFor(0, "startRFID", 1).contains("USB is not open"));
        assertEquals("USB is not connected", host.message("getPower", ""));
        assertEquals("USB is not opened", host.message("close", ""));

        int start = host.printed.size();
        assertEquals("USB open fail", host.message("open", ""));
        // Nothing plugged: the callback hears connecting (2), then disconnected (0).
        assertEquals("20", statuses(start));
        start = host.printed.size();
        open();
        // Plugged: connecting (2), then connected (1).
        assertEquals("21", statuses(start));
        assertEquals("USB already open", host.message("open", ""));

        // The module's inventory flag lives on the App singleton; it is passed in so the helper
        // can check that stopRFID cleared it.
        host.startRFIDBatchesStop(() -> App.getInstance().usbInventoryFlag);
        host.lastTagsSentOnStop("startRFID", "stopRFID");

        // a close during the inventory ends it: after open, startRFID brings tags again
        host.ask("startRFID", "");
        start = host.printed.size();
        assertEquals("success", host.data("close", ""));
        // A close during the inventory reports only disconnected (0) to open's kept-alive
        // callback.
        assertEquals("0", statuses(start));
        assertEquals("USB is not opened", host.message("close", ""));
        open();
        start = host.printed.size();
        host.ask("startRFID", "");
        // The mark is taken after reopening, so only tags from the new inventory count.
        host.waitFor(start, "\"epc\"", 1);
        host.ask("stopRFID", "");
    }

    @Test
    public void tagsSettingsBarcodeKeysAndInfo() throws Exception {
        open();
        assertEquals("Parameter bank required range: 1-3", host.message("setFilter", "{\"bank\":4,\"ptr\":0,\"cnt\":0,\"data\":\"\"}"));
        // FILTER_B picks tag B, whose bank 3 holds the user data listed for it in the host's tag
        // list.
        assertEquals("1111222233334444", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":4,\"accessPwd\":\"00000000\"," + FILTER_B + "}"));
        // 12345678 is tag A's access password in that list; cnt 2 words covers the four bytes
        // written, and the read returns them in upper case.
        assertEquals("success", host.message("writeData", "{\"bank\":3,\"ptr\":0,\"cnt\":2,\"data\":\"0a0b0c0d\",\"accessPwd\":\"12345678\"}"));
        assertEquals("0A0B0C0D", host.data("readData", "{\"bank\":3,\"ptr\":0,\"cnt\":2,\"accessPwd\":\"12345678\"}"));
        assertEquals("Parameter bank required range: 0-3", host.message("writeData", "{\"bank\":5,\"ptr\":0,\"cnt\":1,\"data\":\"0000\",\"accessPwd\":\"12345678\"}"));
        assertEquals("success", host.message("lockTag", "{\"accessPwd\":\"00000000\",\"lockBank\":[4],\"lockMode\":1," + FILTER_B + "}"));
        // 87654321 is tag A's kill password in the host's tag list.
        assertEquals("success", host.message("killTag", "{\"accessPwd\":\"87654321\"}"));

        // Each row gives the setter, its JSON key, the value, and the getter whose data must read
        // back the same text.
        String[][] settings = {{"setFrequencyMode", "freMode", "2", "getFrequencyMode"}, {"setPower", "power", "30", "getPower"},
                {"setProtocol", "protocol", "2", "getProtocol"}, {"setRFLink", "mode", "3", "getRFLink"},
                {"setFastID", "fastID", "true", "getFastID"}, {"setTagFocus", "tagFocus", "false", "getTagFocus"}};
        for (String[] s : settings) {
            assertEquals(s[0], "success", host.message(s[0], "{\"" + s[1] + "\":" + s[2] + "}"));
            assertEquals(s[3], s[2], host.data(s[3], ""));
        }
        // The table leaves FastID on, so it is turned back off here; setScanMode is likewise set
        // back to 0 below.
        host.message("setFastID", "{\"fastID\":false}");
        assertEquals("success", host.message("setSession", "{\"sessionId\":3,\"target\":1}"));
        assertEquals(3, host.ask("getSession", "").getJSONObject("data").getIntValue("sessionId"));
        assertEquals("mode must be 0, 1 or 2", host.message("setScanMode", "{\"mode\":3}"));
        assertEquals("success", host.message("setScanMode", "{\"mode\":1}"));
        assertEquals(1, host.ask("getScanMode", "").getJSONObject("data").getIntValue("mode"));
        host.message("setScanMode", "{\"mode\":0}");

        // Barcode, battery, temperature and version values come from the stub's system properties,
        // set before each call.
        System.setProperty("stub.uhf.barcode", "ABC-123");
        assertEquals("ABC-123", host.data("startBarcode", "{\"decodeFormat\":\"ASCII\"}"));
        System.clearProperty("stub.uhf.barcode");

        int start = host.printed.size();
        host.ask("setKeyEvent", "");
        // The key is set after setKeyEvent, so the keyUp line arrives through the callback and is
        // waited for from the mark.
        System.setProperty("stub.uhf.key", "139");
        assertTrue(host.waitFor(start, "keyUp", 1).contains("139"));
        assertEquals("success", host.data("removeKeyEvent", ""));

        System.setProperty("stub.uhf.battery", "52");
        System.setProperty("stub.uhf.temperature", "41");
        assertEquals("52", host.data("getBattery", ""));
        assertEquals("41", host.data("getTemperature", ""));
        System.clearProperty("stub.uhf.battery");
        System.clearProperty("stub.uhf.temperature");
        System.setProperty("stub.uhf.version", "SIM-UHF-1.0");
        System.setProperty("stub.uhf.mcu.version", "SIM-MCU-1.0");
        assertEquals("SIM-UHF-1.0", host.data("getUhfVersion", ""));
        assertEquals("SIM-MCU-1.0", host.data("getMainboardVersion", ""));
        System.clearProperty("stub.uhf.version");
        System.clearProperty("stub.uhf.mcu.version");
        assertEquals("success", host.message("setBuzzer", "{\"buzzer\":true}"));
    }
}
