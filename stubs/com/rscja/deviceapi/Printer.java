package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the terminal SDK's thermal printer: text and bitmaps are printed in order on the
 * printer's own thread, each printed line to android.util.Log (tag "Printer") and, when the
 * property stub.printer.out names a file, appended to it (a bitmap as rows of '#' for dark dots).
 * The status callback hears UNLEISURED when printing starts and LEISURE when it is done.
 */
public class Printer {
    private static final String TAG = "Printer";
    private static Printer instance;

    private final ExecutorService head = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "printer");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger pending = new AtomicInteger();
    private final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile int cacheGeneration;
    private volatile boolean powered;
    private volatile boolean open;
    private volatile boolean statusCallBackEnable;
    private volatile PrinterStatusCallBack statusCallBack;

    public enum PrinterStatus {
        NORMAL, OVERPRESSURE, LACKOFPAPER, OVERHEATING, PRESSUREAXISOPEN, PAPERSTUCK, SLICINGERROR,
        LEISURE, PAPERFINISH, UNLEISURED, CANCELPAPER
    }

    public interface PrinterStatusCallBack {
        void message(PrinterStatus printerStatus);
    }

    public static synchronized Printer getInstance() throws ConfigurationException {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    public void setPrinterStatusCallBack(PrinterStatusCallBack statusCallBack) {
        this.statusCallBack = statusCallBack;
    }

    public void setPrinterStatusCallBackEnable(boolean enable) {
        statusCallBackEnable = enable;
    }

    /** Powers the printer; the flag is not used here. */
    public void initPrinterGpio(boolean flag) {
        powered = true;
    }

    public boolean releasePrinterGpio() {
        powered = false;
        open = false;
        return true;
    }

    /** Opens the printer's port; fails while the printer has no power. The flag is not used here. */
    public boolean openPrinterSerialPort(boolean flag) {
        open = powered;
        return open;
    }

    public boolean free() {
        open = false;
        return true;
    }

    /** The firmware version, the property stub.printer.version; null while the port is closed. */
    public String getVersion() {
        return open ? System.getProperty("stub.printer.version") : null;
    }

    public void print(String text) {
        queue(Collections.singletonList(text));
    }

    /** Prints the bitmap dot by dot; the second value is not used here. */
    public void print(Bitmap bitmap, int value) {
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                row.append(Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128 ? '#' : ' ');
            }
            rows.add(row.toString());
        }
        queue(rows);
    }

    public void setFeedRow(int row) {
        queue(Collections.nCopies(Math.max(row, 0), ""));
    }

    /** Drops what is queued and not yet printed. */
    public void clearCache() {
        cacheGeneration++;
    }

    public void setPrintSpeed(int speed) {
        set("speed", speed);
    }

    public void setPrintGrayLevel(int level) {
        set("gray", level);
    }

    public void setPrintLeftMargin(int margin) {
        set("leftMargin", margin);
    }

    public void setPrintRightMargin(int margin) {
        set("rightMargin", margin);
    }

    public void setPrintRowSpacing(int spacing) {
        set("rowSpacing", spacing);
    }

    public void setPrintCharacterStyle(boolean italic, boolean frame, boolean bold, boolean doubleWidth,
                                       boolean doubleHigh, boolean antiWhite, boolean underline) {
        set("style", "italic=" + italic + " frame=" + frame + " bold=" + bold + " doubleWidth=" + doubleWidth
                + " doubleHigh=" + doubleHigh + " antiWhite=" + antiWhite + " underline=" + underline);
    }

    /** Forgets every setting given, back to the printer's own. */
    public void restoreDefault() {
        settings.clear();
        Log.i(TAG, "settings " + settings);
    }

    private void set(String name, Object value) {
        settings.put(name, value);
        Log.i(TAG, "settings " + settings);
    }

    private void queue(List<String> lines) {
        if (!open) {
            Log.w(TAG, "port closed, nothing printed");
            return;
        }
        if (pending.getAndIncrement() == 0) {
            status(PrinterStatus.UNLEISURED);
        }
        int generation = cacheGeneration;
        head.execute(() -> {
            if (generation == cacheGeneration) {
                output(lines);
            }
            if (pending.decrementAndGet() == 0) {
                status(PrinterStatus.LEISURE);
            }
        });
    }

    private void status(PrinterStatus printerStatus) {
        PrinterStatusCallBack callBack = statusCallBack;
        if (statusCallBackEnable && callBack != null) {
            callBack.message(printerStatus);
        }
    }

    private static void output(List<String> lines) {
        for (String line : lines) {
            Log.i(TAG, line);
        }
        String out = System.getProperty("stub.printer.out");
        if (out != null && !out.isEmpty()) {
            try {
                Files.write(Paths.get(out), lines, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + out + ": " + e);
            }
        }
    }
}
