/*
 * Calls the weex module's getUhfId through Host with a stub reader. The power file records the
 * module's power state as the last digit written to it. The same Host and module are used twice:
 * first with a reader on /dev/ttysWK2 and two tags, then with the port moved to /dev/ttyS1 so that
 * no reader is found.
 */
package com.rallalia.company.uhflibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import example.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UhfControllerWXmoduleTest {
    private static final String MODULE = "com.rallalia.company.uhflibrary.UhfControllerWXmodule";

    @After
    public void clear() {
        System.clearProperty("stub.uhf.ports");
        System.clearProperty("stub.uhf.tags");
        System.clearProperty("stub.uhf.powerfile");
    }

    /** getUhfId answers the first tag's EPC with a beep and powers the module down; no reader answers 5000, powered down too. */
    @Test
    public void getUhfIdReadsFirstEpc() throws Exception {
        File power = File.createTempFile("uhf-power", ".txt");
        System.setProperty("stub.uhf.powerfile", power.getPath());
        System.setProperty("stub.uhf.ports", "/dev/ttysWK2");
        System.setProperty("stub.uhf.tags", "E2000017221101441890AB01;E2000017221101441890AB02");
        Host host = new Host();
        host.call(MODULE, "getUhfId", "[]");
        // The last printed line is the callback proxy's record: method name, callback method name
        // and its one argument as JSON.
        assertEquals("getUhfId invoke \"E2000017221101441890AB01\"", host.printed.get(host.printed.size() - 1));
        assertTrue(shadowOf(Util.sp).wasResourcePlayed(R.raw.msg));
        // Reading "0" shows the module was powered down after answering.
        assertEquals("0", Files.readString(power.toPath()));

        System.setProperty("stub.uhf.ports", "/dev/ttyS1");
        host.call(MODULE, "getUhfId", "[]");
        assertEquals("getUhfId invoke \"5000\"", host.printed.get(host.printed.size() - 1));
        assertEquals("0", Files.readString(power.toPath()));
    }
}
