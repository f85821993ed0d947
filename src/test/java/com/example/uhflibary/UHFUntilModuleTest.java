/*
 * Exercises the UHF module through the test Host against a stubbed reader whose serial ports and
 * visible tags come from system properties. Each test starts from initReader with one port and two
 * tags. A call's synchronous result is compared directly, while a callback answer is found among
 * the lines printed after the call. The tests cover inventories, tag memory, lock, kill and
 * filters, reader settings, the no-tag case, and the Q and protocol names.
 */
package com.example.uhflibary;

import static org.junit.Assert.assertEquals;

import com.uhf.api.cls.Reader;

import example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UHFUntilModuleTest {
    private static final String MODULE = "com.example.uhflibary.UHFUntilModule";
    private final Host host = new Host();

    @Before
    public void tags() throws Exception {
        // Tags are separated by ";" and a tag's fields by ","; the first two fields read back as
        // EPC and TID in the inventories below.
        System.setProperty("stub.uhf.ports", "/dev/ttyS1");
        System.setProperty("stub.uhf.tags", "E2000017221101441890AB01,E2801160200074CF085B00010000A001,0011223344556677,00000000,A1B2C3D4;"
                + "E2000017221101441890AB02,E2801160200074CF085B00020000A002");
        // Every test depends on this initialisation returning MT_OK_ERR; clear removes both
        // properties after each test so none carries into the next.
        assertEquals(Reader.READER_ERR.MT_OK_ERR, host.call(MODULE, "initReader", "[]"));
    }

    @After
    public void clear() {
        System.clearProperty("stub.uhf.ports");
        System.clearProperty("stub.uhf.tags");
    }

    /** What the call passed to its callback, as printed. */
    private String callback(String method, String args) throws Exception {
        int from = host.printed.size();
        host.call(MODULE, method, args);
        // Only lines printed by this call are searched, and the first one that starts with the
        // method name and " invoke" is returned; the result is null when the callback printed
        // nothing.
        return host.printed.subList(from, host.printed.size()).stream().filter(l -> l.startsWith(method + " invoke")).findFirst().orElse(null);
    }

    /** Asynchronous and synchronous inventories with their TIDs; a closed reader fails. */
    @Test
    public void readerAndInventory() throws Exception {
        assertEquals("AsyncStartInventory invoke {\"code\":\"MT_OK_ERR\",\"message\":\"Inventory started successfully\"}",
                callback("AsyncStartInventory", "[]"));
        // The asynchronous read lists EPCs only, while the synchronous inventory below adds each
        // TID.
        assertEquals("AsyncGetTagData invoke [{\"epc\":\"E2000017221101441890AB01\"},{\"epc\":\"E2000017221101441890AB02\"}]",
                callback("AsyncGetTagData", "[]"));
        assertEquals("StartInventorys invoke {\"tagDataList\":[{\"epc\":\"E2000017221101441890AB01\",\"tid\":\"E2801160200074CF085B00010000A001\"},"
                + "{\"epc\":\"E2000017221101441890AB02\",\"tid\":\"E2801160200074CF085B00020000A002\"}],\"error\":\"MT_OK_ERR\"}",
                callback("StartInventorys", "[]"));
        // GetTagData answers with the first tag alone, its TID cut to the first 16 hex digits.
        assertEquals("GetTagData invoke [{\"epc\":\"E2000017221101441890AB01\",\"tid\":\"E2801160200074CF\"}]", callback("GetTagData", "[]"));
        callback("AsyncstopReader", "[]");
        callback("closeReader", "[]");
        // The failure arrives as the return value MT_IO_ERR.
        assertEquals(Reader.READER_ERR.MT_IO_ERR, host.call(MODULE, "AsyncStartInventory", "[]"));
        assertEquals("oPowerDown invoke {\"success\":true}", callback("oPowerDown", "[]"));
    }

    /** Tag memory, lock, kill, filter and the reader settings, each read back. */
    @Test
    public void tagDataAndSettings() throws Exception {
        assertEquals("getTagData invoke {\"data\":\"E2801160200074CF085B0001\",\"error\":\"MT_OK_ERR\"}", callback("getTagData", "[]"));
        // Writes to bank 2 at address 4; the read-back shows the last eight hex digits of the
        // first tag's data changed.
        callback("writeTagData", "[{\"ant\":1,\"bank\":2,\"address\":4,\"data\":\"ESIzRA==\",\"datalen\":4,\"accesspasswd\":\"AAAAAA==\",\"timeout\":1000}]");
        assertEquals("getTagData invoke {\"data\":\"E2801160200074CF11223344\",\"error\":\"MT_OK_ERR\"}", callback("getTagData", "[]"));
        assertEquals("lockTag invoke {\"error\":\"MT_OK_ERR\"}",
                callback("lockTag", "[{\"ant\":1,\"lockobjectValue\":3,\"locktypeValue\":1,\"accesspasswd\":\"AAAAAA==\",\"timeout\":1000}]"));
        // The first kill password is refused with MT_ACCESS_ERR and the second is accepted;
        // afterwards only the second tag is inventoried.
        assertEquals("killTag invoke {\"error\":\"MT_ACCESS_ERR\"}", callback("killTag", "[{\"ant\":1,\"killpasswd\":\"AAAAAA==\",\"timeout\":1000}]"));
        assertEquals("killTag invoke {\"error\":\"MT_OK_ERR\"}", callback("killTag", "[{\"ant\":1,\"killpasswd\":\"obLD1A==\",\"timeout\":1000}]"));
        assertEquals("[{\"epc\":\"E2000017221101441890AB02\"}]", epcs());

        // Three EPC-only tags for the filter checks; changing the property mid-test changes the
        // tags that later inventories see.
        System.setProperty("stub.uhf.tags", "E2000017221101441890AB01;E2000017221101441890AB02;E2000017221101441890AC03");
        // With matching true the filter keeps the tags its data fits, here the first two; with
        // false it keeps the rest, here the third.
        callback("getTagDataByFilter", "[{\"mbank\":1,\"startaddr\":80,\"len\":2,\"fdata\":[-85],\"matching\":true}]");
        assertEquals("[{\"epc\":\"E2000017221101441890AB01\"},{\"epc\":\"E2000017221101441890AB02\"}]", epcs());
        callback("getTagDataByFilter", "[{\"mbank\":1,\"startaddr\":80,\"len\":2,\"fdata\":[-85],\"matching\":false}]");
        assertEquals("[{\"epc\":\"E2000017221101441890AC03\"}]", epcs());
        callback("recoveryFilter", "[]");
        // Counting "epc" occurrences shows that all three tags return once the filter is removed.
        assertEquals(3, epcs().split("epc").length - 1);

        callback("setRegion", "[{\"region\":2}]");
        // Region 2 reads back as the name RG_EU3.
        assertEquals("getRegion invoke {\"region\":\"RG_EU3\"}", callback("getRegion", "[]"));
        callback("setPower", "[{\"readPower\":30,\"writePower\":25}]");
        assertEquals("getPower invoke {\"readPower\":30,\"writePower\":25}", callback("getPower", "[]"));
        callback("setGen2session", "[{\"session\":1}]");
        assertEquals(1, host.call(MODULE, "getGen2session", "[]"));
        // Session 7 is refused with success false.
        assertEquals("setGen2session invoke {\"success\":false}", callback("setGen2session", "[{\"session\":7}]"));
    }

    /** With no tag in range every call still answers: the read and the write fail, the inventories are empty. */
    @Test
    public void noTagStillAnswers() throws Exception {
        // An empty tag list leaves the reader with nothing in range.
        System.setProperty("stub.uhf.tags", "");
        assertEquals("getTagData invoke {\"error\":\"MT_NO_TAG_ERR\"}", callback("getTagData", "[]"));
        assertEquals("writeTagData invoke {\"error\":\"MT_NO_TAG_ERR\"}", callback("writeTagData",
                "[{\"ant\":1,\"bank\":2,\"address\":4,\"data\":\"ESIzRA==\",\"datalen\":4,\"accesspasswd\":\"AAAAAA==\",\"timeout\":1000}]"));
        callback("AsyncStartInventory", "[]");
        assertEquals("AsyncGetTagData invoke []", callback("AsyncGetTagData", "[]"));
        assertEquals("StartInventorys invoke {\"tagDataList\":[],\"error\":\"MT_OK_ERR\"}", callback("StartInventorys", "[]"));
    }

    /** Q 0xff (automatic) reads as -1; the four protocol names go to the reader and back, others answer false. */
    @Test
    public void qAndProtocolNames() throws Exception {
        assertEquals("setQValue invoke {\"success\":true}", callback("setQValue", "[{\"qValue\":5}]"));
        assertEquals(5, host.call(MODULE, "getQValue", "[]"));
        callback("setQValue", "[{\"qValue\":-1}]");
        assertEquals(-1, host.call(MODULE, "getQValue", "[]"));
        for (String name : new String[]{"6B", "IPX64", "IPX256", "Gen2"}) {
            assertEquals("setProtocol invoke {\"success\":true}", callback("setProtocol", "[{\"protocol\":\"" + name + "\"}]"));
            assertEquals(name, host.call(MODULE, "getProtocol", "[]"));
        }
        // "gen2" differs from an accepted name only in case, yet it is refused and Gen2 stays in
        // place.
        assertEquals("setProtocol invoke {\"success\":false}", callback("setProtocol", "[{\"protocol\":\"gen2\"}]"));
        assertEquals("Gen2", host.call(MODULE, "getProtocol", "[]"));
    }

    /** The EPCs of one synchronous inventory. */
    private String epcs() throws Exception {
        String line = callback("StartInventorys", "[]");
        // Drops every tid field, then keeps only the tagDataList array from the callback line.
        return line.replaceAll(",\"tid\":\"[0-9A-F]*\"", "").replaceAll(".*\"tagDataList\":(\\[.*\\]).*", "$1");
    }
}
