/*
 * Samples gridded variables around a list of waypoints in each OPeNDAP file of a THREDDS catalog
 * and appends the results to a CSV file. Waypoints are mapped to their nearest lat/lon grid
 * indexes once, from the first file, and those indexes are reused for every file, so every file
 * must share that grid. For each file, waypoint and variable it reads the 3x3 block around the
 * index in the first time step. Verbose mode writes one row per cell; otherwise it writes one
 * summary row per waypoint and variable, built from the cells that pass a NaN and quality filter.
 * A failure inside the file loop ends the run early and returns a WaypointRestarter holding the
 * files still to do, while a full run returns null.
 */
package aims.netcdf;

import aims.textbased.ThreddsCatalog;
import aims.textbased.Waypoint;
import aims.textbased.WaypointIndex;
import aims.textbased.WaypointReader;

import au.com.bytecode.opencsv.CSVWriter;

import java.beans.IntrospectionException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;

/**
 * Extracts variable values around waypoints from the files of a THREDDS catalog and writes them to CSV.
 */
public class WaypointExtractor {

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Inserted after the first dot of the output file name, so each restart writes to its own
     * file; a returned restarter carries this value plus one.
     */
    private final int sequence;

    public WaypointExtractor(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Example where everything is explicit
     */
    public WaypointRestarter getData(String catalogUrl, String waypointFile, String outputFile, String[] variables, String fileNamePattern, boolean verbose, int minQualityLevel) throws IOException, JDOMException, IntrospectionException {

        ThreddsCatalog threddsCatalog = new ThreddsCatalog();
        threddsCatalog.init(catalogUrl, fileNamePattern, true);
        List<String> fullUrls = threddsCatalog.getFullUrls();

        // Delegates with the catalog's URL list; a null result means every file was processed.
        return getData(waypointFile, outputFile, variables, fullUrls, verbose, minQualityLevel);
    }

    /**
     * Example where all the data has been parsed or restored
     */
    public WaypointRestarter getData(WaypointRestarter o) throws IOException, IntrospectionException {
        // Resumes from a saved restarter, but the output name still uses this extractor's own
        // sequence, not the restarter's.
        return getData(o.getWaypointFile(), o.getOutputFile(), o.getVariables(), o.getFullUrls(), o.isVerbose(), o.getMinQualityLevel());
    }

    private WaypointRestarter getData(String waypointFile, String outputFile, String[] variables, List<String> fullUrls, boolean verbose, int minQualityLevel) throws IOException, IntrospectionException {
        List<Waypoint> waypoints = new WaypointReader().read(waypointFile);
        // The first file is opened only to find grid indexes; the first loop pass closes it and
        // then opens it again.
        SimpleOpenDap simpleOpenDap = new SimpleOpenDap(fullUrls.get(0));
        List<WaypointIndex> waypointIndexes = simpleOpenDap.getWaypointIndexes(waypoints);

        // The sequence goes after the first dot, so out.csv with sequence 2 becomes out.2.csv; the
        // writer appends, so an existing file of that name is added to.
        FileWriter writer = new FileWriter(outputFile.replaceFirst("\\.", "." + sequence + "."), true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        CSVWriter csvWriter = new CSVWriter(writer);

        Bean2CsvGreg<DataOut> verboseBeanToCsv = null;
        Bean2CsvGreg<SimpleDataOut> simpleBeanToCsv = null;
        // Only the bean writer for the chosen mode is created, and its header is processed once,
        // before any data rows.
        if (verbose) {
            verboseBeanToCsv = new Bean2CsvGreg();
            MapperGreg<DataOut> beanStrategy = new MapperGreg<DataOut>();
            beanStrategy.setType(DataOut.class);
            verboseBeanToCsv.processHeader(beanStrategy, csvWriter);
        } else {
            simpleBeanToCsv = new Bean2CsvGreg();
            MapperGreg<SimpleDataOut> beanStrategy = new MapperGreg<SimpleDataOut>();
            beanStrategy.setType(SimpleDataOut.class);
            simpleBeanToCsv.processHeader(beanStrategy, csvWriter);
        }

        int totalFiles = fullUrls.size();
        int files = 0;
        // Exceptions thrown before this point, such as failing to open the first file or the
        // output file, propagate to the caller and produce no restarter.
        try {
            for (String url : fullUrls) {
                // Closes the previous file's dataset before opening the next one.
                simpleOpenDap.close();
                simpleOpenDap = new SimpleOpenDap(url);
                // The time variable must hold integers (seconds since the epoch), or the cast in
                // getTime fails and the run stops here with a restarter.
                Date time = simpleOpenDap.getTime();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(time);

                String timeString = simpleDateFormat.format(time);
                int waypointsCount = 0;
                for (WaypointIndex waypointIndex : waypointIndexes) {

                    // Each read returns the values at index-1 to index+1, or null when the index
                    // is the first or last of its axis.
                    Array latArray = simpleOpenDap.read1DFloatDataFor3Points("lat", waypointIndex.getLatIndex());
                    Array lonArray = simpleOpenDap.read1DFloatDataFor3Points("lon", waypointIndex.getLonIndex());
                    // A waypoint on the grid edge gets no row for this file and is not counted in
                    // waypointsCount.
                    if ((latArray != null) && (lonArray != null)) {
                        Array qualityArray = null;
                        boolean hasQuality;
                        // quality_level is tried first and ql_1day second; a missing variable
                        // throws, and here that only means there is no quality data.
                        try {
                            qualityArray = simpleOpenDap.read3DFloatDataForThreePoints("quality_level", waypointIndex.getLatIndex(), waypointIndex.getLonIndex());
                            hasQuality = qualityArray != null;
                        } catch (Exception e) {
                            hasQuality = false;
                        }
                        if (!hasQuality) {
                            try {
                                qualityArray = simpleOpenDap.read3DFloatDataForThreePoints("ql_1day", waypointIndex.getLatIndex(), waypointIndex.getLonIndex());
                                hasQuality = qualityArray != null;
                            } catch (Exception e) {
                                log.warn("No quality variable found (looked for quality_level and ql_1day) . Everything will be included.");
                                hasQuality = false;
                            }
                        }
                        // Each variable is read as the 3x3 block of the first time step, centred
                        // on the waypoint's indexes.
                        for (String variableName : variables) {
                            Array array = simpleOpenDap.read3DFloatDataForThreePoints(variableName, waypointIndex.getLatIndex(), waypointIndex.getLonIndex());
                            SummaryStatistics summaryStatistics = new SummaryStatistics();

                            // Row lati and column longi pair with latArray[lati] and
                            // lonArray[longi], so cell (1,1) is the nearest grid point.
                            for (int lati = 0; lati < 3; lati++) {
                                Number dataLat = simpleOpenDap.getValue1D(latArray, lati);
                                for (int longi = 0; longi < 3; longi++) {
                                    Number dataLon = simpleOpenDap.getValue1D(lonArray, longi);
                                    float data = simpleOpenDap.getValue(array, lati, longi).floatValue();
                                    int quality;
                                    Integer qualityToWrite;
                                    if (hasQuality) {
                                        quality = simpleOpenDap.getValue(qualityArray, lati, longi).intValue();
                                        qualityToWrite = quality;
                                    } else {
                                        // Without quality data every cell gets the highest
                                        // quality, so it passes any minQualityLevel, and the
                                        // quality column is left empty.
                                        quality = Integer.MAX_VALUE;
                                        qualityToWrite = null;
                                    }

                                    // Verbose rows are written for every cell, without the NaN or
                                    // quality filter.
                                    if (verbose) {
                                        //TODO move this up to a constraint. It may not be worth doing
                                        String checkUrl = url + ".ascii?" + variableName + "[0:1:0]" + simpleOpenDap.getConstraint(waypointIndex.getLatIndex())
                                                + simpleOpenDap.getConstraint(waypointIndex.getLonIndex());
                                        // checkUrl is an ASCII request for the same block; with
                                        // lat index 5 and lon index 8 it ends in
                                        // [0:1:0][4:1:6][7:1:9].
                                        writeVerboseCsv(csvWriter, verboseBeanToCsv, waypointIndex, variableName, lati, dataLat, longi, dataLon, data, checkUrl, timeString, qualityToWrite);
                                    } else { //We are building up a smaller amount of data
                                        // A cell counts only if it is not NaN and its quality is
                                        // at least minQualityLevel; with a minQualityLevel of 3, a
                                        // cell of quality 2 is dropped.
                                        if (!Float.isNaN(data) && (quality >= minQualityLevel)) {
                                            summaryStatistics.addValue(data);
                                        }
                                    }
                                }
                            }
                            if (!verbose) {
                                // One row per waypoint and variable after all nine cells; if no
                                // cell was accepted, the count is 0 and mean, min and max are NaN.
                                writeSimpleCsv(csvWriter, simpleBeanToCsv, waypointIndex.getWaypoint().getName(), variableName, timeString, summaryStatistics.getN(), summaryStatistics.getMean(),
                                                summaryStatistics.getStandardDeviation(), summaryStatistics.getMin(), summaryStatistics.getMax());
                            }
                        }
                        waypointsCount++;
                        if (waypointsCount % 100 == 0) {
                            log.debug("file: " + files + " waypoint: " + waypointsCount);
                        }
                    }
                }
                // files counts the completed files, so after a failure it is the index of the
                // failing file.
                log.info(url + " file: " + files + " of " + totalFiles);
                files++;
            }
            simpleOpenDap.close();
            writer.flush();
            writer.close();
            csvWriter.close();
            // A full pass returns null, which means no restart is needed.
            return null;
        } catch (Exception e) {
            //TODO how to own up that we have come back early. It is an important difference
            e.printStackTrace();

            int size = fullUrls.size();

            // Rows already written for the failing file stay in this output.
            writer.flush();
            writer.close();
            csvWriter.close();

            // subList(files, size) starts at the failing file, so that file is processed again
            // from its start; the copy into an ArrayList is separate from fullUrls, and sequence+1
            // gives the next run a new file name.
            return new WaypointRestarter(waypointFile, outputFile, variables, new ArrayList<>(fullUrls.subList(files, size)), verbose, minQualityLevel, sequence+1);
        }
    }

    /**
     * Not as many fields as the verbose mode
     */
    private void writeSimpleCsv(CSVWriter csvWriter, Bean2CsvGreg<SimpleDataOut> simpleBeanToCsv, String waypointName, String variableName, String timeString, long validPoints, double data,
                                double standardDev, double min, double max) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
        SimpleDataOut row = new SimpleDataOut();
        row.setVariableName(variableName);
        row.setTime(timeString);
        row.setWaypointName(waypointName);
        // The count and the double statistics are narrowed to int and float; the count is at most
        // nine.
        row.setValidPoints((int) validPoints);
        row.setData((float) data);
        row.setStandardDeviation((float) standardDev);
        row.setMin((float) min);
        row.setMax((float) max);

        // Reflection errors from the bean writer propagate and end the run with a restarter.
        simpleBeanToCsv.processObject(row, csvWriter);
    }

    private void writeVerboseCsv(CSVWriter csvWriter, Bean2CsvGreg<DataOut> beanToCsv, WaypointIndex waypointIndex, String variableName, int lati, Number dataLat, int longi, Number dataLon, float data, String checkUrl, String timeString, Integer quality) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        DataOut row = new DataOut();
        row.setVariableName(variableName);
        row.setTime(timeString);
        // Search coordinates are the waypoint's own, and data coordinates are those of this cell's
        // grid point.
        row.setSearchLatitude(waypointIndex.getWaypoint().getLat());
        row.setSearchLongitude(waypointIndex.getWaypoint().getLon());
        row.setWaypointName(waypointIndex.getWaypoint().getName());
        row.setDataLatitude(dataLat.floatValue());
        row.setDataLongitude(dataLon.floatValue());
        row.setData(data);
        // quality is null when no quality variable was found.
        row.qualityI(quality);
        // The cell's position in the 3x3 block as row,column, so 1,1 is the nearest grid point.
        row.setPixel(lati + "," + longi);
        row.setCheckUrl(checkUrl);
        beanToCsv.processObject(row, csvWriter);
    }
}
