/*
 * Converts raw byte arrays to strings by a named decode format. isSupportDecodeFormat accepts
 * exactly the names that byteToStringByDecodeFormat treats specially, plus Default.
 */
package io.device.uniplugin.utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the bytes of a barcode into text in a decode format: the conversions that
 * ByteUtilModule offers, or "Default" (the platform charset).
 */
public class ByteUtil {
    public static final String DEFAULT = "Default";
    public static final String HEX = "HEX";
    public static final String DECIMAL = "DECIMAL";
    private static final List<String> CHARSETS = Arrays.asList(
            "ASCII", "GB2312", "GB18030", "UTF-8", "GBK", "Unicode", "Shift_JIS", "ISO-8859-1");

    public static boolean isSupportDecodeFormat(String decodeFormat) {
        return DEFAULT.equals(decodeFormat) || HEX.equals(decodeFormat) || DECIMAL.equals(decodeFormat)
                || CHARSETS.contains(decodeFormat);
    }

    public static String byteToStringByDecodeFormat(byte[] bytes, String decodeFormat) {
        // A null array gives null rather than an empty string.
        if (bytes == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        if (HEX.equals(decodeFormat)) {
            for (byte b : bytes) {
                // %02X on a byte prints it unsigned in two upper-case digits, so {0x0A, -1} gives
                // "0AFF".
                result.append(String.format("%02X", b));
            }
        } else if (DECIMAL.equals(decodeFormat)) {
            for (byte b : bytes) {
                // Signed values are joined with no separator, so {1, -1} gives "1-1".
                result.append(b);
            }
        } else if (CHARSETS.contains(decodeFormat)) {
            // "ASCII" is swapped for the charset name "US-ASCII"; the other listed names go to
            // Charset.forName as written.
            result.append(new String(bytes, Charset.forName(decodeFormat.equals("ASCII") ? "US-ASCII" : decodeFormat)));
        } else {
            // Default, null and any unlisted name fall through to the platform charset.
            result.append(new String(bytes));
        }
        return result.toString();
    }
}
