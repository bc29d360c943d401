/*
 * Holds the arguments of an interrupted waypoint extraction so that it can be run again: the
 * waypoint file, output name, variables, mode and quality threshold, with only the files still to
 * do. Each field is set once by the constructor.
 */
package aims.netcdf;

import java.io.Serializable;
import java.util.List;

/**
 * For restarting something part way through
 */
public class WaypointRestarter implements Serializable {

    private final String waypointFile;
    private final String outputFile;
    private final String[] variables;
    /**
     * Starts with the file that was being read when the run stopped.
     */
    private final List<String> fullUrls;
    private final boolean verbose;
    private final int minQualityLevel;
    /**
     * One more than the failed run's sequence; getData(WaypointRestarter) does not read it, and
     * takes the name suffix from its extractor's constructor.
     */
    private final int sequence;

    public WaypointRestarter(String waypointFile, String outputFile, String[] variables, List<String> fullUrls, boolean verbose, int minQualityLevel, int sequence) {
        this.waypointFile = waypointFile;
        this.outputFile = outputFile;
        this.variables = variables;
        this.fullUrls = fullUrls;
        this.verbose = verbose;
        this.minQualityLevel = minQualityLevel;
        this.sequence = sequence;
    }

    public String getWaypointFile() {
        return waypointFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public String[] getVariables() {
        return variables;
    }

    public List<String> getFullUrls() {
        return fullUrls;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public int getMinQualityLevel() {
        return minQualityLevel;
    }

    public int getSequence() {
        return sequence;
    }
}
