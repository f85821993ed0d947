package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for what the UHF SDK's Bluetooth and USB readers add to the reader core: the
 * connection status and its callback, the reader's key, scanner, battery, buzzer, FastID and
 * TagFocus read back, and the MCU version.
 */
public abstract class SimulatedExternalUhfReader extends SimulatedUhfReader {
    private volatile ConnectionStatusCallback<Object> statusCallback;
    private volatile KeyEventCallback keyEventCallback;
    protected String address;

    /** Moves to the status and tells the status callback. */
    @Override
    protected void setStatus(ConnectionStatus newStatus) {
        super.setStatus(newStatus);
        ConnectionStatusCallback<Object> callback = statusCallback;
        if (callback != null) {
            callback.getStatus(newStatus, address);
        }
    }

    public ConnectionStatus getConnectStatus() {
        return status;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        statusCallback = callback;
    }

    /** While this callback is set, a key code put in stub.uhf.key is one press: key down, key up. */
    public void setKeyEventCallback(final KeyEventCallback callback) {
        keyEventCallback = callback;
        if (callback == null) {
            return;
        }
        Thread keys = new Thread(() -> {
            while (keyEventCallback == callback) {
                String key = System.getProperty("stub.uhf.key", "");
                if (open() && !key.isEmpty()) {
                    System.clearProperty("stub.uhf.key");
                    callback.onKeyDown(Integer.parseInt(key.trim()));
                    callback.onKeyUp(Integer.parseInt(key.trim()));
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        keys.setDaemon(true);
        keys.start();
    }

    public int getFastID() {
        return get("fastID");
    }

    public int getTagfocus() {
        return get("tagFocus");
    }

    public boolean setBeep(boolean beep) {
        return set("beep", beep ? 1 : 0, 0, 1);
    }

    /** stub.uhf.battery in %, -1 when not set. */
    public int getBattery() {
        return open() ? Integer.getInteger("stub.uhf.battery", -1) : -1;
    }

    /** The barcode under the reader's scanner (stub.uhf.barcode) in UTF-8, null when there is none. */
    public byte[] scanBarcodeToBytes() {
        String barcode = System.getProperty("stub.uhf.barcode", "");
        return open() && !barcode.isEmpty() ? barcode.getBytes(StandardCharsets.UTF_8) : null;
    }

    public String getSTM32Version() {
        return open() ? System.getProperty("stub.uhf.mcu.version") : null;
    }
}
