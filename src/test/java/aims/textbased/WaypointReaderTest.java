/*
 * Checks WaypointReader on CSV files written into a per-test temporary folder. The header matches
 * whatever the case of its names, and a file with no rows or a row lacking lat fails with a
 * RuntimeException.
 */
package aims.textbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaypointReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String content) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void readsEachRowAsAWaypoint() throws IOException {
        // The header mixes letter case, and -16 has no decimal point; both must still parse.
        List<Waypoint> waypoints = new WaypointReader().read(write("Name,LAT,lon\nReef A,-15.25,145.5\nReef B,-16,146.125\n"));

        assertEquals(2, waypoints.size());
        assertEquals("Reef A", waypoints.get(0).getName());
        assertEquals(-15.25f, waypoints.get(0).getLat(), 0f);
        assertEquals(145.5f, waypoints.get(0).getLon(), 0f);
        assertEquals("Reef B", waypoints.get(1).getName());
        assertEquals(146.125f, waypoints.get(1).getLon(), 0f);
    }

    @Test
    public void refusesAnEmptyFileAndARowWithoutLat() throws IOException {
        String empty = write("name,lat,lon\n");
        assertThrows(RuntimeException.class, () -> new WaypointReader().read(empty));

        // The second row has only a name, with no lat or lon fields.
        String noLat = write("name,lat,lon\nReef A,-15.25,145.5\nReef B\n");
        assertThrows(RuntimeException.class, () -> new WaypointReader().read(noLat));
    }
}
