/*
 * Turns a list of row maps into a rectangular table. The union of all row keys becomes the column
 * list, each map becomes a list of values in that column order, and a parallel list holds the
 * shortened column names that are used for output.
 */
package aims.textbased;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataTable {

    private List<String> headings;
    private List<String> simpleHeadings;
    private List<List<String>> values;

    public DataTable(List<Map<String, String>> list) {
        Set<String> headingSet = new HashSet<String>();
        for (Map<String,String> row:list)
        {
            headingSet.addAll(row.keySet());
        }
        // Column order comes from HashSet iteration, so it is unspecified, but headings,
        // simpleHeadings and every row in values all share that one order.
        headings = new ArrayList<String>(headingSet);

        values = new ArrayList<List<String>>();
        for (Map<String, String> mapRow : list) {
            List<String> dataRow = new ArrayList<String>();
            for (String heading : headings) {
                // A row that lacks a heading gets null in that cell.
                dataRow.add(mapRow.get(heading));
            }
            values.add(dataRow);
        }

        simpleHeadings = new ArrayList<String>();
        for (String heading : headings) {
            simpleHeadings.add(simplify(heading));
        }
    }

    private String simplify(String heading) {

        //A20020701.0.P1D.ANN_MIM_RMP.nc.MIM_anndmax[0][1][1]
        int dot = heading.indexOf('.');
        int bracket = heading.indexOf('[');
        if (dot != -1 && bracket != -1)
            return heading.substring(dot + 1, bracket);
        return heading;

    }

    public List<String> getHeadings() {
        return headings;
    }

    public List<String> getSimpleHeadings() {
        return simpleHeadings;
    }

    public List<List<String>> getValues() {
        return values;
    }

}
