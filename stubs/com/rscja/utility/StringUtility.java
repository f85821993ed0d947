package com.rscja.utility;

/**
 * Stand-in for the terminal SDK's string helpers: bytes as upper-case hex.
 */
public class StringUtility {
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
