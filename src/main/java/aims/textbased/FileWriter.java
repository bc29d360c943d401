/*
 * Writes a DataTable as comma-separated text: one line of simplified headings, then one line per
 * row, with values written as they are, without quoting or escaping.
 */
package aims.textbased;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class FileWriter {

    private BufferedWriter bw;

    public void write(DataTable dataTable, String fileName) throws IOException {
        File fout = new File(fileName);
        FileOutputStream fos = new FileOutputStream(fout);

        // The writer is kept in a field so writeLine can reach it, and OutputStreamWriter here
        // uses the platform default charset.
        bw = new BufferedWriter(new OutputStreamWriter(fos));

        writeLine(dataTable.getSimpleHeadings());

        for (List<String> line : dataTable.getValues())
            writeLine(line);

        bw.close();

    }

    private void writeLine(List<String> line) throws IOException {
        boolean first = true;
        for (String s : line) {
            // The comma goes before every cell except the first.
            if (!first)
                bw.write(",");
            first = false;
            // DataTable gives null for a key that a row lacks; that cell is left empty.
            bw.write(s == null ? "" : s);
        }
        bw.newLine();
    }

}
