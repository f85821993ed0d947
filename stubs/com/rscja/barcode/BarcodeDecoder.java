package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal SDK's 2D scanner: a scan reads the barcode under the scanner, the
 * text of the property stub.barcode (its UTF-8 bytes), and hands the result to the decode
 * callback on the scanner's own thread; with no barcode the decode fails.
 */
public class BarcodeDecoder {
    private volatile boolean open;
    private volatile DecodeCallback decodeCallback;
    private volatile Thread scan;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    public boolean open(Context context) {
        open = true;
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        stopScan();
        open = false;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /** Starts one scan; false when the scanner is closed. stopScan before the read cancels it. */
    public synchronized boolean startScan() {
        if (!open) {
            return false;
        }
        stopScan();
        scan = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            String barcode = System.getProperty("stub.barcode", "");
            BarcodeEntity entity = barcode.isEmpty() ? new BarcodeEntity(0, null)
                    : new BarcodeEntity(1, barcode.getBytes(StandardCharsets.UTF_8));
            DecodeCallback callback = decodeCallback;
            if (callback != null && open) {
                callback.onDecodeComplete(entity);
            }
        }, "scanner");
        scan.start();
        return true;
    }

    public synchronized void stopScan() {
        if (scan != null) {
            scan.interrupt();
            scan = null;
        }
    }
}
