package com.uhf.api.cls;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the UHF reader module's SDK: a simulated one-antenna reader on the serial ports
 * named in stub.uhf.ports, over the tags in range named in stub.uhf.tags.
 */
public class Reader {
    public enum READER_ERR { MT_OK_ERR, MT_IO_ERR, MT_INVALID_PARA, MT_NO_TAG_ERR, MT_ACCESS_ERR }

    public enum Mtr_Param {
        MTR_PARAM_CUSTOM, MTR_PARAM_TAG_EMBEDEDDATA, MTR_PARAM_TAG_FILTER, MTR_PARAM_FREQUENCY_REGION,
        MTR_PARAM_RF_ANTPOWER, MTR_PARAM_TAG_INVPOTL, MTR_PARAM_POTL_GEN2_SESSION, MTR_PARAM_POTL_GEN2_Q
    }

    public enum Region_Conf { RG_PRC, RG_NA, RG_EU3, RG_OPEN }

    public enum SL_TagProtocol { SL_TAG_PROTOCOL_GEN2, SL_TAG_PROTOCOL_ISO180006B, SL_TAG_PROTOCOL_IPX64, SL_TAG_PROTOCOL_IPX256 }

    /** What LockTag locks: the memory bank of this number (bank 0 holds the kill and access passwords). */
    public enum Lock_Obj {
        LOCK_OBJECT_PASSWORDS, LOCK_OBJECT_EPC, LOCK_OBJECT_TID, LOCK_OBJECT_USER;

        public int value() {
            return ordinal();
        }
    }

    /** LOCK: reads of bank 0 and writes need the access password; PERM_LOCK: no writes, no more lock changes. */
    public enum Lock_Type {
        UNLOCK, LOCK, PERM_LOCK;

        public int value() {
            return ordinal();
        }
    }

    public class CustomParam_ST {
        public String ParamName;
        public byte[] ParamVal;
    }

    /** Data read with every tag of an inventory: bytecnt bytes from word startaddr of bank. */
    public class EmbededData_ST {
        public int bank;
        public int startaddr;
        public int bytecnt;
        public byte[] accesspwd;
    }

    /** Inventories and tag operations see only tags whose bank holds fdata's first flen bits at bit startaddr (isInvert 1: only the others). */
    public class TagFilter_ST {
        public int bank;
        public int startaddr;
        public int flen;
        public byte[] fdata;
        public int isInvert;
    }

    /** Power in hundredths of a dBm. */
    public class AntPower {
        public int antid;
        public short readPower;
        public short writePower;
    }

    public class AntPowerConf {
        public int antcnt;
        public AntPower[] Powers = new AntPower[1];
    }

    public class Inv_Potl {
        public SL_TagProtocol potl;
        public int weight;
    }

    public class Inv_Potls_ST {
        public int potlcnt;
        public Inv_Potl[] potls;
    }

    public class TAGINFO {
        public byte[] EpcId;
        public byte[] EmbededData;
    }

    /** A tag: banks 0 (kill password, access password), 1 (EPC alone), 2 (TID), 3 (user); lock type per bank. */
    private static class Tag {
        final byte[][] banks = new byte[4][];
        final int[] locks = new int[4];
        boolean killed;
    }

    private static String fieldSource;
    private static List<Tag> field = new ArrayList<>();

    private boolean open;
    private boolean reading;
    private final Deque<TAGINFO> found = new ArrayDeque<>();
    private EmbededData_ST embedded;
    private TagFilter_ST filter;
    private Region_Conf region = Region_Conf.RG_PRC;
    private short readPower = 3000;
    private short writePower = 3000;
    private Inv_Potl[] protocols = {new Inv_Potl()};
    private int session;
    private int q = 0xff;

    public Reader() {
        protocols[0].potl = SL_TagProtocol.SL_TAG_PROTOCOL_GEN2;
        protocols[0].weight = 30;
    }

    /**
     * The live tags in range: stub.uhf.tags is "EPC[,TID[,USER[,ACCESSPWD[,KILLPWD]]]];..." in hex
     * (passwords default to 00000000). Writes, locks and kills last while the property is unchanged.
     */
    private static synchronized List<Tag> tagsInRange() {
        String source = System.getProperty("stub.uhf.tags", "");
        if (!source.equals(fieldSource)) {
            fieldSource = source;
            field = new ArrayList<>();
            for (String entry : source.split(";")) {
                String[] f = (entry.trim() + ",,,,").split(",", -1);
                if (!f[0].isEmpty()) {
                    Tag tag = new Tag();
                    tag.banks[0] = hexBytes((f[4].isEmpty() ? "00000000" : f[4]) + (f[3].isEmpty() ? "00000000" : f[3]));
                    for (int bank = 1; bank < 4; bank++) {
                        tag.banks[bank] = hexBytes(f[bank - 1]);
                    }
                    field.add(tag);
                }
            }
        }
        List<Tag> live = new ArrayList<>();
        for (Tag tag : field) {
            if (!tag.killed) {
                live.add(tag);
            }
        }
        return live;
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytes_Hexstr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            hex.append(String.format("%02X", bytes[i]));
        }
        return hex.toString();
    }

    /** Opens the reader on the serial port; it fails where no reader answers (not in stub.uhf.ports). */
    public READER_ERR InitReader_Notype(String port, int type) {
        open = Arrays.asList(System.getProperty("stub.uhf.ports", "").split(",")).contains(port);
        return open ? READER_ERR.MT_OK_ERR : READER_ERR.MT_IO_ERR;
    }

    public void CloseReader() {
        open = false;
        reading = false;
        found.clear();
    }

    private boolean passes(Tag tag) {
        if (filter == null) {
            return true;
        }
        byte[] memory = tag.banks[filter.bank];
        boolean same = true;
        for (int i = 0, at = filter.startaddr; i < filter.flen && same; i++, at++) {
            same = at < memory.length * 8 && bit(memory, at) == bit(filter.fdata, i);
        }
        return same != (filter.isInvert == 1);
    }

    private static int bit(byte[] bytes, int i) {
        return bytes[i / 8] >> (7 - i % 8) & 1;
    }

    /** The tag that a tag operation acts on: the first one in range that passes the filter. */
    private Tag target() {
        for (Tag tag : tagsInRange()) {
            if (passes(tag)) {
                return tag;
            }
        }
        return null;
    }

    /** One inventory round: every tag in range that passes the filter, with the embedded data set. */
    private void round() {
        for (Tag tag : tagsInRange()) {
            if (passes(tag)) {
                TAGINFO info = new TAGINFO();
                info.EpcId = tag.banks[1].clone();
                info.EmbededData = new byte[0];
                if (embedded != null) {
                    byte[] memory = tag.banks[embedded.bank];
                    int from = embedded.startaddr * 2;
                    if (from + embedded.bytecnt <= memory.length) {
                        info.EmbededData = Arrays.copyOfRange(memory, from, from + embedded.bytecnt);
                    }
                }
                found.add(info);
            }
        }
    }

    public READER_ERR TagInventory_Raw(int[] ants, int antcnt, short timeout, int[] tagcnt) {
        if (!open) {
            return READER_ERR.MT_IO_ERR;
        }
        found.clear();
        round();
        tagcnt[0] = found.size();
        return READER_ERR.MT_OK_ERR;
    }

    /** The next tag found; while reading, an empty buffer first gets a new round. */
    public READER_ERR GetNextTag(TAGINFO tag) {
        if (open && reading && found.isEmpty()) {
            round();
        }
        TAGINFO next = open ? found.poll() : null;
        if (next == null) {
            return open ? READER_ERR.MT_NO_TAG_ERR : READER_ERR.MT_IO_ERR;
        }
        tag.EpcId = next.EpcId;
        tag.EmbededData = next.EmbededData;
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR AsyncStartReading(int[] ants, int antcnt, int option) {
        reading = open;
        return open ? READER_ERR.MT_OK_ERR : READER_ERR.MT_IO_ERR;
    }

    /** While reading, each count polls the reader for one more round. */
    public READER_ERR AsyncGetTagCount(int[] tagcnt) {
        if (!open) {
            return READER_ERR.MT_IO_ERR;
        }
        if (reading) {
            round();
        }
        tagcnt[0] = found.size();
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR AsyncGetNextTag(TAGINFO tag) {
        return GetNextTag(tag);
    }

    public READER_ERR AsyncStopReading() {
        reading = false;
        return open ? READER_ERR.MT_OK_ERR : READER_ERR.MT_IO_ERR;
    }

    private static boolean passwordIs(byte[] password, Tag tag, int at) {
        return Arrays.equals(tag.banks[0], at, at + 4, password == null ? new byte[4] : password, 0, 4);
    }

    /** Reads blkcnt words from word address of the bank of the target tag into data. */
    public READER_ERR GetTagData(int ant, char bank, int address, int blkcnt, byte[] data, byte[] accesspwd, short timeout) {
        Tag tag = open && bank < 4 ? target() : null;
        if (tag == null) {
            return !open ? READER_ERR.MT_IO_ERR : bank < 4 ? READER_ERR.MT_NO_TAG_ERR : READER_ERR.MT_INVALID_PARA;
        }
        if (address < 0 || blkcnt < 0 || (address + blkcnt) * 2 > tag.banks[bank].length || blkcnt * 2 > data.length) {
            return READER_ERR.MT_INVALID_PARA;
        }
        if (bank == 0 && tag.locks[0] != 0 && !passwordIs(accesspwd, tag, 4)) {
            return READER_ERR.MT_ACCESS_ERR;
        }
        System.arraycopy(tag.banks[bank], address * 2, data, 0, blkcnt * 2);
        return READER_ERR.MT_OK_ERR;
    }

    /** Writes datalen bytes of data at word address of the bank of the target tag. */
    public READER_ERR WriteTagData(int ant, char bank, int address, byte[] data, int datalen, byte[] accesspwd, short timeout) {
        Tag tag = open && bank < 4 ? target() : null;
        if (tag == null) {
            return !open ? READER_ERR.MT_IO_ERR : bank < 4 ? READER_ERR.MT_NO_TAG_ERR : READER_ERR.MT_INVALID_PARA;
        }
        if (address < 0 || datalen < 0 || address * 2 + datalen > tag.banks[bank].length || datalen > data.length) {
            return READER_ERR.MT_INVALID_PARA;
        }
        if (tag.locks[bank] == 2 || tag.locks[bank] == 1 && !passwordIs(accesspwd, tag, 4)) {
            return READER_ERR.MT_ACCESS_ERR;
        }
        System.arraycopy(data, 0, tag.banks[bank], address * 2, datalen);
        return READER_ERR.MT_OK_ERR;
    }

    /** Sets the lock type (Lock_Type value) of one bank (Lock_Obj value) of the target tag; needs its access password. */
    public READER_ERR LockTag(int ant, byte lockobj, short locktype, byte[] accesspwd, short timeout) {
        if (lockobj < 0 || lockobj > 3 || locktype < 0 || locktype > 2) {
            return READER_ERR.MT_INVALID_PARA;
        }
        Tag tag = open ? target() : null;
        if (tag == null) {
            return open ? READER_ERR.MT_NO_TAG_ERR : READER_ERR.MT_IO_ERR;
        }
        if (!passwordIs(accesspwd, tag, 4) || tag.locks[lockobj] == 2) {
            return READER_ERR.MT_ACCESS_ERR;
        }
        tag.locks[lockobj] = locktype;
        return READER_ERR.MT_OK_ERR;
    }

    /** Kills the target tag for good; needs its kill password, which must not be zero. */
    public READER_ERR KillTag(int ant, byte[] killpwd, short timeout) {
        Tag tag = open ? target() : null;
        if (tag == null) {
            return open ? READER_ERR.MT_NO_TAG_ERR : READER_ERR.MT_IO_ERR;
        }
        if (killpwd == null || passwordIs(new byte[4], tag, 0) || !passwordIs(killpwd, tag, 0)) {
            return READER_ERR.MT_ACCESS_ERR;
        }
        tag.killed = true;
        return READER_ERR.MT_OK_ERR;
    }

    /** Custom parameters are taken and have no effect here. */
    public READER_ERR ParamSet(Mtr_Param param, Object value) {
        if (!open) {
            return READER_ERR.MT_IO_ERR;
        }
        switch (param) {
            case MTR_PARAM_CUSTOM:
                return value instanceof CustomParam_ST ? READER_ERR.MT_OK_ERR : READER_ERR.MT_INVALID_PARA;
            case MTR_PARAM_TAG_EMBEDEDDATA:
                EmbededData_ST e = (EmbededData_ST) value;
                if (e != null && (e.bank < 0 || e.bank > 3 || e.startaddr < 0 || e.bytecnt <= 0)) {
                    return READER_ERR.MT_INVALID_PARA;
                }
                embedded = e;
                return READER_ERR.MT_OK_ERR;
            case MTR_PARAM_TAG_FILTER:
                TagFilter_ST f = (TagFilter_ST) value;
                if (f != null && (f.bank < 0 || f.bank > 3 || f.startaddr < 0 || f.fdata == null || f.flen > f.fdata.length * 8)) {
                    return READER_ERR.MT_INVALID_PARA;
                }
                filter = f;
                return READER_ERR.MT_OK_ERR;
            case MTR_PARAM_FREQUENCY_REGION:
                region = value == null ? region : (Region_Conf) value;
                return value == null ? READER_ERR.MT_INVALID_PARA : READER_ERR.MT_OK_ERR;
            case MTR_PARAM_RF_ANTPOWER:
                AntPower p = ((AntPowerConf) value).Powers[0];
                if (p == null || p.antid != 1 || p.readPower < 0 || p.readPower > 3300 || p.writePower < 0 || p.writePower > 3300) {
                    return READER_ERR.MT_INVALID_PARA;
                }
                readPower = p.readPower;
                writePower = p.writePower;
                return READER_ERR.MT_OK_ERR;
            case MTR_PARAM_TAG_INVPOTL:
                Inv_Potls_ST list = (Inv_Potls_ST) value;
                if (list.potlcnt < 1 || list.potlcnt > list.potls.length || Arrays.asList(list.potls).subList(0, list.potlcnt).contains(null)) {
                    return READER_ERR.MT_INVALID_PARA;
                }
                protocols = Arrays.copyOf(list.potls, list.potlcnt);
                return READER_ERR.MT_OK_ERR;
            case MTR_PARAM_POTL_GEN2_SESSION:
                int s = ((int[]) value)[0];
                session = s >= 0 && s <= 3 ? s : session;
                return s >= 0 && s <= 3 ? READER_ERR.MT_OK_ERR : READER_ERR.MT_INVALID_PARA;
            default:
                // Q: 0 to 15, or -1 for an automatic Q, which the reader reports as 0xff.
                int v = ((int[]) value)[0];
                q = v == -1 ? 0xff : v >= 0 && v <= 15 ? v : q;
                return v >= -1 && v <= 15 ? READER_ERR.MT_OK_ERR : READER_ERR.MT_INVALID_PARA;
        }
    }

    public READER_ERR ParamGet(Mtr_Param param, Object value) {
        if (!open) {
            return READER_ERR.MT_IO_ERR;
        }
        switch (param) {
            case MTR_PARAM_FREQUENCY_REGION:
                ((Region_Conf[]) value)[0] = region;
                break;
            case MTR_PARAM_RF_ANTPOWER:
                AntPowerConf conf = (AntPowerConf) value;
                conf.antcnt = 1;
                conf.Powers[0] = new AntPower();
                conf.Powers[0].antid = 1;
                conf.Powers[0].readPower = readPower;
                conf.Powers[0].writePower = writePower;
                break;
            case MTR_PARAM_TAG_INVPOTL:
                ((Inv_Potls_ST) value).potlcnt = protocols.length;
                ((Inv_Potls_ST) value).potls = protocols.clone();
                break;
            case MTR_PARAM_POTL_GEN2_SESSION:
                ((int[]) value)[0] = session;
                break;
            case MTR_PARAM_POTL_GEN2_Q:
                ((int[]) value)[0] = q;
                break;
            default:
                return READER_ERR.MT_INVALID_PARA;
        }
        return READER_ERR.MT_OK_ERR;
    }
}
