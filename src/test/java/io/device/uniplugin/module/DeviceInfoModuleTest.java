/*
 * Checks DeviceInfoModule's identity getters. It first calls AndroidValues through the host to put
 * a serial, two IMEIs and two MACs into Robolectric's Android, then reads them back through the
 * module. The tests cover normal reads, failures before anything is set, and IMEI suffixes that
 * depend on the stub.model property, which is cleared after each test.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoModuleTest {
    private static final String MODULE = "io.device.uniplugin.module.DeviceInfoModule";
    private final Host host = new Host();

    @After
    public void clearModel() {
        System.clearProperty("stub.model");
    }

    private JSONObject call(String method) throws Exception {
        return (JSONObject) host.call(MODULE, method, "[]");
    }

    /**
     * The serial and both MACs stay fixed, and only the two IMEIs change between tests.
     */
    private void values(String imei1, String imei2) throws Exception {
        host.call("io.device.uniplugin.module.AndroidValues", "set",
                "[\"SN42\",\"" + imei1 + "\",\"" + imei2 + "\",\"00:11:22:33:44:55\",\"66:77:88:99:AA:BB\"]");
    }

    @Test
    public void readsTheTerminalIdentityFromAndroid() throws Exception {
        values("351111111111111", "352222222222222");
        assertEquals("SN42", call("getSN").getString("sn"));
        JSONObject imei = call("getIMEI");
        assertEquals("0", imei.getString("code"));
        assertEquals("351111111111111", imei.getString("imei1"));
        assertEquals("352222222222222", imei.getString("imei2"));
        assertEquals("00:11:22:33:44:55", call("getBluetoothMac").getString("mac"));
        assertEquals("66:77:88:99:AA:BB", call("getWifiMac").getString("mac"));
    }

    @Test
    public void emptyValuesFail() throws Exception {
        // values has not been called yet, so these reads answer -1.
        for (String method : new String[]{"getSN", "getIMEI", "getBluetoothMac"}) {
            assertEquals(method, "-1", call(method).getString("code"));
        }
        values("351111111111111", "");
        // An empty second IMEI leaves the imei2 key out instead of answering an empty string.
        assertFalse(call("getIMEI").containsKey("imei2"));
    }

    @Test
    public void onlyTheP80ModelMarksTheImei() throws Exception {
        values("860000000000001", "351111111111111");
        // Under model P80_8953_90 these two IMEIs come back with (ok) and (Error) appended. Under
        // plain P80 below, the second comes back as read.
        System.setProperty("stub.model", "P80_8953_90");
        JSONObject imei = call("getIMEI");
        assertEquals("860000000000001(ok)", imei.getString("imei1"));
        assertEquals("351111111111111(Error)", imei.getString("imei2"));
        System.setProperty("stub.model", "P80");
        assertEquals("351111111111111", call("getIMEI").getString("imei2"));
    }
}
