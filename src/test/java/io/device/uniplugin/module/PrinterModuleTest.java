/*
 * Drives PrinterModule through the example Host with a stub printer that writes each printed row
 * as a line of the temp file named by stub.printer.out. Before each test the printer is
 * initialised and the status callback registered, and after each test it is freed and the
 * properties cleared. printed() clears the host output, makes the call, waits for the statuses to
 * balance, and then reads and empties the file, so each call sees only its own rows. The tests
 * check text wrapping, a QR code decoded back from the rows, feed rows and range checks on
 * settings.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
    private static final String MODULE = "io.device.uniplugin.module.PrinterModule";
    private final Host host = new Host();
    private File out;

    @Before
    public void init() throws Exception {
        out = File.createTempFile("printed", ".txt");
        System.setProperty("stub.printer.out", out.getPath());
        assertEquals("0", call("init", "[]"));
        // This registers the callback whose getPrinterStatus lines statuses() reads. Its own
        // answer is not checked.
        host.call(MODULE, "getPrinterStatus", "[]");
    }

    @After
    public void free() throws Exception {
        assertEquals("0", call("free", "[]"));
        System.clearProperty("stub.printer.out");
        System.clearProperty("stub.printer.version");
        out.delete();
    }

    private String call(String method, String args) throws Exception {
        return ((JSONObject) host.call(MODULE, method, args)).getString("code");
    }

    /**
     * Calls the method and answers the lines printed once each UNLEISURED has its LEISURE (the
     * call sends every UNLEISURED before it returns; the printer thread sends the LEISUREs).
     */
    private List<String> printed(String method, String args) throws Exception {
        // Clearing first limits both status counts to this call.
        host.printed.clear();
        assertEquals("0", call(method, args));
        Barcode2DModuleTest.waitFor(host, () -> Collections.frequency(statuses(), "LEISURE") == Collections.frequency(statuses(), "UNLEISURED"));
        List<String> lines = Files.readAllLines(out.toPath());
        // Emptying the file keeps these rows out of the next call's result.
        Files.write(out.toPath(), Collections.emptyList());
        return lines;
    }

    private List<String> statuses() {
        // The JSON in each status line starts at its first brace, and its data field holds the
        // status name.
        return List.copyOf(host.printed).stream().filter(l -> l.startsWith("getPrinterStatus"))
                .map(l -> JSONObject.parseObject(l.substring(l.indexOf('{'))).getString("data")).toList();
    }

    private List<String> text(String content) throws Exception {
        // fastjson serialises the object, so the content is escaped inside the argument.
        return printed("print", "[" + new JSONObject().fluentPut("content", content) + "]");
    }

    @Test
    public void printsTextQrCodeAndSettings() throws Exception {
        String text = "0123456789".repeat(12);
        // 120 characters print as rows of at most 50: characters 0–50, 50–100 and the last 20.
        assertEquals(Arrays.asList(text.substring(0, 50), text.substring(50, 100), text.substring(100)), text(text));
        // The three rows gave three UNLEISURED statuses, and the last status is LEISURE.
        assertEquals(3, Collections.frequency(statuses(), "UNLEISURED"));
        assertEquals("LEISURE", statuses().get(statuses().size() - 1));

        // With type 1 the content prints as a QR code of 200 rows of 200 characters, where '#' is
        // a dark dot. The rows are turned into black and white ARGB pixels and decoded with ZXing.
        List<String> rows = printed("print", "[{\"content\":\"issue 3 QR\",\"type\":1}]");
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = rows.get(y).charAt(x) == '#' ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals("issue 3 QR", new QRCodeReader().decode(bitmap).getText());

        // Feeding 3 rows prints three empty lines.
        assertEquals(Arrays.asList("", "", ""), printed("setFeedRow", "[{\"row\":3}]"));
        assertEquals("0", call("restoreDefault", "[]"));
        // Empty content is refused, and so are 3000 characters as a QR code.
        assertEquals("-1", call("print", "[{\"content\":\"\"}]"));
        assertEquals("-1", call("print", "[{\"content\":\"" + "a".repeat(3000) + "\",\"type\":1}]"));
        // getVersion answers -1 until the stub version property is set.
        assertEquals("-1", call("getVersion", "[]"));
        System.setProperty("stub.printer.version", "V2");
        assertEquals("0", call("getVersion", "[]"));
    }

    @Test
    public void refusesSettingsOutOfRange() throws Exception {
        // Each entry holds the method, the parameter key, and the lowest and highest allowed
        // values.
        String[][] ranges = {{"setPrintSpeed", "speed", "0", "2"}, {"setPrintGrayLevel", "gray", "0", "8"},
                {"setPrintLeftMargin", "margin", "0", "47"}, {"setPrintRightMargin", "margin", "0", "47"},
                {"setPrintRowSpacing", "spacing", "0", "255"}};
        for (String[] range : ranges) {
            int low = Integer.parseInt(range[2]);
            int high = Integer.parseInt(range[3]);
            // Only the two bounds may answer 0. For setPrintGrayLevel, -1 and 9 are refused while
            // 0 and 8 pass.
            int[] values = {low - 1, low, high, high + 1};
            String[] codes = {"-1", "0", "0", "-1"};
            for (int i = 0; i < values.length; i++) {
                assertEquals(range[0] + " " + values[i], codes[i], call(range[0], "[{\"" + range[1] + "\":" + values[i] + "}]"));
            }
        }
        String style = "\"italic\":true,\"frame\":false,\"bold\":true,\"doubleWidth\":false,\"doubleHigh\":false,\"antiWhite\":false";
        // Leaving out underline makes the call answer -1. Adding it gives all seven flags, and the
        // call answers 0.
        assertEquals("-1", call("setPrintCharacterStyle", "[{" + style + "}]"));
        assertEquals("0", call("setPrintCharacterStyle", "[{" + style + ",\"underline\":true}]"));
    }
}
