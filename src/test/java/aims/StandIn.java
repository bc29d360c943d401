/*
 * Launches the HTTP server in stubs/ThreddsStandIn.java as a child JVM and gives tests URLs and
 * files that point into its data. The constructor copies stubs/data under the given folder, picks
 * a port and waits for the child's log to report it is serving. catalog, dods, file and read all
 * address that copy, and stop ends the process.
 */
package aims;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/**
 * Starts stubs/ThreddsStandIn.java in a child JVM on a free port, over a copy of stubs/data that a
 * test may break and mend.
 */
public class StandIn {

    public static final String JAVA = System.getProperty("java.home") + "/bin/java";
    public static final String CLASSPATH = System.getProperty("java.class.path");

    private final File data;
    private final Process process;
    private final int port;

    public StandIn(File folder) throws Exception {
        data = new File(folder, "data");
        Path source = Path.of("stubs/data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields each folder before its contents, and copying a folder only
                // creates it empty, so the tree is rebuilt top down. The first path relativizes to
                // the empty string, which makes the data folder itself.
                Files.copy(path, data.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system choose a free port. The port is read and the socket released so
        // that the child can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = new File(folder, "stand-in.log");
        process = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/ThreddsStandIn.java", data.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms for the word main prints once the server has started, for at
        // most 600 tries (about a minute). If the word never appears, the constructor returns
        // anyway.
        for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("serving"); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The catalog URL of a folder under the data, e.g. "ereef/mwq/P1D".
     */
    public String catalog(String rel) {
        return "http://localhost:" + port + "/thredds/catalog/" + rel + "/catalog.xml";
    }

    public String dods(String rel) {
        return "http://localhost:" + port + "/thredds/dodsC/" + rel;
    }

    public File file(String rel) {
        return new File(data, rel);
    }

    /**
     * A whole variable, read from the file itself.
     */
    public Array read(String rel, String variable) throws IOException {
        // Reads the file directly with netcdf-java, not through the server, so tests can compare
        // what the server answered with the file's own values.
        NetcdfFile nc = NetcdfFile.open(file(rel).getPath());
        try {
            return nc.findVariable(variable).read();
        } finally {
            nc.close();
        }
    }

    public void stop() {
        process.destroy();
    }
}
