package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex host's JavaScript callback: invoke answers once, invokeAndKeepAlive
 * answers and keeps the callback open for more.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
