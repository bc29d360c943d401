/*
 * Tests the text-based OPeNDAP flow. OpendapRequest turns waypoints into grid indexes and fetches
 * each waypoint's 3×3 neighbourhood from the server's .ascii answers, and FileWriter writes the
 * rows as CSV. A child JVM then runs aims.textbased.Main, with the local server as its HTTP proxy,
 * through a failure and a restart. The server runs once for the class over a copy of stubs/data,
 * and each check compares against values read directly from the served files.
 */
package aims.textbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import aims.StandIn;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/**
 * The text-based flow as aims.textbased.Main joins it, against the stand-in's ASCII answers.
 */
public class OpendapRequestTest {

    /**
     * Paths within the data copy: the 2003 file sits at the catalog root, the 2002 file in its
     * year folder.
     */
    private static final String[] FILES = {"ereef/mwq/P1D/A20030101.P1D.ANN_MIM_RMP.nc", "ereef/mwq/P1D/2002/A20020701.P1D.ANN_MIM_RMP.nc"};

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn(folder.getRoot());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    private static Waypoint waypoint(String name, float lat, float lon) {
        Waypoint waypoint = new Waypoint();
        waypoint.setName(name);
        waypoint.setLat(lat);
        waypoint.setLon(lon);
        return waypoint;
    }

    @Test
    public void writesTheNeighbourhoodOfEachWaypointInEachFileWithTheFilesValues() throws Exception {
        OpendapRequest opendapRequest = new OpendapRequest();
        List<Waypoint> waypoints = List.of(waypoint("Lizard Island", -14.7f, 145.45f), waypoint("Green Island", -16.76f, 145.97f));
        // Indexes come from the first file's axes and are reused for the second, so both files are
        // expected to share one grid.
        List<WaypointIndex> indexes = opendapRequest.getWaypointIndexes(waypoints, standIn.dods(FILES[0]) + ".ascii");
        // Lizard Island → (2,3) and Green Island → (10,5), the same cells MainTest expects.
        assertEquals(Arrays.asList(2, 3, 10, 5), Arrays.asList(indexes.get(0).getLatIndex(), indexes.get(0).getLonIndex(),
                indexes.get(1).getLatIndex(), indexes.get(1).getLonIndex()));

        List<Map<String, String>> results = new ArrayList<>();
        for (String file : FILES) {
            for (WaypointIndex index : indexes) {
                results.addAll(opendapRequest.getDataForWaypoint("Chl_MIM", index, standIn.dods(file) + ".ascii"));
            }
        }
        File csv = folder.newFile("Chl_MIM.csv");
        new FileWriter().write(new DataTable(results), csv.getPath());

        List<String> lines = Files.readAllLines(csv.toPath());
        // Column order is not asserted. The header is compared as a set, and each field is looked
        // up by column name.
        List<String> columns = Arrays.asList(lines.get(0).split(","));
        assertEquals(Set.of("waypointName", "time", "lat", "lon", "Chl_MIM"), new HashSet<>(columns));
        // Two files × 2 waypoints × 9 cells, plus the header: 37 lines.
        assertEquals(2 * 2 * 9 + 1, lines.size());
        Set<String> cells = new HashSet<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split(",");
            String name = row[columns.indexOf("waypointName")];
            String time = row[columns.indexOf("time")];
            // The year of the time column tells the two files apart.
            String file = FILES[time.startsWith("2003") ? 0 : 1];
            WaypointIndex centre = indexes.get(name.equals("Lizard Island") ? 0 : 1);
            Array lat = standIn.read(file, "lat");
            Array lon = standIn.read(file, "lon");
            Array chl = standIn.read(file, "Chl_MIM");
            // Recovers the grid indexes by exact float match of the written lat and lon.
            int i = indexOf(lat, row[columns.indexOf("lat")]);
            int j = indexOf(lon, row[columns.indexOf("lon")]);
            assertTrue(Math.abs(i - centre.getLatIndex()) <= 1 && Math.abs(j - centre.getLonIndex()) <= 1);
            assertEquals(chl.getFloat(chl.getIndex().set(0, i, j)), Float.parseFloat(row[columns.indexOf("Chl_MIM")]), 0f);
            // The expected day assumes the time variable holds seconds since 1970, formatted in
            // the test JVM's default time zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(standIn.read(file, "time").getInt(0) * 1000L)), time);
            // Keyed by file, waypoint and cell, so a duplicate or missing row would leave fewer
            // than 36 distinct keys.
            cells.add(file + name + i + "," + j);
        }
        assertEquals(2 * 2 * 9, cells.size());
    }

    private static int indexOf(Array axis, String value) {
        for (int i = 0; i < axis.getSize(); i++) {
            // Exact equality works because the CSV text came from the same float value.
            if (axis.getFloat(i) == Float.parseFloat(value)) {
                return i;
            }
        }
        throw new AssertionError("No " + value + " on the axis");
    }

    @Test
    public void aRestartAfterAPairFailedPartWayWritesEachRowOnce() throws Exception {
        File dir = folder.newFolder();
        new File(dir, "c:/temp").mkdirs();
        new File(dir, "c:/jdoe/survey").mkdirs();
        // Builds folders and a waypoint file holding the first three lines of stubs/waypoints.csv,
        // at the c:/ paths resolved under dir, the child's working directory.
        Files.write(new File(dir, "c:/jdoe/survey/locations 2 km offset include LTMP.csv").toPath(), Files.readAllLines(new File("stubs/waypoints.csv").toPath()).subList(0, 3));
        // The pair of the second file fails on CDOM_MIM, after Chl_MIM and Nap_MIM were read.
        File file = standIn.file(FILES[1]);
        File saved = new File(dir, "saved.nc");
        Files.move(file.toPath(), saved.toPath());
        NetcdfFile nc = NetcdfFile.open(saved.getPath());
        // The copy written back lacks CDOM_MIM, so reading that variable from this file fails, as
        // the comment above describes.
        nc.removeVariable(null, "CDOM_MIM");
        nc.finish();
        ucar.nc2.FileWriter.writeToFile(nc, file.getPath()).close();
        nc.close();

        // The first run exits 1. The original file is then put back so the restart can complete
        // with status 0.
        assertEquals(1, runMain(dir));
        Files.move(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(0, runMain(dir, "restart"));

        List<String> lines = Files.readAllLines(new File(dir, "c:/jdoe/survey/Chl_MIM.csv").toPath());
        // Three waypoints × 2 files × 9 cells, plus the header. All lines are distinct, so no row
        // was written twice across the two runs.
        assertEquals(3 * 2 * 9 + 1, lines.size());
        assertEquals(lines.size(), new HashSet<>(lines).size());
    }

    /**
     * aims.textbased.Main in a child JVM, its fixed server reached through the stand-in as proxy.
     */
    private static int runMain(File dir, String... args) throws Exception {
        // HTTP requests go through the local server as a proxy. That server ignores the path
        // prefix, so the host Main asks for is answered from the data copy.
        List<String> command = new ArrayList<>(List.of(StandIn.JAVA, "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + new URL(standIn.dods("")).getPort(),
                "-cp", StandIn.CLASSPATH, Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start().waitFor();
    }

    @Test
    public void aKeyThatARowLacksIsWrittenAsAnEmptyCell() throws IOException {
        File csv = folder.newFile();
        new FileWriter().write(new DataTable(List.of(Map.of("lat", "-14.5", "Chl_MIM", "0.6"), Map.of("lat", "-14.75"))), csv.getPath());

        List<String> lines = Files.readAllLines(csv.toPath());
        List<String> columns = Arrays.asList(lines.get(0).split(","));
        // The limit -1 keeps trailing empty fields, so the missing Chl_MIM shows as an empty
        // string rather than a missing index.
        assertEquals("", lines.get(2).split(",", -1)[columns.indexOf("Chl_MIM")]);
        assertEquals("-14.75", lines.get(2).split(",", -1)[columns.indexOf("lat")]);
    }

    @Test
    public void aWaypointOnTheGridEdgeIsAnErrorAnswer() {
        // Lat index 0 puts the neighbourhood's first row at -1. That index cannot be written in a
        // DAP2 range, and the server answers with an error status, which must surface as an
        // IOException.
        WaypointIndex edge = new WaypointIndex(waypoint("Edge Reef", -14.2f, 146.1f), 0, 5);
        assertThrows(IOException.class, () -> new OpendapRequest().getDataForWaypoint("Chl_MIM", edge, standIn.dods(FILES[0]) + ".ascii"));
    }
}
