/*
 * Reads gridded data from an OPeNDAP server through its ASCII response form. getWaypointIndexes
 * fetches the lat and lon axes once and maps each waypoint to its nearest grid indexes.
 * getDataForWaypoint then asks for a 3 by 3 block of cells around those indexes for one variable
 * at time step 0, and turns the reply into one row map per cell. Both parse the text that follows
 * the line of dashes in the reply.
 */
package aims.textbased;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpendapRequest {

    private static Logger log = LoggerFactory.getLogger(OpendapRequest.class);

    public static void main(String[] args) throws IOException {
        log.info("starting");
        OpendapRequest opendapRequest = new OpendapRequest();

        String uri = "http://opendap.bom.gov.au:8080/thredds/dodsC/ereef/mwq/P1D/2002/A20020704.0.P1D.ANN_MIM_RMP.nc.ascii";


   }


    public List<WaypointIndex> getWaypointIndexes(List<Waypoint> waypoints, String url) throws IOException {
        List<WaypointIndex> waypointIndexes = new ArrayList<WaypointIndex>();
        Result1D lats = read1D(url + "?lat");
        Result1D lons = read1D(url + "?lon");
        for (Waypoint waypoint : waypoints) {
            // indexOf picks the nearest axis value rather than an exact match, so a point outside
            // the grid maps to the first or last index.
            Integer latIndex = lats.indexOf(waypoint.getLat());
            Integer lonIndex = lons.indexOf(waypoint.getLon());
            waypointIndexes.add(new WaypointIndex(waypoint, latIndex, lonIndex));
        }
        return waypointIndexes;
    }

    public List<Map<String, String>> getDataForWaypoint(String variable, WaypointIndex waypointIndex, String url) throws IOException {
        // Example: lat index 100 and lon index 50 give [0:1:0][99:1:101][49:1:51], meaning time 0,
        // rows 99 to 101 and columns 49 to 51, nine cells in all.
        int startLat = waypointIndex.getLatIndex()-1;
        int endLat = waypointIndex.getLatIndex()+1;
        int startLon = waypointIndex.getLonIndex()-1;
        int endLon = waypointIndex.getLonIndex()+1;

        String queryString = URLEncoder.encode(variable + "[0:1:0]["+startLat+":1:"+endLat+"]["+startLon+":1:"+endLon+"]");
        return read2D(url + "?" + queryString, waypointIndex.getWaypoint().getName());
    }






    private static Integer getNextBlankLine(String[] lines, Integer start) {
        for (int i = start; i < lines.length; i++) {
            String line = lines[i];
            if (line.equals(""))
                return i;
        }
        // With no blank line, lines.length is returned, so the block runs to the end of the reply.
        return lines.length;
    }



    private static Integer getLineOfDashes(String[] lines) {
        int i = 0;
        for (String line : lines) {
            if (line.startsWith("-----"))
                return i;
            i++;
        }
        // A reply with no line starting with five dashes aborts the request with an unchecked
        // exception.
        throw new RuntimeException("No Data Found.");

    }


    private Result1D read1D(String uri) throws IOException {

        String[] lines = readUrl(uri);
        Integer lineOfDashes = getLineOfDashes(lines);
        if (lines.length < lineOfDashes + 3)
            throw new RuntimeException("Expecting 6 response lines for "+uri);

        // The line after the dashes names the array, and the line after that holds its
        // comma-separated values.
        String heading = lines[lineOfDashes + 1];
        List<Double> doubles = getDoubles(lines[lineOfDashes + 2]);

        return new Result1D(heading, doubles);

    }

    private static List<Double> getDoubles(String line) {
        String[] strings = line.split(",");
        List<Double> doubles = new ArrayList<Double>(strings.length);
        for (String value : strings) {
            doubles.add(Double.parseDouble(value));
        }
        return doubles;
    }

    private List<Map<String, String>> read2D(String uri,String waypointName) throws IOException {
        String[] lines = readUrl(uri);

        Integer lineOfDashes = getLineOfDashes(lines);
        if (lines.length < lineOfDashes + 3)
            throw new RuntimeException("No Data Found for "+uri);

        String dataHeading = lines[lineOfDashes + 1];
        Integer blankLine = getNextBlankLine(lines, lineOfDashes + 2);
        // The data block runs from the line after its heading to the line before the blank line.
        List<List<Double>> dataValues = getDataValues2D(lines, lineOfDashes + 2, blankLine - 1);

        // After the data block come sections made of a heading, its values and a blank line: time
        // at blank+1 and +2, lat at +4 and +5, lon at +7 and +8. The time value is read as seconds
        // since the epoch.
        String timeHeading = lines[blankLine + 1];
        Long seconds = Long.parseLong(lines[blankLine + 2]);
        Date date = new Date(seconds*1000);



        String latHeading = lines[blankLine + 4];
        List<Double> lats = getDoubles(lines[blankLine + 5]);

        String longHeading = lines[blankLine + 7];
        List<Double> longs = getDoubles(lines[blankLine + 8]);

        List<Map<String, String>> tableData = new ArrayList<Map<String, String>>();
        Integer lat = 0;
        // lat and lon count the row and column positions, so each cell is paired with its row's
        // latitude and its column's longitude; keys are the reply's headings plus "waypointName".
        for (List<Double> dataLine : dataValues) {
            Integer lon = 0;
            for (Double dataVal : dataLine) {
                Map<String, String> tableDataLine = new HashMap<String, String>();
                tableDataLine.put("waypointName", waypointName);
                // SimpleDateFormat uses the JVM default time zone, so the day written depends on
                // where the program runs.
                tableDataLine.put(timeHeading, new SimpleDateFormat("yyyy-MM-dd").format(date));
                tableDataLine.put(latHeading, lats.get(lat).toString());
                tableDataLine.put(longHeading, longs.get(lon).toString());
                tableDataLine.put(dataHeading, dataVal.toString());
                tableData.add(tableDataLine);
                lon++;
            }
            lat++;
        }

        return tableData;
    }

    private static List<List<Double>> getDataValues2D(String[] lines, int start, int finish) {
        List<List<Double>> values = new ArrayList<List<Double>>();
        for (int i = start; i <= finish; i++) {
            String line = lines[i];
            String[] split = line.split(",");
            boolean first = true;
            List<Double> valueLine = new ArrayList<Double>();
            for (String s : split) {
                // The first field of each data line is skipped, and only the fields after it are
                // parsed as values.
                if (!first)
                    valueLine.add(Double.parseDouble(s));
                first = false;
            }
            values.add(valueLine);
        }

        return values;
    }

    private String[] readUrl(String uri) throws IOException {
        String responseBody = HttpUtils.httpRequest(uri);
        return responseBody.split("\n");
    }

}
