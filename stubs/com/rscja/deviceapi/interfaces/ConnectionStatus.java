package com.rscja.deviceapi.interfaces;

/**
 * Stand-in for the UHF SDK's connection states of a reader.
 */
public enum ConnectionStatus {
    CONNECTED, CONNECTING, DISCONNECTED
}
