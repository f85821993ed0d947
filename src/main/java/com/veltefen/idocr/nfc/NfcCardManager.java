/*
 * Holds one NFC connection per technology, NfcB or IsoDep, in static fields shared by all callers.
 * connect2 gets and connects the handle for a Tag, and transceive sends raw command bytes over it
 * and returns the response. close disconnects both handles and clears them. When
 * NfcEnvironment.isBypassed() is true, connect2 returns at once, transceive hands the command back
 * unchanged and close only clears the fields. Checked exceptions from the Android calls escape
 * unchecked through sneakyThrow.
 */
package com.veltefen.idocr.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;

public class NfcCardManager extends BaseNfcManager {
    public static NfcCardManager instance;
    public static NfcB nfcBDevice;
    public static IsoDep isoDepDevice;

    /**
     * Double-checked creation: the lock is taken only while instance is null, and the inner check
     * stops two threads that both passed the outer check from each creating an instance.
     */
    public static NfcCardManager getInstance() {
        if (instance == null) {
            synchronized (NfcCardManager.class) {
                if (instance == null) {
                    instance = new NfcCardManager();
                }
            }
        }
        return instance;
    }

    public void close() {
        try {
            if(nfcBDevice != null && !NfcEnvironment.isBypassed() && nfcBDevice.isConnected()){
                nfcBDevice.close();
            }
            // If nfcBDevice.close throws, this IsoDep close is skipped, but the finally block
            // still drops both handles.
            if (isoDepDevice != null && !NfcEnvironment.isBypassed() && isoDepDevice.isConnected()) {
                isoDepDevice.close();
            }
        } catch (Exception e) {
            // close failures are ignored; the handles are released below
        } finally {
            if(nfcBDevice != null){
                nfcBDevice = null;
            }
            if (isoDepDevice != null) {
                isoDepDevice = null;
            }
            NfcLogger.log("closeNFC", NfcLogger.level);
        }
    }

    @Override
    public void connect2(NfcTechType type, Tag tag) {
        if (NfcEnvironment.isBypassed()) {
            return;
        }
        try {
            switch (type) {
                case NFC_B:
                    // NfcB.get returns null for a tag without NfcB, and connect then throws
                    // NullPointerException, which is rethrown.
                    nfcBDevice = NfcB.get(tag);
                    nfcBDevice.connect();
                    break;
                case NFC_ISO_DEP:
                    isoDepDevice = IsoDep.get(tag);
                    isoDepDevice.connect();
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @Override
    public byte[] transceive(NfcTechType type, byte[] command) {
        // Starts as the command, so a bypassed call, a missing handle or an unmatched type returns
        // the command bytes unchanged.
        byte[] response = command;
        if (NfcEnvironment.isBypassed()) {
            return response;
        }
        try {
            switch (type) {
                case NFC_B:
                    if (nfcBDevice != null) {
                        NfcLogger.log("-----发出指令了----", NfcLogger.level);
                        response = nfcBDevice.transceive(command);
                    }
                    break;
                case NFC_ISO_DEP:
                    if (isoDepDevice != null) {
                        response = isoDepDevice.transceive(command);
                    }
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        return response;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable be rethrown without a throws clause. The method
        // never returns normally; its RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
