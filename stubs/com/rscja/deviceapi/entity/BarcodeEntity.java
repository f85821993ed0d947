package com.rscja.deviceapi.entity;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal SDK's result of one barcode decode: result code 1 is a decoded
 * barcode with its bytes and their UTF-8 text, any other code a failed decode.
 */
public class BarcodeEntity {
    private final int resultCode;
    private final byte[] barcodeBytesData;

    public BarcodeEntity(int resultCode, byte[] barcodeBytesData) {
        this.resultCode = resultCode;
        this.barcodeBytesData = barcodeBytesData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }

    public String getBarcodeData() {
        return barcodeBytesData == null ? null : new String(barcodeBytesData, StandardCharsets.UTF_8);
    }
}
