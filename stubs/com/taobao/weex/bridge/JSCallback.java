package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex host's JavaScript callback: invoke answers once.
 */
public interface JSCallback {
    void invoke(Object data);
}
