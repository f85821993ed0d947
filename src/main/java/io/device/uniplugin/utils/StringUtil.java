package io.device.uniplugin.utils;

/**
 * The string checks that the modules run on their parameters.
 */
public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /** True when every character is a hex digit; the empty string passes, null does not. */
    public static boolean isHexString(String str) {
        return str != null && str.matches("[0-9A-Fa-f]*");
    }
}
