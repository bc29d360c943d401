package aims.netcdf;

import aims.textbased.ThreddsCatalog;
import aims.textbased.Waypoint;
import aims.textbased.WaypointIndex;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.lingala.zip4j.exception.ZipException;

import opendap.dap.DAP2Exception;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;

/**
 * Extracts variable values along a straight transect between two points and writes them to a CSV file.
 */
public class TransectExtractor {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Only the first two entries are used. One point is produced per lon column, so steep lines
     * skip lat rows. For example, (lat, lon) (10, 0) to (14, 8) gives slope 0.5 and offset 10, and
     * x = 0..8 maps to y = round(0.5x + 10). A north-south line, with equal lon indexes, gets one
     * point per lat row instead. The returned points carry no Waypoint.
     */
    public List<WaypointIndex> fitLine(List<WaypointIndex> endPoints) {
        int y1 = endPoints.get(0).getLatIndex();
        int x1 = endPoints.get(0).getLonIndex();
        int y2 = endPoints.get(1).getLatIndex();
        int x2 = endPoints.get(1).getLonIndex();
        float slope = ((float) y2 - y1) / (x2 - x1);

        //todo we can use point slope form here to reduce the division.
        // The offset is not rounded, so the line passes through both end points.
        float offset = y2 - slope * x2;

        List<WaypointIndex> indexes = new ArrayList<>();
        if (x1 == x2) {
            int latStep = y2 < y1 ? -1 : 1;
            for (int y = y1; latStep > 0 ? y <= y2 : y >= y2; y += latStep) {
                indexes.add(new WaypointIndex(null, y, x1));
            }
            return indexes;
        }

        int step = 1;
        if (x2 < x1) {
            step = -1;
        }
        // The step direction lets the end point lie at a lower lon index than the start; both ends
        // are included.
        for (int x = x1; step > 0 ? x <= x2 : x >= x2; x += step) {
            int y = Math.round(slope * x + offset);
            indexes.add(new WaypointIndex(null, y, x));
        }
        return indexes;
    }

    /**
     *
     * @param catalogUrl
     * @param fileNamePattern
     * @param variableNames todo this should be a list to make testing easier
     * @param startLat
     * @param startLon
     * @param endLat
     * @param endLon
     * @throws java.io.IOException
     */
    public void getData(String catalogUrl, String fileNamePattern, String name, String variableNames[], String startLat, String startLon, String endLat , String endLon) throws IOException, JDOMException, InvalidRangeException, DAP2Exception, ZipException {
        ThreddsCatalog threddsCatalog = new ThreddsCatalog();
        threddsCatalog.init(catalogUrl, fileNamePattern, true);

        Waypoint startWaypoint = new Waypoint();
        startWaypoint.setLat(Float.parseFloat(startLat));
        startWaypoint.setLon(Float.parseFloat(startLon));
        Waypoint endWaypoint = new Waypoint();
        endWaypoint.setLat(Float.parseFloat(endLat));
        endWaypoint.setLon(Float.parseFloat(endLon));

        List<Waypoint> waypoints = new ArrayList<>();
        waypoints.add(startWaypoint);
        waypoints.add(endWaypoint);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String fileName = name + ".csv";
        FileWriter writer = new FileWriter(fileName);
        try {
            writer.write("time,latitude,longitude");
            for (String variableName : variableNames) {
                writer.write(",");
                writer.write(variableName);
            }
            writer.write("\n");

            List<String> fullUrls = threddsCatalog.getFullUrls();
            int totalFiles = fullUrls.size();
            int files = 0;
            // The line is fitted on the first file's grid and reused for every file, so all files must
            // share that grid.
            SimpleOpenDap simpleOpenDap = new SimpleOpenDap(fullUrls.get(0));
            List<WaypointIndex> endPoints = simpleOpenDap.getWaypointIndexes(waypoints);
            List<WaypointIndex> indexes = fitLine(endPoints);

            for (String url : fullUrls) {
                simpleOpenDap.close();
                simpleOpenDap = new SimpleOpenDap(url);
                Date time = simpleOpenDap.getTime();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(time);

                int waypointsCount = 0;
                // Only the date part is written; the pattern uses the JVM default time zone.
                String timeString = simpleDateFormat.format(time);
                for (WaypointIndex waypointIndex : indexes) {

                    Array latArray = simpleOpenDap.read1DFloatDataFor1Point("lat", waypointIndex.getLatIndex());//todo this seems too temperamental
                    Array lonArray = simpleOpenDap.read1DFloatDataFor1Point("lon", waypointIndex.getLonIndex());
                    Number dataLat = simpleOpenDap.getValue1D(latArray, 0);
                    Number dataLon = simpleOpenDap.getValue1D(lonArray, 0);
                    writer.write(timeString + ", " + dataLat + "," + dataLon);
                    for (String variableName : variableNames) {
                        // A 1x1 slice, so its only cell is (0, 0).
                        Array array = simpleOpenDap.read3DFloatDataForOnePoint(variableName, waypointIndex.getLatIndex(), waypointIndex.getLonIndex());
                        float data = simpleOpenDap.getValue(array, 0, 0).floatValue();
                        writer.write("," + data);
                    }
                    writer.write("\n");
                    waypointsCount++;
                    if (waypointsCount % 100 == 0) {
                        log.debug("file: " + files + " waypoint: " + waypointsCount);
                    }
                }

                log.info(" file: " + files + " of " + totalFiles);
                files++;
            }
            simpleOpenDap.close();
            writer.flush();
        } finally {
            writer.close();
        }
    }
}
