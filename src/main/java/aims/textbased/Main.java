/*
 * Downloads daily values of three variables at surveyed waypoints and writes one CSV file per
 * variable. A fresh run reads the THREDDS catalog tree and the waypoint file, finds grid indexes
 * from the first dataset, and builds one work item for each dataset and waypoint pair; a restart
 * run loads the saved Main instead. Items are requested in order, and on failure the finished
 * items are dropped and the state is serialized so that a restart resumes at the first unfinished
 * item.
 */
package aims.textbased;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main implements Serializable {

    private static Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Rows collected per variable name from every finished work item; each list later becomes one
     * DataTable.
     */
    private Map<String, List<Map<String, String>>> resultsByVariable;
    /**
     * Work items still to do, ordered dataset by dataset with all waypoints inside each;
     * deleteUrls trims off the finished head before saving.
     */
    private List<WaypointAndOpenDapUrl> waypointAndOpenDapUrls;
    private Integer variableNo;


    public static void main(String[] args) throws IOException, JDOMException, ClassNotFoundException {

        String[] variables = "Chl_MIM,Nap_MIM,CDOM_MIM".split(",");

        // Only an exact first argument "restart" resumes from the saved file; any other argument
        // starts a fresh run.
        boolean restart = (args.length > 0 && args[0].equals("restart"));
        log.info("restart "+restart);


        OpendapRequest opendapRequest = new OpendapRequest();
        Main main;

        if (restart) {
            main = deserialize();
        } else {
            main = new Main();

            ThreddsCatalog threddsCatalog = new ThreddsCatalog();
            threddsCatalog.init("http://ereeftds.bom.gov.au/ereefs/tds/catalog/ereef/mwq/P1D/catalog.xml", ".*", true);

            //Initialise a list for each variable to get the results
            main.resultsByVariable = new HashMap<String, List<Map<String, String>>>();
            for (String variable : variables) {
                main.resultsByVariable.put(variable, new ArrayList<Map<String, String>>());
            }

            List<Waypoint> waypoints = new WaypointReader().read("c:/jdoe/survey/locations 2 km offset include LTMP.csv");

            // Grid indexes are taken from the first dataset only and reused for every dataset, so
            // all datasets must share one lat/lon grid, and the catalog must list at least one
            // file.
            List<WaypointIndex> waypointIndexes = opendapRequest.getWaypointIndexes(waypoints, threddsCatalog.getFullUrls().get(0) + ".ascii");
            main.waypointAndOpenDapUrls = new ArrayList<WaypointAndOpenDapUrl>();
            for (String url : threddsCatalog.getFullUrls()) {
                for (WaypointIndex waypoint : waypointIndexes) {
                    main.waypointAndOpenDapUrls.add(new WaypointAndOpenDapUrl(waypoint, url));
                }
            }
        }

        // Counts work items whose variables were all read; the failure path uses it as the number
        // of items to remove from the head of the list.
        Integer processed = 0;
        try {
            int total = main.waypointAndOpenDapUrls.size();
            for (WaypointAndOpenDapUrl waypointAndOpenDapUrl : main.waypointAndOpenDapUrls) {
                // A pair's results are kept only once all its variables are read, so a pair that
                // fails part way is read again whole after a restart, with no rows twice.
                Map<String, List<Map<String, String>>> pairResults = new HashMap<String, List<Map<String, String>>>();
                for (String variable : variables) {
                    List<Map<String, String>> result = opendapRequest.getDataForWaypoint(variable, waypointAndOpenDapUrl.getWaypointIndex(), waypointAndOpenDapUrl.getUrl() + ".ascii");
                    pairResults.put(variable, result);
                }
                for (String variable : variables) {
                    main.resultsByVariable.get(variable).addAll(pairResults.get(variable));
                }

                // The pre-increment makes the first log appear after the 10th item, then after the
                // 20th, and so on.
                if (++processed % 10 == 0)
                    log.info("processing request " + processed + " of " + total);

            }
        } catch (Exception e) {
            log.warn("failed after " + processed + "requests. You can restart");
            log.warn("records before remove, " + main.waypointAndOpenDapUrls.size());
            // Removing the first processed items leaves exactly the unfinished ones, including the
            // one that failed, while resultsByVariable still holds every row from finished items.
            main.deleteUrls(processed);
            log.warn("records after remove, " + main.waypointAndOpenDapUrls.size());
            main.serialize();
            System.exit(1);
        }

        // Reached only when every item succeeded; each variable's rows become a table written to a
        // file named after that variable.
        for (String variable : variables) {
            DataTable dataTable = new DataTable(main.resultsByVariable.get(variable));
            new FileWriter().write(dataTable, "c:/jdoe/survey/" + variable + ".csv");
        }


        System.exit(0);
    }

    private void deleteUrls(Integer processed) {
        int size = waypointAndOpenDapUrls.size();
        // subList returns a view, so it is copied into a new ArrayList that can be serialized
        // along with this object.
        waypointAndOpenDapUrls = new ArrayList<WaypointAndOpenDapUrl>(waypointAndOpenDapUrls.subList(processed, size));
    }

    private static Main deserialize() throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream("c:/temp/opendap.bin");
        ObjectInputStream in = new ObjectInputStream(fileIn);
        Main main = (Main)in.readObject();
        in.close();
        fileIn.close();
        return main;
    }

    private void serialize() throws IOException {
        FileOutputStream fileOut = new FileOutputStream("c:/temp/opendap.bin");
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(this);
        out.close();
        fileOut.close();
        System.out.printf("Serialized data is saved in c:/temp/opendap.bin");


    }
}
