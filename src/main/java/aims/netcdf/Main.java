/*
 * Command-line entry point that picks an extraction mode from the first argument. It slices the
 * remaining arguments into catalog, pattern, coordinates and variable names, then runs
 * BoundingBoxExtractor, TransectExtractor or WaypointExtractor. Each mode returns an exit code
 * that main passes to System.exit, so at most one mode runs. A waypoint run that ends with a
 * non-null restarter saves it to opendap-restart.bin. The restart mode reads that file back and
 * resumes from it, saving again if the resumed run also fails.
 */
package aims.netcdf;

import java.beans.IntrospectionException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws JDOMException, IntrospectionException, IOException, ClassNotFoundException {

        // Set before any network access so Java networking prefers IPv4 addresses for the catalog
        // and data requests.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // usage calls System.exit, so with no arguments args[0] below is never reached.
        if (args.length == 0) {
            usage();
        }

        // Commands match case-insensitively and each branch exits, so an unknown command falls
        // through to usage.
        if (args[0].equalsIgnoreCase("restart")) {
            System.exit(restart());
        }

        if(args[0].equalsIgnoreCase("waypoints")) {
            System.exit(waypoints(args, false));
        }

        if(args[0].equalsIgnoreCase("waypoints_verbose")) {
            System.exit(waypoints(args, true));
        }

        if(args[0].equalsIgnoreCase("boundingbox")) {
            System.exit(boundingbox(args));
        }

        if(args[0].equalsIgnoreCase("transect")) {
            System.exit(transect(args));
        }

        if(args[0].equalsIgnoreCase("all")) {
            System.exit(all(args));
        }

        usage();
    }




    /**
     * Needs a catalog, a pattern and at least one variable. The corners are passed as null, so the
     * whole grid of every dataset is written, and any exception is logged and becomes exit code 1.
     */
    private static int all(String[] args) {
        if (args.length < 4) {
            usage();
        }

        try {
            String catalogUrl = args[1];
            String fileNamePattern = args[2];

            // e.g. all url .* a b gives variables [a, b].
            String[] variables = Arrays.copyOfRange(args, 3, args.length);


            new BoundingBoxExtractor().getData(catalogUrl, fileNamePattern, variables, null, null, null, null);
        } catch (Exception e) {
           log.error("Error", e);
           return 1;
        }

        return 0;

    }

    /**
     * Expects waypoint file, catalog, pattern, output file, minimum quality level and at least one
     * variable, in that order; verbose is true only for waypoints_verbose.
     */
    private static int waypoints(String[] args, boolean verbose) throws JDOMException, IntrospectionException, IOException {
        if(args.length < 7) {
            usage();
        }

        String waypointFile = args[1];
        String catalogUrl = args[2];
        String fileNamePattern = args[3];
        String outputFile = args[4];

        int minQualityLevel = 0;
        int pos = 5;
        try {
            // A non-numeric quality level prints usage, which exits, so the default 0 is never
            // used after a failed parse.
            minQualityLevel = Integer.parseInt(args[pos]);
        } catch (NumberFormatException e) {
            System.out.println();
            usage();
        }

        // Variables start right after the quality level, from index 6 onward.
        String[] variables = Arrays.copyOfRange(args, pos + 1, args.length);


         // A new run starts at sequence 0; a null result is treated as success by checkForNull.
         WaypointRestarter waypointRestarter = new WaypointExtractor(0).
                 getData(catalogUrl, waypointFile, outputFile, variables, fileNamePattern,
                         verbose, minQualityLevel);

        return checkForNull(waypointRestarter);
    }

    /**
     * Maps the extractor result to an exit code: null gives 0, anything else is saved for a
     * restart and gives 1.
     */
    private static int checkForNull(WaypointRestarter waypointRestarter) throws IOException {
        if (waypointRestarter == null) {
            return 0;
        } else {
            // a failure occurred, so persist the restarter to file for a later restart
            serializeRestarter(waypointRestarter);
            log.error("Waypoint extractor encountered and error. Restart the program using the restart parameter.");
            return 1;
        }
    }

    /**
     * Needs catalog, pattern, the four corners and at least one variable; the corners stay strings
     * here and are parsed by BoundingBoxExtractor.
     */
    private static int boundingbox(String[] args) {
        if(args.length < 8) {
            usage();
        }

        String catalogUrl = args[1];
        String fileNamePattern = args[2];
        String north = args[3];
        String south = args[4];
        String east = args[5];
        String west = args[6];

        String[] variables = Arrays.copyOfRange(args, 7, args.length);



        try {
            new BoundingBoxExtractor().getData(catalogUrl, fileNamePattern, variables, north, south, east, west);
        } catch (Exception e) {
            log.error("Error", e);
            return 1;
        }

        return 0;
    }

    /**
     * Needs catalog, pattern, transect name, start and end coordinates and at least one variable,
     * so at least 9 arguments.
     */
    private static int transect(String[] args) {
        if(args.length <9) {
            usage();
        }

        String catalogUrl = args[1];
        String fileNamePattern = args[2];
        String transectName = args[3];
        String startLat = args[4];
        String startLon = args[5];
        String endLat = args[6];
        String endLon = args[7];
        String[] variables = Arrays.copyOfRange(args, 8, args.length);

        try {
            new TransectExtractor().getData(catalogUrl, fileNamePattern, transectName, variables, startLat, startLon, endLat, endLon);
        } catch (Exception e) {
            log.error("Error", e);
            return 1;
        }

        return 0;
    }

    /**
     * Resumes a waypoint run from opendap-restart.bin with its saved sequence. A file holding any
     * other type returns -1, and a failed resume overwrites the file with the new restarter.
     */
    private static int restart() throws IOException, ClassNotFoundException, IntrospectionException {
        Object o = deserializeRestarter();
        if(o instanceof WaypointRestarter) {
            WaypointRestarter waypointRestarter = (WaypointRestarter) o;
            WaypointRestarter nextRestarter = new WaypointExtractor(waypointRestarter.getSequence()).getData(waypointRestarter);

            return checkForNull(nextRestarter);
        } else {
            log.error("Invalid restart file.");
            return -1;
        }

    }


    /**
     * Prints each mode's argument form and exits with -1, so callers need no return after calling
     * it.
     */
    private static void usage() {
        System.out.println("Usage: ");
        System.out.println("   java -jar opendapreader.jar all <catalogUrl> <fileNamePattern(regex)> <variable1> <variable2> etc...");
        System.out.println("or");
        System.out.println( "   java -jar opendapreader.jar waypoints <waypointfile> <catalogUrl> <fileNamePattern(regex)> <outputfile> <minimum_quality_level> <variable1> <variable2> etc...");
        System.out.println("or");
        System.out.println( "   java -jar opendapreader.jar waypoints_verbose <waypointfile> <catalogUrl> <fileNamePattern(regex)> <outputfile> <minimum_quality_level> <variable1> <variable2> etc...");
        System.out.println("or");
        System.out.println( "   java -jar opendapreader.jar boundingbox <catalogUrl> <fileNamePattern(regex)> <north> <south> <east> <west> <variable1> <variable2> etc...");
        System.out.println("or");
        System.out.println( "   java -jar opendapreader.jar transect <catalogUrl> <fileNamePattern(regex)> <transectName> <startlat> <startlon> <endlat> <endlon> <variable1> <variable2> etc...");
        System.out.println("or");
        System.out.println("   java -jar opendapreader.jar restart (currently only implemented for waypoints)");
        System.exit(-1);
    }

    /**
     * Reads the single object written by serializeRestarter from opendap-restart.bin in the
     * working directory; a missing file throws.
     */
    public static Object deserializeRestarter() throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream("opendap-restart.bin");
        ObjectInputStream in = new ObjectInputStream(fileIn);
        Object restarter = in.readObject();
        in.close();
        fileIn.close();

        return restarter;
    }


    /**
     * Writes o with Java serialization to the same fixed file and replaces any earlier one, so o
     * and everything it references must be Serializable.
     */
    public static void serializeRestarter(Object o) throws IOException {
        FileOutputStream fileOut = new FileOutputStream("opendap-restart.bin");
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(o);
        out.close();
        fileOut.close();
        System.out.printf("Serialized data is saved in opendap-restart.bin");
    }


}
