// Stand-in for the OLAP engine: a catalog read from a schema XML and the fact CSV it names.
package mondrian.olap4j;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.olap4j.OlapException;
import org.olap4j.impl.ArrayNamedListImpl;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.metadata.Schema;
import org.olap4j.metadata.Catalog;
import org.pentaho.agilebi.modeler.models.annotations.ModelAnnotationGroupXmlReader;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.action.mondrian.catalog.MondrianCatalogHelper;
import org.pentaho.platform.repository.solution.filebased.SolutionRepositoryVfsFileObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The loaded catalog: its name, schema resource and cubes. Loaded models are cached by resource in the host's
 * catalog cache region (so the host's publish, which clears its caches, makes the next connection load again).
 */
public class OlapModel {

    final String resource;
    final String name;
    final List<OlapCube> cubes = new ArrayList<OlapCube>();
    /** The catalog's schema, made by the first connection that asks for it. */
    Schema schema;

    static synchronized OlapModel get(String resource) throws OlapException {
        ICacheManager cache = PentahoSystem.getCacheManager(null);
        OlapModel model = (OlapModel) cache.getFromRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, resource);
        if (model == null) {
            model = new OlapModel(resource);
            cache.putInRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, resource, model);
        }
        return model;
    }

    static synchronized void flush(String resource) {
        PentahoSystem.getCacheManager(null).removeFromRegionCache(MondrianCatalogHelper.MONDRIAN_CATALOG_CACHE_REGION, resource);
    }

    private OlapModel(String resource) throws OlapException {
        this.resource = resource;
        Document doc;
        try (InputStream in = open(resource)) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            applySavedAnnotations(doc);
        } catch (Exception e) {
            throw new OlapException("Cannot read schema " + resource + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        name = root.getAttribute("name");
        for (Element c : children(root, "Cube")) {
            cubes.add(new OlapCube(this, c, readCsv(c.getAttribute("data"))));
        }
    }

    /**
     * As the host does when it opens a catalog: the model annotations saved for it in the repository
     * (/etc/mondrian/<catalog>/annotations.xml, the catalog named as the schema) change the schema first.
     */
    private static void applySavedAnnotations(Document doc) throws Exception {
        SolutionRepositoryVfsFileObject saved = new SolutionRepositoryVfsFileObject(
            "/etc/mondrian/" + doc.getDocumentElement().getAttribute("name") + "/annotations.xml");
        if (saved.exists()) {
            try (InputStream in = saved.getInputStream()) {
                new ModelAnnotationGroupXmlReader().readModelAnnotationGroup(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)).applyAnnotations(doc);
            }
        }
    }

    static InputStream open(String resource) throws OlapException {
        InputStream in = OlapModel.class.getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource);
        if (in == null) {
            throw new OlapException("Resource not found: " + resource);
        }
        return in;
    }

    /** Fact table: the header (first line not starting with '#') and the rows, split at commas. */
    static List<String[]> readCsv(String resource) throws OlapException {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(open(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split(",", -1));
                }
            }
        } catch (java.io.IOException e) {
            throw new OlapException("Cannot read " + resource, e);
        }
        return rows;
    }

    /** JDBC type of a CSV column: INTEGER or DOUBLE when every value is such a number, else VARCHAR. */
    static int columnType(List<String[]> rows, int col) {
        int type = Types.INTEGER;
        for (String[] row : rows) {
            String v = row[col];
            if (v.matches("-?\\d{1,18}")) {
                continue;
            }
            if (v.matches("-?\\d*\\.\\d+([eE]-?\\d+)?")) {
                type = Types.DOUBLE;
            } else {
                return Types.VARCHAR;
            }
        }
        return type;
    }

    /** Typed value of a CSV cell for a column of the given JDBC type. */
    static Object typed(String v, int type) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        switch (type) {
            case Types.INTEGER:
                return Long.valueOf(v);
            case Types.DOUBLE:
                return Double.valueOf(v);
            default:
                return v;
        }
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String attr(Element e, String name) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? null : v;
    }

    OlapCube cube(String cubeName) {
        for (OlapCube c : cubes) {
            if (c.getName().equalsIgnoreCase(cubeName)) {
                return c;
            }
        }
        return null;
    }

    /** A named list of metadata elements, cubes, schemas or catalogs. */
    static class NList<T> extends ArrayNamedListImpl<T> {
        private static final long serialVersionUID = 1L;

        NList() {
        }

        NList(List<? extends T> items) {
            super(items);
        }

        @Override
        public String getName(Object element) {
            if (element instanceof MetadataElement) {
                return ((MetadataElement) element).getName();
            }
            if (element instanceof Schema) {
                return ((Schema) element).getName();
            }
            if (element instanceof Catalog) {
                return ((Catalog) element).getName();
            }
            return String.valueOf(element);
        }
    }
}
