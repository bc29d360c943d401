/*
 * Runs each command of aims.netcdf.Main as a separate process against the local THREDDS-like
 * server, and checks the files it writes against values read straight from the served netCDF
 * files. The server starts once for the class, over a copy of stubs/data, and stops after the last
 * test. Each test gets a fresh working folder, where the child writes its output, its log and any
 * restart file. run fixes the child's time zone at UTC, which the expected day strings such as
 * 2002-07-01 assume.
 */
package aims.netcdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aims.StandIn;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;

/**
 * Runs aims.netcdf.Main's commands in a child JVM, as a user does, against the stand-in.
 */
public class MainTest {

    private static final String ROOT = "ereef/mwq/P1D/";
    private static final String F2003 = ROOT + "A20030101.P1D.ANN_MIM_RMP.nc";
    private static final String F0701 = ROOT + "2002/A20020701.P1D.ANN_MIM_RMP.nc";
    private static final String F0702 = ROOT + "2002/A20020702.P1D.ANN_MIM_RMP.nc";
    /**
     * Absolute, because the child runs with the test's own folder as its working directory.
     */
    private static final String WAYPOINTS = new File("stubs/waypoints.csv").getAbsolutePath();
    /**
     * The grid cell nearest each waypoint of stubs/waypoints.csv; Edge Reef is on the edge.
     */
    private static final Map<String, int[]> CENTRES = Map.of("Lizard Island", new int[]{2, 3}, "Green Island", new int[]{10, 5});

    /**
     * Shared by every test of the class, like the served data copy. A test that changes a served
     * file must put it back, as the restart test does with the 2002-07-01 file.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StandIn standIn;
    private static String mwq;
    private File dir;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn(folder.getRoot());
        mwq = standIn.catalog("ereef/mwq/P1D");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void newWorkingDirectory() throws IOException {
        // A new folder per test, so output names such as out.0.csv, the zips and
        // opendap-restart.bin never carry over from one test to the next.
        dir = folder.newFolder();
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(StandIn.JAVA, "-Duser.timezone=UTC", "-cp", StandIn.CLASSPATH, Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output and errors both go to log.txt in the working folder. waitFor returns the child's
        // exit status, which each test asserts first.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log.txt")).start().waitFor();
    }

    private List<String> unzip(String catalogName) throws IOException {
        // Each catalog folder gives <name>.csv.zip, holding a single entry named <name>.csv.
        try (ZipFile zip = new ZipFile(new File(dir, catalogName + ".csv.zip"));
             InputStream in = zip.getInputStream(zip.getEntry(catalogName + ".csv"))) {
            // String.split drops the empty string after a final newline, so size() - 1 is the
            // number of data rows.
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
    }

    /**
     * The rows of a CSV that CSVWriter wrote, each by its header's column names.
     */
    private List<Map<String, String>> readCsv(String name) throws IOException {
        // The first line is the header. Each later line is keyed by the header names in column
        // order.
        List<String[]> lines = new CSVReader(new FileReader(new File(dir, name))).readAll();
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] line : lines.subList(1, lines.size())) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < line.length; i++) {
                row.put(lines.get(0)[i], line[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Reads cell (lat, lon) at time index 0 of a [time][lat][lon] array.
     */
    private static float at(Array array, int lat, int lon) {
        return array.getFloat(array.getIndex().set(0, lat, lon));
    }

    /**
     * Counts cells where Chl_MIM or Nap_MIM is not NaN. This is the row count the all command is
     * expected to write for one file with those two variables.
     */
    private int rowsWithData(String file) throws IOException {
        Array chl = standIn.read(file, "Chl_MIM");
        Array nap = standIn.read(file, "Nap_MIM");
        int rows = 0;
        for (int i = 0; i < chl.getSize(); i++) {
            if (!Float.isNaN(chl.getFloat(i)) || !Float.isNaN(nap.getFloat(i))) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void allZipsACsvPerCatalogWithTheRowsThatHaveData() throws Exception {
        // The regex .* matches every file, both at the catalog root and in the 2002 subfolder.
        assertEquals(0, run("all", mwq, ".*", "Chl_MIM", "Nap_MIM"));

        // Only the zipped CSVs remain; no bare .csv is left in the working folder.
        assertFalse(new File(dir, "P1D.csv").exists());
        assertFalse(new File(dir, "2002.csv").exists());
        assertEquals("time,latitude,longitude,Chl_MIM,Nap_MIM", unzip("P1D").get(0));
        // The root catalog's zip counts the rows of all three files, including those in the
        // subfolder. The 2002 zip counts only the two files inside it.
        assertEquals(rowsWithData(F2003) + rowsWithData(F0701) + rowsWithData(F0702), unzip("P1D").size() - 1);
        assertEquals(rowsWithData(F0701) + rowsWithData(F0702), unzip("2002").size() - 1);
    }

    @Test
    public void boundingBoxHoldsExactlyTheCellsOfTheBoxWithBothCorners() throws Exception {
        // Both lats and both lons are given in descending order and off the cell centres. The
        // expected box runs from the cell holding -14.6 (row 1, -14.5) to the one holding -17.0749
        // (row 11, -17.0), and from 145.075 (column 1, 145.0) to 146.5 (column 7).
        assertEquals(0, run("boundingbox", mwq, ".*", "-14.6", "-17.0749", "146.5", "145.075", "Chl_MIM", "quality_level"));

        // lat rows 1 to 11 (-14.5 to -17.0) and lon columns 1 to 7 (145.0 to 146.5) of each file
        List<String> lines = unzip("2002");
        // Two files × 11 lat rows × 7 lon columns, plus the header: 155 lines.
        assertEquals(2 * 11 * 7 + 1, lines.size());
        Array chl = standIn.read(F0701, "Chl_MIM");
        Array quality = standIn.read(F0701, "quality_level");
        // The first data row is the first file's north-west cell. quality_level is expected to be
        // printed as an integer.
        assertEquals("2002-07-01,-14.5,145.0," + at(chl, 1, 1) + "," + (int) at(quality, 1, 1), lines.get(1));
        chl = standIn.read(F0702, "Chl_MIM");
        quality = standIn.read(F0702, "quality_level");
        // The last row is the second file's south-east cell, so rows go file by file and then
        // through the box.
        assertEquals("2002-07-02,-17.0,146.5," + at(chl, 11, 7) + "," + (int) at(quality, 11, 7), lines.get(lines.size() - 1));
    }

    @Test
    public void transectHasARowPerLonColumnWithTheFilesValues() throws Exception {
        // A2002.* matches only the two files in the 2002 folder. The line steps 0.25 in both lat
        // and lon, six steps from (-14.5, 145.0) to (-16.0, 146.5).
        assertEquals(0, run("transect", mwq, "A2002.*", "reef", "-14.5", "145.0", "-16.0", "146.5", "Chl_MIM"));

        List<String> lines = Files.readAllLines(new File(dir, "reef.csv").toPath());
        // Two files × 7 cells on the diagonal, plus the header.
        assertEquals(2 * 7 + 1, lines.size());
        Array lat = standIn.read(F0701, "lat");
        Array lon = standIn.read(F0701, "lon");
        Array chl = standIn.read(F0702, "Chl_MIM");
        // the line runs through cells (1,1) to (7,7)
        for (int k = 1; k <= 7; k++) {
            assertEquals("2002-07-02, " + lat.getFloat(k) + "," + lon.getFloat(k) + "," + at(chl, k, k), lines.get(7 + k));
        }
    }

    @Test
    public void aNorthSouthTransectHasARowPerLatRow() throws Exception {
        // Lon 145.5 is column 3 (145.0 + 2 × 0.25). Lat -14.5 to -15.5 covers rows 1 to 5.
        assertEquals(0, run("transect", mwq, "A20020701.*", "ns", "-14.5", "145.5", "-15.5", "145.5", "Chl_MIM"));

        List<String> lines = Files.readAllLines(new File(dir, "ns.csv").toPath());
        // One row per lat row crossed, with no extra rows for the single lon column: 5 + 1.
        assertEquals(5 + 1, lines.size());
        Array lat = standIn.read(F0701, "lat");
        Array chl = standIn.read(F0701, "Chl_MIM");
        // lat rows 1 to 5 of lon column 3
        for (int k = 1; k <= 5; k++) {
            assertEquals("2002-07-01, " + lat.getFloat(k) + ",145.5," + at(chl, k, 3), lines.get(k));
        }
    }

    @Test
    public void waypointsGiveTheStatisticsOfTheCellsThatPassTheMinimumQuality() throws Exception {
        // The minimum quality level is 3, and the output name out.csv gets a run number, giving
        // out.0.csv.
        assertEquals(0, run("waypoints", WAYPOINTS, mwq, "A2003.*", "out.csv", "3", "Chl_MIM"));

        List<Map<String, String>> rows = readCsv("out.0.csv");
        // Only the two waypoints in CENTRES give rows. Edge Reef, whose neighbourhood leaves the
        // grid, gives none.
        assertEquals(2, rows.size());
        Array chl = standIn.read(F2003, "Chl_MIM");
        Array quality = standIn.read(F2003, "quality_level");
        for (Map<String, String> row : rows) {
            int[] centre = CENTRES.get(row.get("waypointName"));
            SummaryStatistics expected = new SummaryStatistics();
            // The 3×3 neighbourhood around the centre cell. A cell counts only when Chl_MIM is not
            // NaN and its quality is at least 3.
            for (int i = centre[0] - 1; i <= centre[0] + 1; i++) {
                for (int j = centre[1] - 1; j <= centre[1] + 1; j++) {
                    if (!Float.isNaN(at(chl, i, j)) && at(quality, i, j) >= 3) {
                        expected.addValue(at(chl, i, j));
                    }
                }
            }
            assertEquals("Chl_MIM", row.get("variableName"));
            assertEquals(expected.getN(), Long.parseLong(row.get("validPoints")));
            // The mean is written in the data column. A tolerance allows for float rounding in the
            // child's sum.
            assertEquals(expected.getMean(), Float.parseFloat(row.get("data")), 1e-5);
            assertEquals(expected.getMin(), Float.parseFloat(row.get("min")), 1e-6);
            assertEquals(expected.getMax(), Float.parseFloat(row.get("max")), 1e-6);
        }
    }

    @Test
    public void verboseWaypointsWriteEachNeighbourhoodCellWithItsQualityOrNA() throws Exception {
        assertEquals(0, run("waypoints_verbose", WAYPOINTS, mwq, "A2003.*", "out.csv", "3", "Chl_MIM"));

        List<Map<String, String>> rows = readCsv("out.0.csv");
        // Two waypoints × 9 cells each, with no quality or NaN filter in the verbose output.
        assertEquals(2 * 9, rows.size());
        Array lat = standIn.read(F2003, "lat");
        Array lon = standIn.read(F2003, "lon");
        Array chl = standIn.read(F2003, "Chl_MIM");
        Array quality = standIn.read(F2003, "quality_level");
        for (Map<String, String> row : rows) {
            int[] centre = CENTRES.get(row.get("waypointName"));
            String[] pixel = row.get("pixel").split(",");
            // pixel is "row,column", each 0 to 2, counted from the neighbourhood's north-west
            // cell.
            int i = centre[0] - 1 + Integer.parseInt(pixel[0]);
            int j = centre[1] - 1 + Integer.parseInt(pixel[1]);
            assertEquals(lat.getFloat(i), Float.parseFloat(row.get("dataLatitude")), 0f);
            assertEquals(lon.getFloat(j), Float.parseFloat(row.get("dataLongitude")), 0f);
            assertEquals(at(chl, i, j), Float.parseFloat(row.get("data")), 0f);
            // The quality is written as an integer.
            assertEquals("" + (int) at(quality, i, j), row.get("quality"));
        }

        // reeftemp has no quality variable; its files A.*0331.* are two of three
        assertEquals(0, run("waypoints_verbose", WAYPOINTS, standIn.catalog("ereef/reeftemp/P1D"), "A.*0331.*", "dhd.csv", "4", "dhd1"));
        rows = readCsv("dhd.0.csv");
        assertEquals(2 * 2 * 9, rows.size());
        assertTrue(rows.stream().allMatch(row -> row.get("quality").equals("NA")));
    }

    @Test
    public void restartGoesOnWithTheFilesLeftAfterAFailure() throws Exception {
        // The 2002-07-01 file is moved aside and replaced with text, so opening it fails part way
        // through the run.
        File broken = standIn.file(F0701);
        File saved = new File(dir, "saved.nc");
        Files.move(broken.toPath(), saved.toPath());
        Files.writeString(broken.toPath(), "not netCDF");

        // Exit status 1 after the failure, with the restart state left in the working folder.
        assertEquals(1, run("waypoints", WAYPOINTS, mwq, ".*", "out.csv", "3", "Chl_MIM"));
        assertTrue(new File(dir, "opendap-restart.bin").exists());
        // The failed run wrote rows only for the 2003 file.
        assertTrue(readCsv("out.0.csv").stream().allMatch(row -> row.get("time").equals("2003-01-01")));

        Files.move(saved.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // restart takes no other arguments and carries on from the state saved by the failed run.
        assertEquals(0, run("restart"));
        List<Map<String, String>> rows = readCsv("out.1.csv");
        // The restart writes the next numbered file, holding only the files that were left: two
        // 2002 files × 2 waypoints.
        assertEquals(2 * 2, rows.size());
        // Rows come file by file, one per waypoint.
        assertEquals(List.of("2002-07-01", "2002-07-01", "2002-07-02", "2002-07-02"), rows.stream().map(row -> row.get("time")).toList());
    }

    @Test
    public void wrongArgumentsPrintTheUsageInTheOrderTheCodeReads() throws Exception {
        // Too few arguments for waypoints_verbose give exit status 255 and print the usage.
        assertEquals(255, run("waypoints_verbose", WAYPOINTS, mwq));

        String log = Files.readString(new File(dir, "log.txt").toPath());
        assertTrue(log.contains("waypoints_verbose <waypointfile> <catalogUrl> <fileNamePattern(regex)> <outputfile> <minimum_quality_level>"));
    }
}
