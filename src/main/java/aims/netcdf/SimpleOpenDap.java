package aims.netcdf;

import aims.textbased.Waypoint;
import aims.textbased.WaypointIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import opendap.dap.DAP2Exception;

import org.slf4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayShort;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Extract values from NetCDF files using OPeNDAP.
 */
public class SimpleOpenDap {

    private static Logger log;

    private final String urlString;
    private final NetcdfDataset netcdfDataset;

    /**
     * Opens the remote dataset once; every read in this instance goes to that URL.
     */
    public SimpleOpenDap(String urlString) throws IOException {
        this.urlString = urlString;
        netcdfDataset = NetcdfDataset.openDataset(urlString);
    }

    /**
     * Closes the remote dataset and its connection; no read may follow.
     */
    public void close() throws IOException {
        netcdfDataset.close();
    }

    /**
     * To be used for data like lat and lon lists
     */
    private Array read1DFloatData(String variableName) throws IOException {
        Variable variable = netcdfDataset.findVariable(variableName);
        if (variable == null) {
            throw new RuntimeException("Variable not found " + variableName);
        }
        return variable.read();
    }

    /**
     * @return the time from the OPeNDAP file. (If a file has several time steps, only the 1st is returned.)
     */
    public Date getTime() throws IOException, InvalidRangeException {
        // Only time step 0 is read, and the value must be stored as an int or the cast fails.
        Array array = read1DFloatDataFor1Point("time", 0);
        Integer value = (Integer) getValue1D(array, 0);
        // The value is taken as seconds since 1970 UTC, so it is scaled to milliseconds. For
        // example, 86400 becomes 86400000, one day after the epoch.
        return new Date(value * 1000L);
    }

    /**
     * Reads the single value at index of a 1-D variable.
     */
    public Array read1DFloatDataFor1Point(String variableName, int index) throws IOException, InvalidRangeException {
        Variable variable = netcdfDataset.findVariable(variableName);
        int[] origin = {index};
        int[] shape = {1};
        // The origin must lie inside the variable's range; findVariable gives null for an unknown
        // name.
        return variable.read(origin, shape);
    }

    public Array read1DFloat(String variableName) throws IOException {
        Variable variable = netcdfDataset.findVariable(variableName);
        return variable.read();
    }

    public Array read1DFloat(String variableName, int startIndex, int length) throws IOException, InvalidRangeException {
        Variable variable = netcdfDataset.findVariable(variableName);
        int[] origin = {startIndex};
        int[] shape = {length};
        return variable.read(origin, shape);
    }

    //Method to read from 1-D dataset

    /**
     * @return the data 1 to either side of index to take account of nearest neighbour uncertainty from latitude and longitude.
     *         If on the edge, and there is no data at index -1, then null is returned rather than throwing an exception
     */
    protected Array read1DFloatDataFor3Points(String variableName, int index) throws IOException {
        Variable variable = netcdfDataset.findVariable(variableName);
        int[] origin = {index - 1};
        int[] shape = {3};
        Array array = null;
        try {
            array = variable.read(origin, shape);
        } catch (InvalidRangeException e) {
            // On the edge of the grid: null is returned
        }
        return array;
    }

    /**
     * Read the value of a 3-D variable at one lat/lon point of the first time step.
     */
    public Array read3DFloatDataForOnePoint(String variableName, int latIndex, int longIndex) throws IOException, DAP2Exception, InvalidRangeException {
        return read3DFloatData(variableName, latIndex, 1, longIndex, 1);
    }

    public Array read3DFloatData(String variableName, int startLatIndex, int latLength, int startLongIndex, int longLength) throws IOException, DAP2Exception, InvalidRangeException {
        Variable variable = netcdfDataset.findVariable(variableName);
        if (variable == null) {
            throw new RuntimeException("Variable " + variableName + " not found");
        }
        // The first dimension is time, always fixed at step 0; only lat and lon are windowed.
        int[] origin = {0, startLatIndex, startLongIndex};
        int[] shape = {1, latLength, longLength};

        return variable.read(origin, shape);
    }

    /**
     * Read
     * @return the data 1 to either side of latIndex and longIndex to take account of nearest neighbour uncertainty from latitude and longitude.
     *         If on the edge, an InvalidRangeException is thrown
     */
    protected Array read3DFloatDataForThreePoints(String variableName, int latIndex, int longIndex) throws IOException, DAP2Exception, InvalidRangeException {
        Variable variable = netcdfDataset.findVariable(variableName);
        if (variable == null) {
            throw new RuntimeException("Variable " + variableName + " not found.");
        }
        int[] origin = {0, latIndex - 1, longIndex - 1};
        int[] shape = {1, 3, 3};

        return variable.read(origin, shape);
    }

    //Method to read from 3-D dataset

    public Array read3DFloatData(String variableName) throws IOException {
        Variable variable = netcdfDataset.findVariable(variableName);
        return variable.read();
    }

    //Helper function for constraint string

    protected static String getConstraint(int i) {
        int start = i - 1;
        int fin = i + 1;

        return "[" + start + ":1:" + fin + "]";
    }

    public static Number getValue1D(Array array, int i) {
        if (array instanceof ArrayFloat.D1) {
            return ((ArrayFloat.D1) array).get(i);
        } else if (array instanceof ArrayInt.D1) {
            return ((ArrayInt.D1) array).get(i);
        } else {
            throw new RuntimeException("I don't know what to do with a " + array.getClass());
        }
    }

    public static Number getValue(Array array, int lati, int longi) {
        if (array instanceof ArrayFloat.D3) {
            ArrayFloat.D3 floatArray = (ArrayFloat.D3) array;
            return floatArray.get(0, lati, longi);
        } else if (array instanceof ArrayShort.D3) {
            ArrayShort.D3 shortArray = (ArrayShort.D3) array;
            return shortArray.get(0, lati, longi);
        } else {
            throw new RuntimeException("I don't know what to do with a " + array.getClass());
        }
    }

    /**
     * @return the data but with the indexes of Lat and long set in it
     */
    public List<WaypointIndex> getWaypointIndexes(List<Waypoint> waypoints) throws IOException {
        List<WaypointIndex> waypointIndexes = new ArrayList<>();

        Array latArray = read1DFloatData("lat");
        Array lonArray = read1DFloatData("lon");
        for (Waypoint waypoint : waypoints) {
            Integer latIndex = indexOf(latArray, waypoint.getLat());
            Integer lonIndex = indexOf(lonArray, waypoint.getLon());
            waypointIndexes.add(new WaypointIndex(waypoint, latIndex, lonIndex));
        }
        return waypointIndexes;
    }

    /**
     * @param array the list to search within
     * @param searchValue the one to find
     * @return the index of a point in the array nearest the searchValue
     */
    public Integer indexOf(Array array, Float searchValue) throws IOException {
        long length = array.getSize();
        int bestIndex = 0;
        double bestDif = Float.MAX_VALUE;
        Index index = array.getIndex();
        for (int i = 0; i < length; i++) {
            double value = array.getFloat(index.set(i));
            double thisDif = Math.abs(value - searchValue);
            if (thisDif < bestDif) {
                bestIndex = i;
                bestDif = thisDif;
            }
        }
        return bestIndex;
    }

    private void deleteUrls(Integer processed) {
    }
}
