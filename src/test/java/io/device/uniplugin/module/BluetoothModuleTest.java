/*
 * Drives BluetoothModule through UhfHost against stub system properties that set the visible BLE
 * devices and the per-test barcode, key, battery and version values. The first test follows the
 * connection life cycle: MAC validation, failed and repeated connects, and the answers given when
 * not connected. The second test connects and then works through tag memory, reader settings,
 * barcode decoding, key events and device information. A disconnect after every test leaves the
 * reader that App holds disconnected for the next test.
 */
package io.device.uniplugin.module;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.device.uniplugin.App;

import static io.device.uniplugin.module.UhfHost.FILTER_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private UhfHost host;

    @Before
    public void setUp() {
        host = new UhfHost(BluetoothModule.class);
        // Only these two MACs are visible, so connecting to any other well-formed MAC fails.
        System.setProperty("stub.ble.devices", "AA:BB:CC:DD:EE:01, AA:BB:CC:DD:EE:02");
    }

    @After
    public void tearDown() throws Exception {
        // This runs whether or not the test connected.
        host.ask("disconnect", "");
    }




    /**
     * The printed count is noted before asking, because the connect result comes back as a later
     * "connect invoke" line, and waitFor looks only past that point.
     */
    private String connect(String mac) throws Exception {
        int start = host.printed.size();
        host.ask("connect", "{\"mac\":\"" + mac + "\"}");
        return host.waitFor(start, "connect invoke", 1);
    }

    @Test
    public void connectScanDisconnect() throws Exception {
        host.ask("startRFID", "");
        assertTrue(host.waitFor(0, "startRFID", 1).contains("Bluetooth is not connected"));
        // Five groups are refused as an invalid MAC. A well-formed but unlisted MAC fails to
        // connect. Lower case with dashes matches AA:BB:CC:DD:EE:02 and connects.
        assertTrue(connect("AA:BB:CC:DD:EE").contains("mac address is invalid"));
        assertTrue(connect("11:22:33:44:55:66").contains("Bluetooth connect fail"));
        assertTrue(connect("aa-bb-cc-dd-ee-02").contains("\"data\":\"success\""));
        assertEquals(ConnectionStatus.CONNECTED, App.getInstance().getBleReader().getConnectStatus());
        // Connecting again while already connected is refused with this message.
        assertTrue(connect("AA:BB:CC:DD:EE:02").contains("Bluetooth is connected"));

        host.startRFIDBatchesStop(() -> App.getInstance().bleInventoryFlag);
        host.lastTagsSentOnStop("startRFID", "stopRFID");

        // After disconnect the status is DISCONNECTED, and a second disconnect or any reader call
        // answers "Bluetooth is not connected".
        assertEquals("success", host.message("disconnect", ""));
        assertEquals(ConnectionStatus.DISCONNECTED, App.getInstance().getBleReader().getConnectStatus());
        assertEquals("Bluetooth is not connected", host.message("disconnect", ""));
        assertEquals("Bluetooth is not connected", host.message("getPower", ""));
    }

    @Test
    public void tagsSettingsBarcodeKeysAndInfo() throws Exception {
        connect("AA:BB:CC:DD:EE:01");
        // tag memory: B gets a new EPC through the filter and answers to it
        assertEquals("Parameter bank required range: 1-3", host.message("setFilter", "{\"bank\":0,\"ptr\":0,\"cnt\":8,\"data\":\"00\"}"));
        // Word 7 of bank 1 is the last EPC word. Writing 3333 there moves tag B's EPC ending from
        // 2222 to 3333, so the filter in the next read has its data switched to match.
        assertEquals("success", host.message("writeData", "{\"bank\":1,\"ptr\":7,\"cnt\":1,\"data\":\"3333\",\"accessPwd\":\"00000000\"," + FILTER_B + "}"));
        // Bank 2 read for 6 words gives 24 hex digits of the renamed tag's TID.
        assertEquals("E280110520007A1B2C3D0002", host.data("readData", "{\"bank\":2,\"ptr\":0,\"cnt\":6,\"accessPwd\":\"00000000\","
                + FILTER_B.replace("2222\"", "3333\"") + "}"));
        assertEquals("success", host.message("lockTag", "{\"accessPwd\":\"12345678\",\"lockBank\":[3],\"lockMode\":3}"));
        assertEquals("success", host.message("killTag", "{\"accessPwd\":\"87654321\"}"));

        // settings, and RSSI left out of the tags once it is off
        assertEquals("success", host.message("setPower", "{\"power\":25}"));
        assertEquals("25", host.data("getPower", ""));
        assertEquals("success", host.message("setFastID", "{\"fastID\":true}"));
        assertEquals("true", host.data("getFastID", ""));
        assertEquals("success", host.message("setTagFocus", "{\"tagFocus\":false}"));
        assertEquals("false", host.data("getTagFocus", ""));
        host.message("setRssi", "{\"rssi\":false}");
        assertEquals("false", host.data("getRssi", ""));
        // With fastID on, each tag in the batch carries its TID, and with rssi off the rssi key is
        // left out. The EPC shows the 3333 written earlier.
        int start = host.printed.size();
        host.ask("startRFID", "");
        String batch = host.waitFor(start, "\"epc\"", 1);
        host.message("stopRFID", "");
        assertTrue(batch, batch.contains("E20000172211014418903333") && batch.contains("\"tid\"") && !batch.contains("rssi"));
        // RSSI and FastID are set back, so the barcode and key steps below run without them.
        host.message("setRssi", "{\"rssi\":true}");
        host.message("setFastID", "{\"fastID\":false}");

        // the barcode in the decode format asked for; an unknown format falls back to Default
        System.setProperty("stub.uhf.barcode", "6901234567892");
        // HEX gives two hex digits per character: '6' is 36 and '9' is 39, and so on through all
        // 13 digits.
        assertEquals("36393031323334353637383932", host.data("startBarcode", "{\"decodeFormat\":\"HEX\"}"));
        assertEquals("6901234567892", host.data("startBarcode", "{\"decodeFormat\":\"EBCDIC\"}"));
        System.clearProperty("stub.uhf.barcode");
        // With no stub barcode set, and with null parameters, the answer is a decode failure.
        assertEquals("barcode decode fail", host.message("startBarcode", "null"));

        // a key press reaches the callback until removeKeyEvent
        start = host.printed.size();
        host.ask("setKeyEvent", "");
        // The stub key property is set after setKeyEvent, and both the keyUp and keyDown lines
        // carry key code 293.
        System.setProperty("stub.uhf.key", "293");
        assertTrue(host.waitFor(start, "keyUp", 1).contains("293"));
        assertTrue(host.waitFor(start, "keyDown", 1).contains("293"));
        assertEquals("success", host.data("removeKeyEvent", ""));

        System.setProperty("stub.uhf.battery", "76");
        assertEquals("76", host.data("getBattery", ""));
        System.clearProperty("stub.uhf.battery");
        // With no stub value set, the temperature reads -1.
        assertEquals("-1", host.data("getTemperature", ""));
        System.setProperty("stub.uhf.version", "SIM-UHF-1.0");
        System.setProperty("stub.uhf.mcu.version", "SIM-MCU-1.0");
        System.setProperty("stub.ble.firmware.version", "SIM-BT-FW-1.0");
        assertEquals("SIM-UHF-1.0", host.data("getUhfVersion", ""));
        assertEquals("SIM-MCU-1.0", host.data("getMainboardVersion", ""));
        // getBluetoothVersion answers an object, and only its firmware field is checked.
        assertEquals("SIM-BT-FW-1.0", host.ask("getBluetoothVersion", "").getJSONObject("data").getString("firmware"));
        System.clearProperty("stub.uhf.version");
        System.clearProperty("stub.uhf.mcu.version");
        System.clearProperty("stub.ble.firmware.version");
        assertEquals("success", host.message("setBuzzer", "{\"buzzer\":false}"));
        // A missing buzzer flag, like an empty Bluetooth name below, answers params error.
        assertEquals("params error", host.message("setBuzzer", "{}"));
        assertEquals("success", host.message("setBluetoothName", "{\"name\":\"UHF-Shelf-3\"}"));
        assertEquals("params error", host.message("setBluetoothName", "{\"name\":\"\"}"));
    }
}
