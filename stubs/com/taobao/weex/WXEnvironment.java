package com.taobao.weex;

import android.app.Application;

/**
 * Stand-in for the Weex host's environment: the host sets the application at start.
 */
public class WXEnvironment {
    public static Application sApplication;
}
