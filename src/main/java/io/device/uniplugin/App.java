/*
 * Holds one shared instance that lazily creates and releases handles to a UART, BLE and USB UHF
 * reader, a barcode decoder and a printer. Each getter creates its handle on the first call
 * through double-checked locking on App.class and returns the cached one afterwards. Each free
 * method releases its handle and sets the field back to null, so the next getter call creates a
 * fresh one. The reader free methods first stop a running inventory when the matching flag is set.
 */
package io.device.uniplugin;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.RFIDWithUHFUSB;
import com.rscja.deviceapi.exception.ConfigurationException;

public class App {
    /**
     * Volatile so that a thread which skips the lock in getReader sees a fully built reader.
     */
    private volatile RFIDWithUHFUART mReader;
    /**
     * When true, freeReader calls stopInventory before free and then resets it to false.
     */
    public boolean inventoryFlag = false;
    private volatile RFIDWithUHFBLE mBleReader;
    public boolean bleInventoryFlag = false;
    private volatile RFIDWithUHFUSB mUsbReader;
    public boolean usbInventoryFlag = false;
    private volatile BarcodeDecoder barcodeDecoder;
    private volatile Printer mPrinter;

    // Lazily created singleton using the initialization-on-demand holder pattern
    private static class SingletonHolder {
        /**
         * Built once by the JVM's class initialisation, on the first getInstance call.
         */
        private static final App INSTANCE = new App();
    }

    public static App getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isLeisure = true;

    private App() {
    }

    /**
     * Returns null if the library throws ConfigurationException. A later call then retries, since
     * the field is still null.
     */
    public RFIDWithUHFUART getReader() {
        if (getInstance().mReader == null) {
            synchronized (App.class) {
                if (getInstance().mReader == null) {
                    try {
                        getInstance().mReader = RFIDWithUHFUART.getInstance();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return getInstance().mReader;
    }

    /**
     * Returns true when no reader exists, otherwise the result of free(). The field is cleared
     * even when free() reports false.
     */
    public synchronized boolean freeReader() {
        boolean free = true;
        if (getInstance().mReader != null) {
            if (getInstance().inventoryFlag) {
                getInstance().mReader.stopInventory();
                getInstance().inventoryFlag = false;
            }

            free = getInstance().mReader.free();
            getInstance().mReader = null;
        }
        return free;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        if (getInstance().barcodeDecoder == null) {
            synchronized (App.class) {
                if (getInstance().barcodeDecoder == null) {
                    getInstance().barcodeDecoder = BarcodeFactory.getInstance().getBarcodeDecoder();
                }
            }
        }
        return getInstance().barcodeDecoder;
    }

    public synchronized void freeBarcodeDecoder() {
        if (getInstance().barcodeDecoder != null) {
            // Closes the decoder, so the next getBarcodeDecoder call builds a new one from
            // BarcodeFactory.
            getInstance().barcodeDecoder.close();
            getInstance().barcodeDecoder = null;
        }
    }

    /**
     * Unlike the UART and printer getters, this one catches no exception.
     */
    public RFIDWithUHFBLE getBleReader() {
        if (getInstance().mBleReader == null) {
            synchronized (App.class) {
                if (getInstance().mBleReader == null) {
                    getInstance().mBleReader = RFIDWithUHFBLE.getInstance();
                }
            }
        }
        return getInstance().mBleReader;
    }

    public synchronized boolean freeBleReader() {
        boolean free = true;
        if (getInstance().mBleReader != null) {
            if (getInstance().bleInventoryFlag) {
                getInstance().mBleReader.stopInventory();
                getInstance().bleInventoryFlag = false;
            }
            free = getInstance().mBleReader.free();
            getInstance().mBleReader = null;
        }
        return free;
    }

    public Printer getPrinter() {
        if (getInstance().mPrinter == null) {
            synchronized (App.class) {
                if (getInstance().mPrinter == null) {
                    try {
                        getInstance().mPrinter = Printer.getInstance();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return getInstance().mPrinter;
    }

    /**
     * Returns true only if both the GPIO release and free succeed, e.g. GPIO true and free false
     * gives false. With no printer it returns true.
     */
    public synchronized boolean freePrinter() {
        boolean free = true;
        boolean releasePrinterGpio = true;
        if (getInstance().mPrinter != null) {
            //释放打印机电源
            releasePrinterGpio = getInstance().getPrinter().releasePrinterGpio();

            free = getInstance().mPrinter.free();
            getInstance().mPrinter = null;
        }
        return free && releasePrinterGpio;
    }

    public RFIDWithUHFUSB getUsbReader() {
        if (getInstance().mUsbReader == null) {
            synchronized (App.class) {
                if (getInstance().mUsbReader == null) {
                    getInstance().mUsbReader = RFIDWithUHFUSB.getInstance();
                }
            }
        }
        return getInstance().mUsbReader;
    }

    /**
     * Follows the same pattern as freeReader, keyed on usbInventoryFlag.
     */
    public synchronized boolean freeUsbReader() {
        boolean free = true;
        if (getInstance().mUsbReader != null) {
            if (getInstance().usbInventoryFlag) {
                getInstance().mUsbReader.stopInventory();
                getInstance().usbInventoryFlag = false;
            }
            free = getInstance().mUsbReader.free();
            getInstance().mUsbReader = null;
        }
        return free;
    }
}
