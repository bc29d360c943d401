/*
 * Loads waypoints from a CSV file whose header row names the Waypoint properties. It rejects a
 * file that yields no waypoints and passes each waypoint to checkForNulls.
 */
package aims.textbased;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.bean.CsvToBean;
import au.com.bytecode.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaypointReader {

    private static Logger log = LoggerFactory.getLogger(WaypointReader.class);

    public static void main(String[] args) throws IOException {
        List<Waypoint> waypoints = new WaypointReader().read("c:/jdoe/survey/locations 2 km offset include LTMP.csv");
        for (Waypoint waypoint:waypoints)
        {
            log.info(waypoint.toString());
        }

    }


    public List<Waypoint> read(String fileName) throws IOException {
        // Each column is mapped to the Waypoint property whose name matches that column's header.
        HeaderColumnNameMappingStrategy<Waypoint> beanStrategy = new HeaderColumnNameMappingStrategy<Waypoint>();
        beanStrategy.setType(Waypoint.class);

        CsvToBean<Waypoint> csvToBean = new CsvToBean<Waypoint>();


        // The reader is closed in finally, so the file is released even when parsing throws.
        CSVReader reader = new CSVReader(new FileReader(fileName), ',');
        List<Waypoint> waypoints;
        try {
            waypoints = csvToBean.parse(beanStrategy, reader);
        } finally {
            reader.close();
        }
        if(waypoints.isEmpty())
          throw new RuntimeException("Waypoint file is empty");

        for (Waypoint waypoint : waypoints) {
            // The checks run only after the whole file has been parsed and the reader closed.
            waypoint.checkForNulls();
        }

        return waypoints;
    }


}
