package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UHF SDK's reader core that the UART, Bluetooth and USB readers share: a
 * simulated reader over the tags in range (stub.uhf.tags, one field for all readers), with
 * inventory, filter, tag memory, lock, kill and every setting kept and read back.
 */
public abstract class SimulatedUhfReader {
    private static final List<Tag> FIELD = new CopyOnWriteArrayList<>();
    private static String fieldSource;

    protected volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private final Map<String, Integer> settings = new HashMap<>(Map.of("freMode", 4, "power", 30,
            "protocol", 0, "rfLink", 1, "session", 0, "target", 0, "mode", 0, "fastID", 0, "tagFocus", 0, "rssi", 1));
    private int filterBank;
    private int filterPtr;
    private int filterCnt;
    private String filterData = "";
    private boolean inventory;
    private long nextRound;
    private final ArrayDeque<UHFTAGInfo> buffer = new ArrayDeque<>();
    private final Set<Tag> reported = new HashSet<>();

    /** The tags in range, parsed afresh when stub.uhf.tags changes; written memory and kills are kept. */
    private static synchronized List<Tag> field() {
        String source = System.getProperty("stub.uhf.tags", "");
        if (!source.equals(fieldSource)) {
            fieldSource = source;
            FIELD.clear();
            for (String spec : source.split(";")) {
                if (!spec.trim().isEmpty()) {
                    FIELD.add(new Tag(spec.trim().toUpperCase().split(",", -1)));
                }
            }
        }
        return FIELD;
    }

    protected boolean open() {
        return status == ConnectionStatus.CONNECTED;
    }

    protected void setStatus(ConnectionStatus newStatus) {
        status = newStatus;
    }

    /** Connects through CONNECTING to CONNECTED when the other end is there, else back to DISCONNECTED. */
    protected boolean connectTo(boolean reachable) {
        setStatus(ConnectionStatus.CONNECTING);
        setStatus(reachable ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
        return reachable;
    }

    public synchronized boolean free() {
        inventory = false;
        if (status != ConnectionStatus.DISCONNECTED) {
            setStatus(ConnectionStatus.DISCONNECTED);
        }
        return true;
    }

    public synchronized boolean startInventoryTag() {
        if (!open()) {
            return false;
        }
        inventory = true;
        nextRound = 0;
        buffer.clear();
        reported.clear();
        return true;
    }

    public synchronized boolean stopInventory() {
        inventory = false;
        return open();
    }

    /**
     * Every 100 ms of inventory the reader hears each tag in range that matches the filter (with
     * TagFocus on, each tag once per inventory); this hands out one tag heard, or null.
     */
    public synchronized UHFTAGInfo readTagFromBuffer() {
        long now = System.currentTimeMillis();
        if (inventory && now >= nextRound) {
            nextRound = now + 100;
            for (Tag tag : field()) {
                if (tag.matches(filterBank, filterPtr, filterCnt, filterData) && (settings.get("tagFocus") == 0 || reported.add(tag))) {
                    int mode = settings.get("mode");
                    buffer.add(new UHFTAGInfo(tag.banks[1].substring(8),
                            mode > 0 || settings.get("fastID") == 1 ? tag.banks[2] : null,
                            mode == 2 ? tag.read(3, settings.get("userOffset"), settings.get("userLength")) : null,
                            settings.get("rssi") == 1 ? String.valueOf(settings.get("power") - 90) : null));
                }
            }
        }
        return buffer.poll();
    }

    /** Inventory sees only the tags whose bank (1-3) holds data's first cnt bits at bit ptr; cnt 0 clears it. */
    public synchronized boolean setFilter(int bank, int ptr, int cnt, String data) {
        data = data == null ? "" : data.toUpperCase();
        if (!open() || cnt != 0 && (bank < 1 || bank > 3 || ptr < 0 || cnt < 0 || data.length() * 4 < cnt)) {
            return false;
        }
        filterBank = bank;
        filterPtr = ptr;
        filterCnt = cnt;
        filterData = data;
        return true;
    }

    public String readData(String accessPwd, int bank, int ptr, int cnt) {
        return readData(accessPwd, 1, 0, 0, "", bank, ptr, cnt);
    }

    public synchronized String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                        int bank, int ptr, int cnt) {
        Tag tag = target(accessPwd, 2, filterBank, filterPtr, filterCnt, filterData);
        return tag == null ? null : tag.read(bank, ptr, cnt);
    }

    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        return writeData(accessPwd, 1, 0, 0, "", bank, ptr, cnt, data);
    }

    public synchronized boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                          int bank, int ptr, int cnt, String data) {
        Tag tag = target(accessPwd, 2, filterBank, filterPtr, filterCnt, filterData);
        return tag != null && tag.write(bank, ptr, cnt, data.toUpperCase());
    }

    /**
     * The Gen2 lock payload (5 hex digits: 10 mask bits, 10 action bits) for the banks 0 kill
     * password, 1 access password, 2 EPC, 3 TID, 4 user and the mode 0 unlock, 1 lock, 2 permanent
     * unlock, 3 permanent lock; null for a bank or mode out of range.
     */
    public String generateLockCode(List<Integer> lockBank, int lockMode) {
        if (lockMode < 0 || lockMode > 3) {
            return null;
        }
        int code = 0;
        for (Integer bank : lockBank) {
            if (bank == null || bank < 0 || bank > 4) {
                return null;
            }
            code |= 3 << (18 - 2 * bank) | ((lockMode & 1) << 1 | lockMode >> 1) << (8 - 2 * bank);
        }
        return String.format("%05X", code);
    }

    public boolean lockMem(String accessPwd, String lockCode) {
        return lockMem(accessPwd, 1, 0, 0, "", lockCode);
    }

    /** Sets the lock state of each masked field; a permanently (un)locked field cannot change. */
    public synchronized boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                        String lockCode) {
        Tag tag = target(accessPwd, 2, filterBank, filterPtr, filterCnt, filterData);
        if (tag == null || lockCode == null) {
            return false;
        }
        int code = Integer.parseInt(lockCode, 16);
        for (int f = 0; f < 5; f++) {
            if ((code >> (18 - 2 * f) & 3) != 0 && (tag.locks[f] & 1) == 1 && tag.locks[f] != (code >> (8 - 2 * f) & 3)) {
                return false;
            }
        }
        for (int f = 0; f < 5; f++) {
            if ((code >> (18 - 2 * f) & 3) != 0) {
                tag.locks[f] = code >> (8 - 2 * f) & 3;
            }
        }
        return true;
    }

    public boolean killTag(String killPwd) {
        return killTag(killPwd, 1, 0, 0, "");
    }

    /** Kills the tag when killPwd is its kill password (not zero): it leaves the field for good. */
    public synchronized boolean killTag(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        Tag tag = target(killPwd, 0, filterBank, filterPtr, filterCnt, filterData);
        return tag != null && !tag.banks[0].startsWith("00000000") && FIELD.remove(tag);
    }

    /** The first tag in range that matches the filter, when pwd is its password at reserved word pwdWord. */
    private Tag target(String pwd, int pwdWord, int filterBank, int filterPtr, int filterCnt, String filterData) {
        if (!open()) {
            return null;
        }
        for (Tag tag : field()) {
            if (tag.matches(filterBank, filterPtr, filterCnt, filterData.toUpperCase())) {
                return tag.banks[0].substring(pwdWord * 4, pwdWord * 4 + 8).equalsIgnoreCase(pwd) ? tag : null;
            }
        }
        return null;
    }

    /** Keeps an integer setting when the reader is open and the value is in range. */
    protected synchronized boolean set(String key, int value, int min, int max) {
        if (!open() || value < min || value > max) {
            return false;
        }
        settings.put(key, value);
        return true;
    }

    /** An integer setting, -1 when the reader is not open. */
    protected synchronized int get(String key) {
        return open() ? settings.get(key) : -1;
    }

    /** Any region code 0-255. */
    public boolean setFrequencyMode(int freMode) {
        return set("freMode", freMode, 0, 255);
    }

    public int getFrequencyMode() {
        return get("freMode");
    }

    /** 1-30 dBm; the tags are heard at RSSI power - 90 dBm. */
    public boolean setPower(int power) {
        return set("power", power, 1, 30);
    }

    public int getPower() {
        return get("power");
    }

    /** 0 ISO 18000-6C, 1 GB, 2 GJB. */
    public boolean setProtocol(int protocol) {
        return set("protocol", protocol, 0, 2);
    }

    public int getProtocol() {
        return get("protocol");
    }

    /** RF link profile 0-3. */
    public boolean setRFLink(int mode) {
        return set("rfLink", mode, 0, 3);
    }

    public int getRFLink() {
        return get("rfLink");
    }

    public Gen2Entity getGen2() {
        if (!open()) {
            return null;
        }
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQuerySession(get("session"));
        gen2.setQueryTarget(get("target"));
        return gen2;
    }

    public synchronized boolean setGen2(Gen2Entity gen2) {
        return gen2 != null && gen2.getQueryTarget() >= 0 && gen2.getQueryTarget() <= 1
                && set("session", gen2.getQuerySession(), 0, 3) && set("target", gen2.getQueryTarget(), 0, 1);
    }

    public boolean setEPCMode() {
        return set("mode", 0, 0, 2);
    }

    public boolean setEPCAndTIDMode() {
        return set("mode", 1, 0, 2);
    }

    public synchronized boolean setEPCAndTIDUserMode(int userOffset, int userLength) {
        return userOffset >= 0 && userLength > 0 && set("userOffset", userOffset, 0, 255)
                && set("userLength", userLength, 1, 255) && set("mode", 2, 0, 2);
    }

    public synchronized InventoryModeEntity getEPCAndTIDUserMode() {
        return open() ? new InventoryModeEntity(get("mode"), settings.getOrDefault("userOffset", 0),
                settings.getOrDefault("userLength", 0)) : null;
    }

    public boolean setFastID(boolean fastID) {
        return set("fastID", fastID ? 1 : 0, 0, 1);
    }

    public boolean setTagFocus(boolean tagFocus) {
        return set("tagFocus", tagFocus ? 1 : 0, 0, 1);
    }

    /** stub.uhf.temperature in °C, -1 when not set. */
    public int getTemperature() {
        return open() ? Integer.getInteger("stub.uhf.temperature", -1) : -1;
    }

    public String getVersion() {
        return open() ? System.getProperty("stub.uhf.version") : null;
    }

    /**
     * A tag: its four banks as hex words (reserved: kill and access password; EPC: CRC, PC, EPC;
     * TID; user) and the lock state of its five fields (bit 1 locked, bit 0 permanent).
     */
    private static final class Tag {
        final String[] banks = new String[4];
        final int[] locks = {0, 0, 0, 3, 0};

        Tag(String[] spec) {
            String epc = spec[0];
            banks[0] = part(spec, 4, "00000000") + part(spec, 3, "00000000");
            banks[1] = String.format("%04X", epc.length() / 4 << 11) + epc;
            banks[1] = crc(banks[1]) + banks[1];
            banks[2] = part(spec, 1, "");
            banks[3] = part(spec, 2, "");
        }

        private static String part(String[] spec, int i, String absent) {
            return i < spec.length && !spec[i].isEmpty() ? spec[i] : absent;
        }

        /** The Gen2 StoredCRC (CRC-16: polynomial 0x1021, preset and inverted output) of the words. */
        private static String crc(String hex) {
            int crc = 0xFFFF;
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
                for (int b = 0; b < 8; b++) {
                    crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
                }
            }
            return String.format("%04X", ~crc & 0xFFFF);
        }

        boolean matches(int bank, int ptr, int cnt, String data) {
            if (cnt == 0) {
                return true;
            }
            if (bank < 1 || bank > 3) {
                return false;
            }
            String memory = bits(banks[bank]);
            return ptr + cnt <= memory.length() && memory.regionMatches(ptr, bits(data), 0, cnt);
        }

        private static String bits(String hex) {
            StringBuilder bits = new StringBuilder();
            for (char c : hex.toCharArray()) {
                bits.append(Integer.toBinaryString(0x10 | Character.digit(c, 16)).substring(1));
            }
            return bits.toString();
        }

        /** False when a word in [ptr, end) lies in a field that forbids it (a permanently locked password, or any write to a permanently locked field). */
        private boolean allowed(int bank, int ptr, int end, boolean write) {
            for (int word = ptr; word < end; word++) {
                if (locks[bank == 0 ? word / 2 : bank + 1] == 3 && (write || bank == 0)) {
                    return false;
                }
            }
            return true;
        }

        /** Words ptr to ptr + cnt (cnt 0: to the bank's end) as hex, or null. */
        String read(int bank, int ptr, int cnt) {
            if (bank < 0 || bank > 3) {
                return null;
            }
            int words = banks[bank].length() / 4;
            int end = cnt == 0 ? words : ptr + cnt;
            if (ptr < 0 || cnt < 0 || end <= ptr || end > words || !allowed(bank, ptr, end, false)) {
                return null;
            }
            return banks[bank].substring(ptr * 4, end * 4);
        }

        boolean write(int bank, int ptr, int cnt, String data) {
            if (bank < 0 || bank > 3 || ptr < 0 || cnt <= 0 || data.length() != cnt * 4
                    || (ptr + cnt) * 4 > banks[bank].length() || !allowed(bank, ptr, ptr + cnt, true)) {
                return false;
            }
            banks[bank] = banks[bank].substring(0, ptr * 4) + data + banks[bank].substring((ptr + cnt) * 4);
            if (bank == 1) {
                banks[1] = crc(banks[1].substring(4)) + banks[1].substring(4);
            }
            return true;
        }
    }
}
