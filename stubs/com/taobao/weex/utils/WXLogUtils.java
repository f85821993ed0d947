package com.taobao.weex.utils;

import android.util.Log;

/**
 * Stand-in for the Weex host's log helper.
 */
public class WXLogUtils {
    public static void w(String msg) {
        Log.w("weex", msg);
    }
}
