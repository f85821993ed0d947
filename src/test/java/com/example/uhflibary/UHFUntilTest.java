/*
 * Runs UHFUntil under Robolectric against a stub reader that is configured through system
 * properties. The single test sets stub.uhf.ports and stub.uhf.tags, then calls initReader. It
 * then runs inventories, filters, bank reads and writes, lock, kill and the reader settings in one
 * fixed sequence on the same instance. Each step therefore sees the state left by the steps before
 * it: the filter is undone before the data calls, and the first tag is killed before the last
 * inventory. The @After method clears both properties so that no other test inherits them.
 */
package com.example.uhflibary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uhf.api.cls.Reader;
import com.uhf.api.cls.Reader.READER_ERR;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UHFUntilTest {
    private final UHFUntil uhf = new UHFUntil(RuntimeEnvironment.getApplication());

    @After
    public void clear() {
        System.clearProperty("stub.uhf.ports");
        System.clearProperty("stub.uhf.tags");
    }

    /**
     * Collects each tag's EPC as a hex string, in callback order. The list is returned as soon as
     * startInventory returns, so the assertions rely on every callback having arrived before that
     * return.
     */
    private List<String> inventory() {
        List<String> epcs = new ArrayList<>();
        uhf.startInventory(tag -> epcs.add(Reader.bytes_Hexstr(tag.EpcId)));
        return epcs;
    }

    /** The plain Java API: inventories, filter (isInvert true keeps the matching tags), tag data, lock, kill, settings. */
    @Test
    public void readerOperations() {
        System.setProperty("stub.uhf.ports", "/dev/ttyS1");
        // Two tags separated by a semicolon, with comma-separated fields. The assertions below
        // read the third field as the first tag's bank 3 data, use the fourth as its lock password
        // and the fifth as its kill password. The second tag has only an EPC.
        System.setProperty("stub.uhf.tags", "E2000017221101441890AB01,,0011223344556677,00000000,A1B2C3D4;E2000017221101441890AC02");
        // Before initReader the Q value cannot be set.
        assertFalse(uhf.setQValue(4));
        assertEquals(READER_ERR.MT_OK_ERR, uhf.initReader());
        assertEquals(List.of("E2000017221101441890AB01", "E2000017221101441890AC02"), inventory());
        assertEquals(READER_ERR.MT_OK_ERR, uhf.AsyncStartInventory());
        List<String> async = new ArrayList<>();
        uhf.AsyncGetTagData(tag -> async.add(Reader.bytes_Hexstr(tag.EpcId)));
        uhf.AsyncstopReader();
        assertEquals(2, async.size());

        // The two EPCs differ only in their last two bytes. The 8 bits at address 80 are EPC byte
        // 10 (80 / 8), which holds AB or AC, so 0xAC tells the two tags apart.
        uhf.getTagDataByFilter(1, 80, 8, new byte[]{(byte) 0xAC}, true);
        assertEquals(List.of("E2000017221101441890AC02"), inventory());
        uhf.getTagDataByFilter(1, 80, 8, new byte[]{(byte) 0xAC}, false);
        assertEquals(List.of("E2000017221101441890AB01"), inventory());
        uhf.recoveryFilter();

        byte[] user = new byte[8];
        // Writes 4 bytes starting at word 2 of bank 3, which is byte offset 4. The stored data 00
        // 11 22 33 44 55 66 77 becomes 00 11 22 33 09 08 07 06, and the read of 4 words from word
        // 0 returns exactly that.
        uhf.writeTagData(1, (char) 3, 2, new byte[]{9, 8, 7, 6}, 4, new byte[4], (short) 1000);
        uhf.getTagData(1, (char) 3, 0, 4, user, new byte[4], (short) 1000);
        assertArrayEquals(new byte[]{0, 0x11, 0x22, 0x33, 9, 8, 7, 6}, user);
        // Only the all-zero password, the first tag's fourth field, is accepted.
        assertEquals(READER_ERR.MT_ACCESS_ERR, uhf.lockTag(1, Reader.Lock_Obj.LOCK_OBJECT_USER, Reader.Lock_Type.LOCK, new byte[]{1, 2, 3, 4}, (short) 1000));
        assertEquals(READER_ERR.MT_OK_ERR, uhf.lockTag(1, Reader.Lock_Obj.LOCK_OBJECT_USER, Reader.Lock_Type.LOCK, new byte[4], (short) 1000));
        // A1B2C3D4 is the first tag's kill password, so only the second tag answers the next
        // inventory.
        assertEquals(READER_ERR.MT_OK_ERR, uhf.killTag(1, new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, (short) 1000));
        assertEquals(List.of("E2000017221101441890AC02"), inventory());

        assertEquals(READER_ERR.MT_OK_ERR, uhf.setRegion(Reader.Region_Conf.RG_OPEN));
        assertEquals(Reader.Region_Conf.RG_OPEN, uhf.getRegion());
        uhf.setPower(27, 20);
        assertArrayEquals(new int[]{27, 20}, uhf.getPower());
        assertTrue(uhf.setProtocol("IPX256"));
        assertEquals("IPX256", uhf.getProtocol());
        assertFalse(uhf.setProtocol("ISO"));
        assertTrue(uhf.setGen2session(3));
        assertEquals(3, uhf.getGen2session());
        assertTrue(uhf.setQValue(-1));
        assertEquals(-1, uhf.getQValue());
        // With an empty tag list, both data calls fail with no tag.
        System.setProperty("stub.uhf.tags", "");
        assertEquals(READER_ERR.MT_NO_TAG_ERR, uhf.getTagData(1, (char) 3, 0, 4, user, new byte[4], (short) 1000));
        assertEquals(READER_ERR.MT_NO_TAG_ERR, uhf.writeTagData(1, (char) 3, 2, new byte[4], 4, new byte[4], (short) 1000));
        uhf.CloseReader();
        assertEquals(null, uhf.getRegion());
    }
}
