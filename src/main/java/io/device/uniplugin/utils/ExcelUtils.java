/*
 * Writes a header row and data rows into a one-sheet .xlsx file; any exception is logged and
 * answered as false.
 */
package io.device.uniplugin.utils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes tables as .xlsx workbooks.
 */
public class ExcelUtils {
    private static final String TAG = "ExcelUtils";

    /**
     * Writes one sheet: the header row th, then one row per entry of td. A null cell stays empty.
     */
    public static boolean createXlsx(File file, String[] th, List<String[]> td) {
        // Creates missing parent folders first. Its result is ignored, so a failure shows up later
        // as the caught exception.
        file.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            writeRow(sheet.createRow(0), th);
            for (int i = 0; i < td.size(); i++) {
                // Entry i of td goes to row i + 1 because row 0 holds the header.
                writeRow(sheet.createRow(i + 1), td.get(i));
            }
            workbook.write(out);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "createXlsx " + file + ": " + e);
            return false;
        }
    }

    private static void writeRow(Row row, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Cells keep their array index as their column, so {"a", null, "c"} fills columns 0
            // and 2 and leaves column 1 blank.
            if (cells[i] != null) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }
}
