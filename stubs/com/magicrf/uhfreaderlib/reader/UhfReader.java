package com.magicrf.uhfreaderlib.reader;

import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the serial UHF reader library: the one reader on the port set by setPortPath,
 * simulated by the reader stand-in com.uhf.api.cls.Reader (same ports, same tags in range).
 */
public class UhfReader {
    private static String portPath;
    private static UhfReader instance;
    private final Reader reader;

    private UhfReader(Reader reader) {
        this.reader = reader;
    }

    public static void setPortPath(String path) {
        portPath = path;
    }

    /** The reader on the port, opened on first use; null when no reader answers there. */
    public static synchronized UhfReader getInstance() {
        Reader reader = instance == null ? new Reader() : null;
        if (reader != null && reader.InitReader_Notype(portPath, 1) == Reader.READER_ERR.MT_OK_ERR) {
            instance = new UhfReader(reader);
        }
        return instance;
    }

    /** Output power in dBm. */
    public void setOutputPower(int value) {
    }

    /** One inventory round: the EPCs of the tags in range; null when the round fails (reader closed). */
    public List<byte[]> inventoryRealTime() {
        List<byte[]> epcs = new ArrayList<>();
        int[] count = new int[1];
        if (reader.TagInventory_Raw(new int[]{1}, 1, (short) 50, count) != Reader.READER_ERR.MT_OK_ERR) {
            return null;
        }
        for (int i = 0; i < count[0]; i++) {
            Reader.TAGINFO tag = reader.new TAGINFO();
            if (reader.GetNextTag(tag) == Reader.READER_ERR.MT_OK_ERR) {
                epcs.add(tag.EpcId);
            }
        }
        return epcs;
    }

    public void close() {
        reader.CloseReader();
        synchronized (UhfReader.class) {
            instance = null;
        }
    }
}
