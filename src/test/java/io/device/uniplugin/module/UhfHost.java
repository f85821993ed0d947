package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import example.Host;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The host of one module with two tags in range (EPC:TID:USER:ACCESSPWD:KILLPWD), fresh for each host, and a
 * wait for the lines that background threads print.
 */
class UhfHost extends Host {
    static final String EPC_A = "E20000172211014418901111";
    static final String EPC_B = "E20000172211014418902222";
    /** A filter that picks tag B by its EPC (bit 32 of the EPC bank, 96 bits). */
    static final String FILTER_B = "\"filterBank\":1,\"filterPtr\":32,\"filterCnt\":96,\"filterData\":\"" + EPC_B + "\"";
    private static int hosts;
    private final Class<?> module;

    UhfHost(Class<?> module) {
        this.module = module;
        // The field is read afresh whenever the property's text changes: trailing spaces make it new.
        System.setProperty("stub.uhf.tags", EPC_A + ",E280110520007A1B2C3D0001,0000000000000000,12345678,87654321;"
                + EPC_B + ",E280110520007A1B2C3D0002,1111222233334444,00000000" + " ".repeat(++hosts));
    }

    /** Calls the module's method with the option (JSON, or "" for none); the callbacks print. */
    JSONObject ask(String method, String option) throws Exception {
        return (JSONObject) call(module.getName(), method, "[" + option + "]");
    }

    String data(String method, String option) throws Exception {
        return ask(method, option).getString("data");
    }

    String message(String method, String option) throws Exception {
        return ask(method, option).getString("message");
    }

    /**
     * startRFID: batches bring both tags on the kept-alive callback, a second start is answered
     * "inventory is running"; stopRFID clears the inventory flag that ends the batches.
     */
    void startRFIDBatchesStop(BooleanSupplier inventoryFlag) throws Exception {
        int start = printed.size();
        ask("startRFID", "");
        waitFor(start, EPC_A, 1);
        waitFor(start, EPC_B, 1);
        ask("startRFID", "");
        assertTrue(waitFor(start, "inventory is running", 1).contains("startRFID invoke "));
        assertEquals("success", data("stopRFID", ""));
        assertFalse(inventoryFlag.getAsBoolean());
    }

    /**
     * With TagFocus on each tag is read once: the tags read since the last batch still reach JS
     * when the inventory stops.
     */
    void lastTagsSentOnStop(String startMethod, String stopMethod) throws Exception {
        assertEquals("success", message("setTagFocus", "{\"tagFocus\":true}"));
        ShadowLog.clear();
        int start = printed.size();
        ask(startMethod, "");
        Barcode2DModuleTest.waitFor(this, () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("EPC=" + EPC_B)));
        ask(stopMethod, "");
        waitFor(start, EPC_B, 1);
        assertEquals("success", message("setTagFocus", "{\"tagFocus\":false}"));
    }

    /** Waits up to 10 s for the count-th printed line (from start) that holds part, and returns it. */
    String waitFor(int start, String part, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; sleep(20)) {
            synchronized (printed) {
                int seen = 0;
                for (String line : printed.subList(start, printed.size())) {
                    if (line.contains(part) && ++seen == count) {
                        return line;
                    }
                }
            }
        }
        fail("no line with " + part + " in " + printed);
        return null;
    }
}
