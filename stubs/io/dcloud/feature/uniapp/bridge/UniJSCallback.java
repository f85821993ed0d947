package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's JavaScript callback: invoke answers once, invokeAndKeepAlive
 * answers and keeps the callback open for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
