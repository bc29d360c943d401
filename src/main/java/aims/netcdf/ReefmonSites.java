/*
 * Runs a fixed waypoint extraction of dhd1 and dhdc1 from a hard-coded catalog, reading sites from
 * a CSV and writing results to a CSV, or resumes a saved run when the first argument is restart. A
 * non-null result means the run failed; it is then saved through Main to opendap-restart.bin and
 * the process exits with 1, otherwise with 0.
 */
package aims.netcdf;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import opendap.dap.DAP2Exception;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.InvalidRangeException;

public class ReefmonSites {

    private static Logger log;

    public static void main(String[] args) throws IOException, DAP2Exception, InvalidRangeException,
            IntrospectionException, InvocationTargetException, IllegalAccessException, JDOMException,
            ClassNotFoundException {

        // With restart, the extraction resumes from the restarter that a failed run saved.
        boolean restart = args.length > 0 && args[0].equals("restart");


        log = LoggerFactory.getLogger(SimpleOpenDap.class);
        log.info("start " + new Date());

        log.info("restart " + restart);


        String catalogUrl = "http://ereeftds.bom.gov.au/ereefs/tds/catalog/ereef/reeftemp/P1D/catalog.xml";
        String waypointFile = "H:\\AA_DATA_EXTRACT\\reefmon-sst-ereefs\\sites.csv";
        String[] variables = new String[] {"dhd1", "dhdc1"};
        String outputFile = "H:\\AA_DATA_EXTRACT\\reefmon-sst-ereefs\\DHD-reefmonreefs.csv";
        WaypointRestarter waypointRestarter;
        if (restart) {
            WaypointRestarter saved = (WaypointRestarter) Main.deserializeRestarter();
            // The resumed extractor is built with the saved sequence number and is given the saved
            // restarter itself.
            waypointRestarter = new WaypointExtractor(saved.getSequence()).getData(saved);
        } else {
            // A.*0331.* is the file name regex, true turns on verbose output and 4 is the minimum
            // quality level, in the same argument order that Main.waypoints uses.
            waypointRestarter = new WaypointExtractor(0).getData(catalogUrl, waypointFile, outputFile, variables, "A.*0331.*", true,4);
        }

        if (waypointRestarter != null) {
            Main.serializeRestarter(waypointRestarter);
            log.error("Waypoint extractor encountered an error. Restart the program using the restart parameter.");
            System.exit(1);
        }
        System.exit(0);

    }
}
