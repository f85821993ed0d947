package com.rscja.barcode;

/**
 * Stand-in for the terminal SDK's factory of the built-in 2D scanner.
 */
public class BarcodeFactory {
    private static final BarcodeFactory INSTANCE = new BarcodeFactory();

    public static BarcodeFactory getInstance() {
        return INSTANCE;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return new BarcodeDecoder();
    }
}
