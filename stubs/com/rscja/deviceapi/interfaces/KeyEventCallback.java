package com.rscja.deviceapi.interfaces;

/**
 * Stand-in for the UHF SDK's listener of the key on a Bluetooth or USB reader.
 */
public interface KeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);
}
