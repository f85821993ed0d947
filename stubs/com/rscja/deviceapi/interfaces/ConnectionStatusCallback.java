package com.rscja.deviceapi.interfaces;

/**
 * Stand-in for the UHF SDK's listener of a reader's connection state; device is what the reader
 * connects to (a Bluetooth MAC, or null).
 */
public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus status, T device);
}
