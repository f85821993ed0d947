/*
 * Checks ExportModule.toXLSX, which writes a table into an .xlsx file under /sdcard from header
 * columns (th) and rows (td). One test reads the written workbook back with Apache POI. The other
 * sends bad data, paths and names, checks that each is refused, and checks that nothing was
 * written. Each test uses its own folder, and the whole folder tree is deleted afterwards.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportModuleTest {
    private static final String MODULE = ExportModule.class.getName();
    /**
     * Each th entry maps a column title to the prop key looked up in each td row. The second row
     * has no n, so its Count cell is expected to be missing.
     */
    private static final String DATA = "{\"th\":[{\"name\":\"EPC\",\"prop\":\"epc\"},{\"name\":\"Count\",\"prop\":\"n\"}],"
            + "\"td\":[{\"epc\":\"E200\",\"n\":\"3\"},{\"epc\":\"E201\"}]}";
    /**
     * JUnit builds a new instance for each test method, so nanoTime gives each test a separate
     * folder.
     */
    private final String folder = "export-test-" + System.nanoTime();
    private final Host host = new Host();

    private JSONObject export(String path, String name, String data) throws Exception {
        // A null data leaves the data key out of the options altogether, which is how the
        // missing-data case is built.
        String options = "{\"path\":\"" + path + "\",\"name\":\"" + name + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
        return (JSONObject) host.call(MODULE, "toXLSX", "[" + options + "]");
    }

    @After
    public void removeFolder() throws Exception {
        File dir = new File("/sdcard/" + folder);
        if (dir.exists()) {
            // Files.walk lists a directory before its contents, so reverse order deletes children
            // first; File.delete fails on a directory that is not empty.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void writesHeaderThenRows() throws Exception {
        // The trailing slash on the path and the sub/ in the name both become directories, and
        // .xlsx is appended to the name.
        assertEquals("0", export(folder + "/", "sub/tags", DATA).getString("code"));

        try (XSSFWorkbook book = new XSSFWorkbook(new File("/sdcard/" + folder + "/sub/tags.xlsx"))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("EPC", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Count", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("E200", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("3", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("E201", sheet.getRow(2).getCell(0).getStringCellValue());
            // The absent n leaves no cell at all. getLastRowNum is zero-based, so 2 means the
            // header plus two rows.
            assertNull(sheet.getRow(2).getCell(1));
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    public void badDataOrPathAnswersFailAndWritesNothing() throws Exception {
        assertEquals("missing data parameter", export(folder, "a", null).getString("message"));
        // Data without td is refused.
        assertTrue(export(folder, "b", "{\"th\":[{\"name\":\"EPC\",\"prop\":\"epc\"}]}")
                .getString("message").startsWith("data parameter error"));
        // Header entries that are plain strings instead of objects are refused.
        assertTrue(export(folder, "c", "{\"th\":[\"EPC\"],\"td\":[]}").getString("message").startsWith("data parameter error"));
        // A path or a name that climbs out with .. is refused.
        assertTrue(export("../" + folder, "d", DATA).getString("message").startsWith("path parameter error"));
        assertTrue(export(folder, "../../e", DATA).getString("message").startsWith("name parameter error"));
        // A null options object answers -1.
        assertEquals("-1", ((JSONObject) host.call(MODULE, "toXLSX", "[null]")).getString("code"));

        // list() gives null when the folder was never created, which also counts as nothing
        // written.
        String[] written = new File("/sdcard/" + folder).list();
        assertTrue(written == null || written.length == 0);
    }
}
