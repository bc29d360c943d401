/*
 * Walks a THREDDS catalog XML tree and collects OPeNDAP URLs of its .nc files. init parses one
 * catalog and keeps direct datasets whose names match the pattern. For each catalogRef it builds
 * and initialises a child catalog, then adds the child's short URLs prefixed with the child's
 * folder. Full URLs are made by swapping "/catalog/" for "/dodsC/" in the directory and appending
 * each short URL. Because of this recursion, the whole tree is fetched before init returns.
 */
package aims.textbased;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.util.IteratorIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreddsCatalog implements Serializable {

    private static Logger log = LoggerFactory.getLogger(ThreddsCatalog.class);

    /**
     * Paths relative to this catalog's directory; for example, a child titled "2002" that lists
     * "x.nc" adds "2002/x.nc".
     */
    private List<String> shortUrls;
    private List<String> fullUrls;
    /**
     * Directory of the catalog URL, including its trailing slash; child catalog URLs and the dodsC
     * base are built from it.
     */
    private String path;
    public List<ThreddsCatalog> children;
    private String name;
    private String fileNamePattern;

    public static void main(String[] args) throws IOException, JDOMException {
        ThreddsCatalog threddsCatalog = new ThreddsCatalog();
        threddsCatalog.init("http://dapds00.nci.org.au/thredds/catalog/fx3/gbr4/catalog.xml", ".*", true);
        for (String u : threddsCatalog.getFullUrls()) {
            log.info(u);
        }
    }

    public String getName() {
        return name;
    }

    public void init(String baseUrl, String fileNamePattern, boolean root) throws IOException, JDOMException {
        log.info("Catalog " + baseUrl);
        path = getPath(baseUrl);
        this.fileNamePattern = fileNamePattern;
        // findUrls must run first because it fills shortUrls, which the loop below reads.
        findUrls(baseUrl);
        fullUrls = new ArrayList<String>();
        String dodsPath = path.replace("/catalog/", "/dodsC/");
        for (String shortUrl : shortUrls) {
            fullUrls.add(dodsPath + shortUrl);
        }
        // root only controls logging; children build fullUrls too, but their parent reads only
        // their shortUrls.
        if (root) {
            log.info(fullUrls.size() + " files found. Here are the first 10.");
            int count = 0;
            for (String s : fullUrls) {
                log.info(s);
                if (count++ > 10)
                    break;
            }
        }


    }


    public List<ThreddsCatalog> getChildren() {
        return children;
    }

    private String getPath(String baseUrl) {
        int slash = baseUrl.lastIndexOf('/');
        return baseUrl.substring(0, slash + 1);
    }

    private void findUrls(String url) throws JDOMException, IOException {
        shortUrls = new ArrayList<String>();

        SAXBuilder jdomBuilder = new SAXBuilder();
        // catalogs are fetched remotely, so external entities are not resolved
        jdomBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        jdomBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        jdomBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document jdomDocument = jdomBuilder.build(url);
        Element rootElement = jdomDocument.getRootElement();
        findName(rootElement);
        findDirectUrls(rootElement);
        findIndirectUrls(rootElement);

    }

    private void findName(Element rootElement) throws IOException, JDOMException {
        // The name comes from the first dataset child in the root's default namespace.
        Element dataset = rootElement.getChild("dataset", rootElement.getNamespace(""));
        name = dataset.getAttribute("name").getValue();
    }

    private void findIndirectUrls(Element rootElement) throws IOException, JDOMException {
        children = new ArrayList<ThreddsCatalog>();
        IteratorIterable<Element> catalogs = rootElement.getDescendants(new ElementFilter("catalogRef"));
        for (Element catalog : catalogs) {
            Namespace xlink = catalog.getNamespace("xlink");

            // A catalogRef without an xlink:title is skipped; the title, not the href, is used as
            // the child folder.
            Attribute titleAtt = catalog.getAttribute("title", xlink);
            if (titleAtt == null)
                continue;

            String childCatPath = titleAtt.getValue();
            String childCatalog = path + childCatPath + "/catalog.xml";
            ThreddsCatalog threddsCatalog = new ThreddsCatalog();
            threddsCatalog.init(childCatalog, fileNamePattern, false);
            children.add(threddsCatalog);
            List<String> childCatUrls = threddsCatalog.shortUrls;
            for (String url : childCatUrls) {

                shortUrls.add(childCatPath + "/" + url);
            }

        }
    }

    private void findDirectUrls(Element rootElement) {
        // getDescendants searches every depth, so nested datasets are included, and this filter
        // matches the element name in any namespace.
        IteratorIterable<Element> datasets = rootElement.getDescendants(new ElementFilter("dataset"));
        for (Element dataset : datasets) {
            Attribute nameAtt = dataset.getAttribute("name");
            if (nameAtt == null)
                continue;
            String name = nameAtt.getValue();
            if (!name.endsWith(".nc"))
                continue;
            // String.matches needs the whole name to match, so ".*" accepts every .nc file.
            if (!name.matches(fileNamePattern))
                continue;
            shortUrls.add(name);

        }
    }

    public List<String> getFullUrls() {
        return fullUrls;
    }

    public void deleteUrls(Integer processed) {
        int size = fullUrls.size();
        fullUrls = new ArrayList<String>(fullUrls.subList(processed, size));
    }
}
