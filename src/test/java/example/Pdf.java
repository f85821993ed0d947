/*
 * Builds a minimal PDF as ASCII text: object 1 is the catalog, object 2 the page tree, and objects
 * 3 and up are one blank A4 page each. Each object's byte offset is taken before the object is
 * appended, then the cross-reference table and a trailer pointing at that table's offset close the
 * file.
 */
package example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small real PDF files (blank A4 pages) for the examples and tests:
 * {@code example.Pdf write ["target/pdf/report.pdf",5]}.
 */
public class Pdf {
    public static void write(String path, int pages) throws IOException {
        String[] objects = new String[2 + pages];
        StringBuilder kids = new StringBuilder();
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        for (int i = 0; i < pages; i++) {
            // Page i is object i + 3, because 1 and 2 are taken; 2 pages give Kids [3 0 R 4 0 R ].
            kids.append(i + 3).append(" 0 R ");
            objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>";
        }
        // Filled after the loop because it needs the collected kids; 0 pages give an empty Kids
        // array with Count 0.
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Entry 0 is the free head with generation 65535. For 2 pages the table covers 0 to 4, and
        // Size is 5.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Ten zero-padded digits plus the fixed tail make each entry 20 bytes. The offset is a
            // char count, equal to the byte count because only ASCII is written.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        File file = new File(path).getAbsoluteFile();
        // getAbsoluteFile gives a bare file name a parent directory to create.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
