/*
 * Switches the reader module's power on or off by writing "1" or "0" into four sysfs control files
 * under /sys/devices/platform/module_power. oPowerUp and oPowerDown call the panling_ methods.
 * Those methods step through the files in a fixed order, with short sleeps between writes. Every
 * write goes through writeUhfFile, which refuses any path that does not resolve inside that
 * directory.
 */
package com.example.uhflibary;

import static android.content.ContentValues.TAG;

import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PLoPower {
    /**
     * The four control files: power-up writes them in this order, and power-down writes them in
     * reverse.
     */
    private static final String rst = "/sys/devices/platform/module_power/rfid_rst_3v3";
    private static final String power = "/sys/devices/platform/module_power/vdd_io_host_en";
    private static final String vol33 = "/sys/devices/platform/module_power/rfid_en_3v3";
    private static final String vol5 = "/sys/devices/platform/module_power/rfid_print_5v";
    /**
     * Root directory that writeUhfFile confines every write to.
     */
    private static final String modulePowerDir = "/sys/devices/platform/module_power";


    /**
     * Always returns true, because write errors are only logged inside writeUhfFile; the result
     * says nothing about whether the writes took effect.
     */
    public static boolean oPowerUp() {
        PLoPower.panling_power_up();
        return true;
    }

    public static boolean oPowerDown() {
        PLoPower.panling_power_down();
        return true;
    }


    /**
     * Writes "1" to rst, power, vol33 and vol5, pausing 100, 20, 20 and 10 ms after each. An
     * InterruptedException from Thread.sleep, or any runtime exception, lands in the empty catch,
     * and the remaining writes are skipped.
     */
    public static void panling_power_up() {
        Log.d(TAG, "panling_power_up:");
        try {
            PLoPower.writeUhfFile(rst, "1".getBytes());
            Thread.sleep(100);
            PLoPower.writeUhfFile(power, "1".getBytes());
            Thread.sleep(20);
            PLoPower.writeUhfFile(vol33, "1".getBytes());
            Thread.sleep(20);
            PLoPower.writeUhfFile(vol5, "1".getBytes());
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    /**
     * Reverse of power-up, with a 10 ms pause after each write and the same early exit on an
     * exception.
     */
    public static void panling_power_down() {
        Log.d(TAG, "panling_power_down:");
        try {
            PLoPower.writeUhfFile(vol5, "0".getBytes());
            Thread.sleep(10);
            PLoPower.writeUhfFile(vol33, "0".getBytes());
            Thread.sleep(10);
            PLoPower.writeUhfFile(power, "0".getBytes());
            Thread.sleep(10);
            PLoPower.writeUhfFile(rst, "0".getBytes());
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    @UniJSMethod
    public static void writeUhfFile(String filePath, byte[] bytes) {
        try {
            // Both paths are canonicalised, so ".." segments and symlinks are resolved before the
            // prefix check.
            File target = new File(filePath).getCanonicalFile();
            File baseDir = new File(modulePowerDir).getCanonicalFile();
            // Appending the separator means only a child of the directory passes:
            // ".../module_power/rfid_en_3v3" is accepted, while ".../module_power2/x" or the
            // directory itself are refused.
            if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                Log.d(TAG, "-----writeUhfFile-----path outside module_power: " + filePath);
                return;
            }
            // try-with-resources closes the stream even if write throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(target)) {
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "-----writeUhfFile-----e1=" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "-----writeUhfFile-----e2=" + e.getMessage());
            e.printStackTrace();
        }
    }

}
