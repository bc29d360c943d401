/*
 * Extracts gridded variables into one CSV per catalog, optionally limited to a latitude/longitude
 * box, then zips each CSV. It reads the datasets that getFullUrls returns for the root catalog and
 * for each entry of its children list. When a box is given, its corners are turned into grid index
 * ranges once per catalog from the first dataset, and those ranges are reused for every dataset of
 * that catalog. For each dataset a SimpleOpenDap reader fetches lat, lon and each variable, and a
 * row is written for each grid cell where at least one variable holds a value.
 */
package aims.netcdf;

import aims.textbased.ThreddsCatalog;
import aims.textbased.Waypoint;
import aims.textbased.WaypointIndex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import opendap.dap.DAP2Exception;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;

public  class BoundingBoxExtractor {
    private Logger log = LoggerFactory.getLogger(getClass());


    /**
     * Either north is null or all four corners are given; only north is tested, and the other
     * three are then parsed with Float.parseFloat, which throws on null or non-numeric text.
     */
    public void  getData(String catalogUrl, String fileNamePattern, String[] variableNames, String north, String south, String east, String west) throws IOException,
            JDOMException,
            InvalidRangeException,
            DAP2Exception, ZipException {
        ThreddsCatalog root = new ThreddsCatalog();
        root.init(catalogUrl, fileNamePattern, true);

        // Copies the children list so the root can be appended without changing root.children; the
        // root is processed last.
        List<ThreddsCatalog> children = new ArrayList<>(root.children);
        children.add(root);
        List<Waypoint> waypoints = null;


        if(north != null ) {
            // The north-west corner is the start and the south-east corner is the end. The lengths
            // below count both corners, so the corner order matters.
            Waypoint start = new Waypoint();
            start.setLat(Float.parseFloat(north));
            start.setLon(Float.parseFloat(west));

            Waypoint end = new Waypoint();
            end.setLat(Float.parseFloat(south));
            end.setLon(Float.parseFloat(east));

            waypoints = new ArrayList<>();
            waypoints.add(start);
            waypoints.add(end);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for(ThreddsCatalog child:children) {

            // Each catalog gets its own CSV in the working directory, named after the catalog, and
            // FileWriter replaces any existing file of that name.
            String fileName = child.getName() + ".csv";
            FileWriter writer = new FileWriter(fileName);
            try {
                writer.write("time,latitude,longitude");

                // print out the headers
                for(String variableName:variableNames) {
                    writer.write(",");
                    writer.write(variableName);
                }
                writer.write("\n");

                List<String> allChildren = child.getFullUrls();
                int totalFiles = allChildren.size();
                int files = 0;

                // The first dataset is opened only to map the corners to grid indexes, so a
                // catalog whose URL list is empty throws at get(0).
                SimpleOpenDap simpleOpenDap = new SimpleOpenDap(allChildren.get(0));

                Integer startLat = null;
                Integer startLon = null;
                Integer latLength = null;
                Integer lonLength = null;

                if(waypoints != null) {
                    // These indexes come from the first dataset and are reused for every dataset
                    // of the catalog, so all of them must share one lat/lon grid.
                    List<WaypointIndex> waypointIndexes = simpleOpenDap.getWaypointIndexes(waypoints);

                    startLat = waypointIndexes.get(0).getLatIndex();
                    startLon = waypointIndexes.get(0).getLonIndex();

                    // Both ends count, e.g. a start latitude index of 10 and an end index of 14
                    // give a length of 5.
                    latLength = waypointIndexes.get(1).getLatIndex() - startLat + 1;
                    lonLength = waypointIndexes.get(1).getLonIndex() - startLon + 1;

                }



                for(String url:allChildren) {

                    // Closes the previous reader before opening the next; on the first pass this
                    // closes the one opened for the index lookup, and the last one is closed after
                    // the loop.
                    simpleOpenDap.close();
                    simpleOpenDap = new SimpleOpenDap(url);
                    Array latArray;
                    Array lonArray;
                    if(waypoints != null) {
                         latArray = simpleOpenDap.read1DFloat("lat", startLat, latLength);
                         lonArray = simpleOpenDap.read1DFloat("lon", startLon, lonLength);
                    } else {
                        latArray = simpleOpenDap.read1DFloat("lat");
                        lonArray = simpleOpenDap.read1DFloat("lon");

                    }

                    Map<String, Array> variableArrays = new HashMap<>(variableNames.length);
                    for(String variableName:variableNames) {
                        Array array;
                        if(waypoints != null) {
                            array = simpleOpenDap.read3DFloatData(variableName, startLat, latLength, startLon, lonLength);
                        }  else {
                            array = simpleOpenDap.read3DFloatData(variableName);
                        }


                        variableArrays.put(variableName, array);
                    }

                    // One date per dataset, so every row from it carries the same day in
                    // yyyy-MM-dd form.
                    Date time = simpleOpenDap.getTime();



                    for(int lati = 0; lati < latArray.getSize(); lati++) {



                        // Latitude is read once per grid row; longitude is read only when a cell
                        // is actually written.
                        Number dataLat = SimpleOpenDap.getValue1D(latArray, lati);

                        for (int longi = 0; longi < lonArray.getSize(); longi++) {

                            List<String> data = new ArrayList<>();
                            boolean goodData = false;
                            for(String variableName:variableNames) {
                                String dataForVar = SimpleOpenDap.getValue(variableArrays.get(variableName), lati, longi).toString();
                                data.add(dataForVar);

                                // A cell counts when any variable has text other than NaN (any
                                // case) or empty, e.g. values NaN and 2 give a row ending NaN,2,
                                // while NaN and NaN give no row.
                                goodData = goodData || (dataForVar != null && !dataForVar.equalsIgnoreCase("NaN") && !dataForVar.equals(""));
                            }

                            if(goodData) {


                                Number dataLon = SimpleOpenDap.getValue1D(lonArray, longi);
                                writer.write(simpleDateFormat.format(time));
                                writer.write(",");
                                writer.write(dataLat.toString());
                                writer.write(",");
                                writer.write(dataLon.toString());

                                for(String datum:data) {
                                    writer.write(",");
                                    writer.write(datum);
                                }

                                writer.write("\n");
                            }
                        }

                    }

                    // files is incremented after logging, so the first dataset logs as 0 of
                    // totalFiles.
                    log.info("catalog: " + child.getName() + " file: " + files + " of " + totalFiles);
                    files++;
                }
                simpleOpenDap.close();
                writer.flush();
            } finally {
                writer.close();
            }

            // Zipping runs after the finally block has closed the writer, so the whole CSV is
            // compressed.
            zip(fileName);
        }

    }



    /**
     * Adds the file to fileName.zip with deflate at best compression, then deletes the plain CSV
     * so only the archive remains.
     */
    private static void zip(String fileName) throws IOException, ZipException {
        ZipFile zipfile = new ZipFile(fileName + ".zip");
        File inputFile = new File(fileName);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(ZipOutputStream.DEFLATED);
        parameters.setCompressionLevel(Deflater.BEST_COMPRESSION);
        zipfile.addFile(inputFile, parameters);


        inputFile.delete();
    }
}
