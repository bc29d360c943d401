/*
 * Runs one fixed bounding-box extraction of Chl_MIM and quality_level from a hard-coded catalog,
 * over every file name (pattern .*), then exits.
 */
package aims.netcdf;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import net.lingala.zip4j.exception.ZipException;

import opendap.dap.DAP2Exception;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.ma2.InvalidRangeException;

public class EntireGBRDowload {

    private static Logger log;

    public static void main(String[] args) throws IOException, DAP2Exception, InvalidRangeException,
            IntrospectionException, InvocationTargetException, IllegalAccessException, JDOMException,
            ClassNotFoundException, ZipException {

        String catalogUrl = "http://ereeftds.bom.gov.au/ereefs/tds/catalog/ereef/mwq/P1D/catalog.xml";
        String[] variableNames = new String[] {"Chl_MIM", "quality_level"};

        // North is the less negative latitude and west the smaller longitude; the values stay
        // strings here and BoundingBoxExtractor parses them as floats.
        String north = "-14.6";
        String south = "-17.0749";
        String east = "146.5";
        String west = "145.075";

        String fileNamePattern = ".*";

       log = LoggerFactory.getLogger(SimpleOpenDap.class);

        new BoundingBoxExtractor().getData(catalogUrl,fileNamePattern, variableNames, north, south, east, west);

        // Ends the JVM with status 0 once the extraction returns, even if library threads are
        // still running.
        System.exit(0);

    }
}
