package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex host's page instance: the page that a module was loaded into.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
