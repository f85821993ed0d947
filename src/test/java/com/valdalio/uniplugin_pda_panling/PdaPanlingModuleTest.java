/*
 * Calls PdaPanlingModule through Host against the stub reader. code() returns the "code" field of
 * a method's JSONObject result. The power file records power-up as 1 and power-down as 0. Each
 * test has its own Host, so its module keeps reader state only across that test's calls. The
 * @After method clears the stub properties.
 */
package com.valdalio.uniplugin_pda_panling;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.elrovex.uniplugin_pdfviewer.PdfViewerModuleTest;

import example.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdaPanlingModuleTest {
    private static final String MODULE = "com.valdalio.uniplugin_pda_panling.PdaPanlingModule";
    private final Host host = new Host();

    @After
    public void clear() {
        System.clearProperty("stub.uhf.ports");
        System.clearProperty("stub.uhf.tags");
        System.clearProperty("stub.uhf.powerfile");
    }

    /**
     * Assumes the method returns a JSONObject; callback-only results would fail this cast.
     */
    private String code(String method, String args) throws Exception {
        return ((JSONObject) host.call(MODULE, method, args)).getString("code");
    }

    /** init powers the module up, the inventory calls back once per EPC, destroy powers it down and ends inventories. */
    @Test
    public void initInventoryDestroy() throws Exception {
        File power = File.createTempFile("uhf-power", ".txt");
        System.setProperty("stub.uhf.powerfile", power.getPath());
        System.setProperty("stub.uhf.ports", "/dev/ttysWK2");
        System.setProperty("stub.uhf.tags", "E2000017221101441890AB01;E2000017221101441890AB02");
        assertEquals("0", code("initSyncFunc", "[{\"outputPower\":20}]"));
        assertEquals("1", Files.readString(power.toPath()));
        // Clearing printed leaves only the inventory's own callback lines to compare.
        host.printed.clear();
        host.call(MODULE, "inventoryRealTimeAsyncFunc", "[{}]");
        assertEquals(Arrays.asList(
                "inventoryRealTimeAsyncFunc invoke {\"msg\":\"success\",\"code\":\"0\",\"epcStr\":\"E2000017221101441890AB01\"}",
                "inventoryRealTimeAsyncFunc invoke {\"msg\":\"success\",\"code\":\"0\",\"epcStr\":\"E2000017221101441890AB02\"}"),
                host.printed);
        assertEquals("0", code("destorySyncFunc", "[]"));
        assertEquals("0", Files.readString(power.toPath()));
        // After destroy, an inventory answers code 5 through its callback rather than running.
        host.call(MODULE, "inventoryRealTimeAsyncFunc", "[{}]");
        assertEquals("5", PdfViewerModuleTest.answer(host).getString("code"));
    }

    /** No tag gives one empty epcStr; no reader on the port answers code 1. */
    @Test
    public void defaultPowerNoTagNoReader() throws Exception {
        // No stub.uhf.tags is set here, so the reader sees no tags.
        System.setProperty("stub.uhf.ports", "/dev/ttysWK2");
        assertEquals("0", code("initSyncFunc", "[{}]"));
        host.printed.clear();
        host.call(MODULE, "inventoryRealTimeAsyncFunc", "[{}]");
        assertEquals(Arrays.asList("inventoryRealTimeAsyncFunc invoke {\"msg\":\"success\",\"code\":\"0\",\"epcStr\":\"\"}"), host.printed);
        // Destroys before the second init on the same module instance.
        code("destorySyncFunc", "[]");

        System.setProperty("stub.uhf.ports", "/dev/ttyS1");
        assertEquals("1", code("initSyncFunc", "[{}]"));
    }
}
