package com.magicrf.uhfreaderlib.reader;

import com.uhf.api.cls.Reader;

import java.util.Arrays;

/**
 * Stand-in for the serial UHF reader library's helpers.
 */
public class Tools {
    /** The first len bytes as upper-case hex. */
    public static String Bytes2HexString(byte[] bytes, int len) {
        return Reader.bytes_Hexstr(Arrays.copyOf(bytes, len));
    }
}
