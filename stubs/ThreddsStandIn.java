/*
 * A stand-in for a THREDDS Data Server, so that opendapreader can run on a machine that reaches
 * none. It is not the real server: it serves the netCDF files under one folder, for any path
 * prefix, with only what opendapreader asks for:
 *   <prefix>/catalog/<rel>/catalog.xml      a THREDDS catalog of folder <rel>
 *   <prefix>/dodsC/<rel>/<file>.nc.dds|.das|.dods|.ascii[?constraint]   OPeNDAP DAP2 answers
 * Every answer is computed from the files with netcdf-java; a file it cannot read gets an error.
 *
 * Run: java -cp target/opendapreader.jar stubs/ThreddsStandIn.java <dataFolder> <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class ThreddsStandIn {

    private static final Pattern PROJECTION = Pattern.compile("([^\\[]+)((?:\\[[^\\]]*\\])*)");
    private static final Pattern RANGE = Pattern.compile("\\[(\\d+)(?::(\\d+))?(?::(\\d+))?\\]");

    private final File root;

    public ThreddsStandIn(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        ThreddsStandIn standIn = new ThreddsStandIn(new File(args[0]));
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("THREDDS stand-in serving " + standIn.root + " on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String constraint = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + constraint));
        try {
            int catalog = path.indexOf("/catalog/");
            int dods = path.indexOf("/dodsC/");
            if (dods >= 0 && (catalog < 0 || dods < catalog)) {
                String rel = path.substring(dods + "/dodsC/".length());
                int dot = rel.lastIndexOf('.');
                dap(exchange, new File(root, rel.substring(0, dot)), rel.substring(dot + 1), constraint);
            } else if (catalog >= 0 && path.endsWith("/catalog.xml")) {
                String rel = path.substring(catalog + "/catalog/".length(), path.length() - "catalog.xml".length());
                send(exchange, 200, "text/xml", null, catalog(new File(root, rel), rel));
            } else {
                send(exchange, 404, "text/plain", null, "Not found: " + path);
            }
        } catch (Exception e) {
            String message = e.toString().replace("\"", "'");
            send(exchange, 500, "text/plain", "dods-error", "Error {\n    code = 500;\n    message = \"" + message + "\";\n};\n");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String description, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("XDODS-Server", "opendap/3.7");
        if (description != null) {
            exchange.getResponseHeaders().set("Content-Description", description);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    /**
     * A dataset per .nc file and a catalogRef per subfolder, both in name order.
     */
    private static String catalog(File folder, String rel) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null) {
            throw new IOException("No folder " + folder);
        }
        Arrays.sort(entries);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.1\">\n"
                + "  <service name=\"dap\" serviceType=\"OPENDAP\" base=\"/dodsC/\"/>\n"
                + "  <dataset name=\"" + folder.getName() + "\" ID=\"" + rel + "\">\n"
                + "    <metadata inherited=\"true\"><serviceName>dap</serviceName></metadata>\n");
        for (File entry : entries) {
            String name = entry.getName();
            if (entry.isDirectory()) {
                xml.append("    <catalogRef xlink:href=\"").append(name).append("/catalog.xml\" xlink:title=\"")
                        .append(name).append("\" name=\"\"/>\n");
            } else if (name.endsWith(".nc")) {
                xml.append("    <dataset name=\"").append(name).append("\" urlPath=\"").append(rel).append(name).append("\"/>\n");
            }
        }
        return xml.append("  </dataset>\n</catalog>\n").toString();
    }

    private static void dap(HttpExchange exchange, File file, String suffix, String constraint) throws Exception {
        NetcdfFile nc = NetcdfFile.open(file.getPath());
        try {
            switch (suffix) {
                case "dds":
                    send(exchange, 200, "text/plain", "dods-dds", dds(nc, file.getName(), projections(nc, constraint)));
                    break;
                case "das":
                    send(exchange, 200, "text/plain", "dods-das", das(nc));
                    break;
                case "dods":
                    send(exchange, 200, "application/octet-stream", "dods-data", dods(nc, file.getName(), projections(nc, constraint)));
                    break;
                case "ascii":
                    send(exchange, 200, "text/plain", "dods-ascii", ascii(nc, file.getName(), projections(nc, constraint)));
                    break;
                default:
                    send(exchange, 404, "text/plain", null, "Unknown answer ." + suffix);
            }
        } finally {
            nc.close();
        }
    }

    /**
     * One projection: a variable, the section asked for, and whether it goes out as a Grid.
     */
    private static class Projection {
        final Variable variable;
        final List<Range> ranges;
        final boolean grid;

        Projection(Variable variable, List<Range> ranges, boolean grid) {
            this.variable = variable;
            this.ranges = ranges;
            this.grid = grid;
        }
    }

    /**
     * Every variable for an empty constraint, else each comma-separated name[start:stride:stop]...
     * A name Grid.member projects that member alone.
     */
    private static List<Projection> projections(NetcdfFile nc, String constraint) throws Exception {
        List<Projection> projections = new ArrayList<>();
        if (constraint.isEmpty()) {
            for (Variable variable : nc.getVariables()) {
                projections.add(new Projection(variable, variable.getRanges(), isGrid(nc, variable)));
            }
            return projections;
        }
        // Only projections are parsed here. A DAP2 selection clause after & ends as a 500 error,
        // whereas a real OPeNDAP server applies it.
        for (String term : constraint.split(",")) {
            Matcher matcher = PROJECTION.matcher(term.trim());
            if (!matcher.matches() || !matcher.group(2).matches("(" + RANGE.pattern() + ")*")) {
                throw new IllegalArgumentException("Bad constraint " + term);
            }
            String name = matcher.group(1);
            boolean member = name.contains(".");
            Variable variable = nc.findVariable(name.substring(name.lastIndexOf('.') + 1));
            if (variable == null) {
                throw new IllegalArgumentException("No variable " + name);
            }
            List<Range> ranges = new ArrayList<>(variable.getRanges());
            Matcher range = RANGE.matcher(matcher.group(2));
            for (int i = 0; range.find(); i++) {
                int start = Integer.parseInt(range.group(1));
                int stride = range.group(3) == null ? 1 : Integer.parseInt(range.group(2));
                String stop = range.group(3) != null ? range.group(3) : range.group(2);
                ranges.set(i, new Range(start, stop == null ? start : Integer.parseInt(stop), stride));
            }
            projections.add(new Projection(variable, ranges, !member && isGrid(nc, variable)));
        }
        return projections;
    }

    /**
     * A variable is a Grid when each of its dimensions has a coordinate variable and it is none.
     */
    private static boolean isGrid(NetcdfFile nc, Variable variable) {
        if (variable.isCoordinateVariable() || variable.getRank() == 0) {
            return false;
        }
        for (Dimension dimension : variable.getDimensions()) {
            if (nc.findVariable(dimension.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The coordinate variable of each dimension with the projection's range on it.
     */
    private static List<Projection> maps(NetcdfFile nc, Projection projection) {
        List<Projection> maps = new ArrayList<>();
        List<Dimension> dimensions = projection.variable.getDimensions();
        for (int i = 0; i < dimensions.size(); i++) {
            Variable map = nc.findVariable(dimensions.get(i).getName());
            maps.add(new Projection(map, List.of(projection.ranges.get(i)), false));
        }
        return maps;
    }

    private static String dds(NetcdfFile nc, String name, List<Projection> projections) throws Exception {
        StringBuilder dds = new StringBuilder("Dataset {\n");
        for (Projection projection : projections) {
            if (projection.grid) {
                dds.append("    Grid {\n     ARRAY:\n");
                declare(dds, "        ", projection);
                dds.append("     MAPS:\n");
                for (Projection map : maps(nc, projection)) {
                    declare(dds, "        ", map);
                }
                dds.append("    } ").append(projection.variable.getShortName()).append(";\n");
            } else {
                declare(dds, "    ", projection);
            }
        }
        return dds.append("} ").append(name).append(";\n").toString();
    }

    private static void declare(StringBuilder dds, String indent, Projection projection) throws Exception {
        Variable variable = projection.variable;
        dds.append(indent).append(dapType(variable.getDataType())).append(' ').append(variable.getShortName());
        for (int i = 0; i < projection.ranges.size(); i++) {
            dds.append('[').append(variable.getDimension(i).getName()).append(" = ")
                    .append(projection.ranges.get(i).length()).append(']');
        }
        dds.append(";\n");
    }

    private static String dapType(DataType type) {
        switch (type) {
            case FLOAT:
                return "Float32";
            case DOUBLE:
                return "Float64";
            case INT:
                return "Int32";
            case SHORT:
                return "Int16";
            case STRING:
                return "String";
            default:
                // DAP2 also has Byte, UInt16 and UInt32, which a real OPeNDAP server uses for such
                // variables and attributes. This stub fails the whole answer with a 500 instead.
                throw new IllegalArgumentException("No DAP2 type for " + type);
        }
    }

    private static String das(NetcdfFile nc) {
        StringBuilder das = new StringBuilder("Attributes {\n");
        for (Variable variable : nc.getVariables()) {
            attributes(das, variable.getShortName(), variable.getAttributes());
        }
        attributes(das, "NC_GLOBAL", nc.getGlobalAttributes());
        return das.append("}\n").toString();
    }

    private static void attributes(StringBuilder das, String name, List<Attribute> attributes) {
        das.append("    ").append(name).append(" {\n");
        for (Attribute attribute : attributes) {
            das.append("        ").append(dapType(attribute.getDataType())).append(' ').append(attribute.getName()).append(' ');
            for (int i = 0; i < attribute.getLength(); i++) {
                if (i > 0) {
                    das.append(", ");
                }
                if (attribute.isString()) {
                    das.append('"').append(attribute.getStringValue(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                } else {
                    das.append(attribute.getNumericValue(i));
                }
            }
            das.append(";\n");
        }
        das.append("    }\n");
    }

    /**
     * The DDS of the projections, "Data:", then each array in XDR: its length twice, then its
     * values, big-endian, Int16 widened to four bytes. A Grid sends its array, then its maps.
     */
    private static byte[] dods(NetcdfFile nc, String name, List<Projection> projections) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((dds(nc, name, projections) + "Data:\n").getBytes(StandardCharsets.UTF_8));
        DataOutputStream out = new DataOutputStream(bytes);
        for (Projection projection : projections) {
            xdr(out, projection);
            if (projection.grid) {
                for (Projection map : maps(nc, projection)) {
                    xdr(out, map);
                }
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The DDS of the projections, a line of dashes, then each array as text: its heading, its
     * values (more than one dimension: a line per row of the last one, labelled with the other
     * indexes) and a blank line. A Grid sends its array, then its maps, each named Grid.member.
     */
    private static String ascii(NetcdfFile nc, String name, List<Projection> projections) throws Exception {
        StringBuilder ascii = new StringBuilder(dds(nc, name, projections)).append("---------------------------------------------\n");
        for (Projection projection : projections) {
            String prefix = projection.grid ? projection.variable.getShortName() + "." : "";
            text(ascii, prefix, projection);
            if (projection.grid) {
                for (Projection map : maps(nc, projection)) {
                    text(ascii, prefix, map);
                }
            }
        }
        return ascii.toString();
    }

    private static void text(StringBuilder ascii, String prefix, Projection projection) throws Exception {
        Array array = projection.variable.read(new Section(projection.ranges));
        int[] shape = array.getShape();
        ascii.append(prefix).append(projection.variable.getShortName());
        for (int length : shape) {
            ascii.append('[').append(length).append(']');
        }
        int row = shape[shape.length - 1];
        IndexIterator values = array.getIndexIterator();
        for (int i = 0; values.hasNext(); i++) {
            if (i % row == 0) {
                ascii.append('\n');
                String label = "";
                for (int rest = i / row, d = shape.length - 2; d >= 0; rest /= shape[d], d--) {
                    label = "[" + rest % shape[d] + "]" + label;
                }
                ascii.append(label.isEmpty() ? "" : label + ", ");
            } else {
                ascii.append(", ");
            }
            ascii.append(values.next());
        }
        ascii.append("\n\n");
    }

    private static void xdr(DataOutputStream out, Projection projection) throws Exception {
        Array array = projection.variable.read(new Section(projection.ranges));
        out.writeInt((int) array.getSize());
        out.writeInt((int) array.getSize());
        DataType type = projection.variable.getDataType();
        for (IndexIterator values = array.getIndexIterator(); values.hasNext(); ) {
            if (type == DataType.FLOAT) {
                out.writeFloat(values.getFloatNext());
            } else if (type == DataType.DOUBLE) {
                out.writeDouble(values.getDoubleNext());
            } else if (type == DataType.INT || type == DataType.SHORT) {
                out.writeInt(values.getIntNext());
            } else {
                // As in dapType, any type other than Float32, Float64, Int32 or Int16 fails here.
                // A real server would also send byte and unsigned variables.
                throw new IllegalArgumentException("Cannot send " + type);
            }
        }
    }
}
