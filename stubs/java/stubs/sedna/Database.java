// Stand-in for a Sedna database (no registry serves the server): its documents, collections,
// indexes and users, the statements and XQuery (by Saxon-HE) run on them, and their files.
package stubs.sedna;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.Resource;
import net.sf.saxon.resource.ExplicitCollection;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.trans.XPathException;

/**
 * A started database. A transaction works on a copy of the committed data taken at begin; commit
 * writes the copy to the database folder and makes it the committed data. The folder holds one
 * file per document and catalog.xml naming the documents, collections, indexes and users.
 */
class Database {

    static final String ERROR = "SEDNA Message: ERROR\n";
    /**
     * Base URI of queries; collection("c") is resolved against it.
     */
    private static final String BASE = "sedna:/";
    /**
     * A name in a statement: a string literal in double or single quotes.
     */
    private static final String NAME = "(\"[^\"]*\"|'[^']*')";

    /**
     * The documents, collections, indexes and users at one moment. Documents are immutable trees,
     * so a copy shares them.
     */
    static class Data {

        Map<String, XdmNode> documents = new LinkedHashMap<String, XdmNode>();
        Map<String, Map<String, XdmNode>> collections = new LinkedHashMap<String, Map<String, XdmNode>>();
        /**
         * Index name to object_type, object_name, as_type, on_path and by_path.
         */
        Map<String, String[]> indexes = new LinkedHashMap<String, String[]>();
        Map<String, String> users = new LinkedHashMap<String, String>();

        Data copy() {
            Data copy = new Data();
            copy.documents.putAll(documents);
            for (Map.Entry<String, Map<String, XdmNode>> c : collections.entrySet()) {
                copy.collections.put(c.getKey(), new LinkedHashMap<String, XdmNode>(c.getValue()));
            }
            copy.indexes.putAll(indexes);
            copy.users.putAll(users);
            return copy;
        }
    }

    /**
     * The structure summary below a node: "kind name" to the summary below it.
     */
    private static class Summary extends LinkedHashMap<String, Summary> {
    }

    /**
     * The data of the transaction running on this thread, for collection().
     */
    private static final ThreadLocal<Data> CURRENT = new ThreadLocal<Data>();

    private final Processor processor;
    private final File dir;
    private Data data = new Data();
    /**
     * The sockets of the sessions connected to this database, closed when it stops.
     */
    final Set<java.net.Socket> sessions = Collections.synchronizedSet(new HashSet<java.net.Socket>());

    /**
     * Reads the database from its folder.
     */
    Database(Processor processor, File dir) throws SaxonApiException {
        this.processor = processor;
        this.dir = dir;
        DocumentBuilder builder = processor.newDocumentBuilder();
        XdmNode catalog = builder.build(new File(dir, "catalog.xml")).children("catalog").iterator().next();
        for (XdmNode d : catalog.children("document")) {
            data.documents.put(d.attribute("name"), builder.build(new File(dir, d.attribute("file"))));
        }
        for (XdmNode c : catalog.children("collection")) {
            Map<String, XdmNode> documents = new LinkedHashMap<String, XdmNode>();
            for (XdmNode d : c.children("document")) {
                documents.put(d.attribute("name"), builder.build(new File(dir, d.attribute("file"))));
            }
            data.collections.put(c.attribute("name"), documents);
        }
        for (XdmNode i : catalog.children("index")) {
            data.indexes.put(i.attribute("name"), new String[] {i.attribute("object_type"), i.attribute("object_name"),
                i.attribute("as_type"), i.attribute("on_path"), i.attribute("by_path")});
        }
        for (XdmNode u : catalog.children("user")) {
            data.users.put(u.attribute("name"), u.attribute("password"));
        }
        // The same finder serves every database: it reads the data of the running query.
        processor.getUnderlyingConfiguration().setCollectionFinder((context, uri) -> {
            String name = name(uri);
            Map<String, XdmNode> documents = CURRENT.get().collections.get(name);
            if (documents == null) {
                throw new XPathException("There is no collection '" + name + "'");
            }
            List<Resource> resources = new ArrayList<Resource>();
            for (XdmNode d : documents.values()) {
                resources.add(new XmlResource(d.getUnderlyingNode()));
            }
            return new ExplicitCollection(processor.getUnderlyingConfiguration(), uri, resources);
        });
    }

    /**
     * Makes the folder of a new database, whose only user is SYSTEM with password MANAGER.
     */
    static void create(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        Files.writeString(new File(dir, "catalog.xml").toPath(), "<catalog><user name=\"SYSTEM\" password=\"MANAGER\"/></catalog>");
    }

    synchronized boolean authenticate(String user, String password) {
        return password.equals(data.users.get(user));
    }

    /**
     * A copy of the committed data for a new transaction.
     */
    synchronized Data begin() {
        return data.copy();
    }

    /**
     * Writes the transaction's data to the folder and makes it the committed data.
     */
    synchronized void commit(Data work) throws IOException, SaxonApiException {
        for (File f : dir.listFiles()) {
            Files.delete(f.toPath());
        }
        StringBuilder catalog = new StringBuilder("<catalog>");
        int files = 0;
        for (Map.Entry<String, XdmNode> d : work.documents.entrySet()) {
            catalog.append("<document name=").append(quote(d.getKey())).append(" file=\"").append(files).append(".xml\"/>");
            Files.writeString(new File(dir, files++ + ".xml").toPath(), serialize(d.getValue()));
        }
        for (Map.Entry<String, Map<String, XdmNode>> c : work.collections.entrySet()) {
            catalog.append("<collection name=").append(quote(c.getKey())).append(">");
            for (Map.Entry<String, XdmNode> d : c.getValue().entrySet()) {
                catalog.append("<document name=").append(quote(d.getKey())).append(" file=\"").append(files).append(".xml\"/>");
                Files.writeString(new File(dir, files++ + ".xml").toPath(), serialize(d.getValue()));
            }
            catalog.append("</collection>");
        }
        indexes(work, catalog);
        for (Map.Entry<String, String> u : work.users.entrySet()) {
            catalog.append("<user name=").append(quote(u.getKey())).append(" password=").append(quote(u.getValue())).append("/>");
        }
        Files.writeString(new File(dir, "catalog.xml").toPath(), catalog.append("</catalog>"));
        data = work;
    }

    /**
     * Loads a document: content is the Base64 of its bytes; names holds the document name and,
     * for a document of a collection, the collection name.
     */
    void load(Data work, String content, List<String> names) throws Exception {
        String name = names.get(0);
        Map<String, XdmNode> documents = work.documents;
        if (names.size() > 1) {
            documents = work.collections.get(names.get(1));
            if (documents == null) {
                throw new Exception(ERROR + "There is no collection '" + names.get(1) + "'");
            }
        }
        if (documents.containsKey(name)) {
            throw new Exception(ERROR + "The document '" + name + "' already exists");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(content);
            documents.put(name, processor.newDocumentBuilder().build(new StreamSource(new ByteArrayInputStream(bytes))));
        } catch (SaxonApiException e) {
            throw new Exception(ERROR + "The document '" + name + "' is not well-formed: " + e.getMessage());
        }
    }

    /**
     * Runs a statement on the transaction's data. The first item returned is "true" when the
     * statement has a result, the result items follow.
     */
    List<String> execute(Data work, String text) throws Exception {
        String[] g;
        if ((g = match("CREATE COLLECTION @", text)) != null) {
            absent(work.collections, g[0], "collection");
            work.collections.put(g[0], new LinkedHashMap<String, XdmNode>());
        } else if ((g = match("DROP COLLECTION @", text)) != null) {
            present(work.collections, g[0], "collection");
            work.collections.remove(g[0]);
            dropIndexes(work, "collection", g[0]);
        } else if ((g = match("DROP DOCUMENT @( IN COLLECTION @)?", text)) != null) {
            if (g[2] == null) {
                present(work.documents, g[0], "document");
                work.documents.remove(g[0]);
                dropIndexes(work, "document", g[0]);
            } else {
                present(work.collections, g[2], "collection");
                present(work.collections.get(g[2]), g[0], "document");
                work.collections.get(g[2]).remove(g[0]);
            }
        } else if ((g = match("CREATE INDEX @ ON (doc|collection)\\s*\\(\\s*@\\s*\\)(.*?) BY (.+?) AS (\\S+)", text)) != null) {
            absent(work.indexes, g[0], "index");
            String type = g[1].equalsIgnoreCase("doc") ? "document" : "collection";
            present(type.equals("document") ? work.documents : work.collections, g[2], type);
            if (!g[5].startsWith("xs:")) {
                throw new Exception(ERROR + "The index type '" + g[5] + "' is not an xs: atomic type");
            }
            work.indexes.put(g[0], new String[] {type, g[2], g[5], g[3].trim(), g[4]});
        } else if ((g = match("DROP INDEX @", text)) != null) {
            present(work.indexes, g[0], "index");
            work.indexes.remove(g[0]);
        } else if ((g = match("CREATE USER @ WITH PASSWORD @", text)) != null) {
            absent(work.users, g[0], "user");
            work.users.put(g[0], g[1]);
        } else if ((g = match("ALTER USER @ WITH PASSWORD @", text)) != null) {
            present(work.users, g[0], "user");
            work.users.put(g[0], g[1]);
        } else if ((g = match("DROP USER @", text)) != null) {
            present(work.users, g[0], "user");
            work.users.remove(g[0]);
        } else {
            return query(work, text);
        }
        return Collections.singletonList("false");
    }

    /**
     * Evaluates XQuery, with doc() reading stored and system documents and collection() the
     * documents of a collection.
     */
    private List<String> query(final Data work, String text) throws Exception {
        List<String> items = new ArrayList<String>();
        items.add("true");
        CURRENT.set(work);
        try {
            XQueryCompiler compiler = processor.newXQueryCompiler();
            compiler.setBaseURI(new java.net.URI(BASE));
            XQueryEvaluator evaluator = compiler.compile(text).load();
            evaluator.setResourceResolver(request -> document(work, name(request.uri)));
            for (XdmItem item : evaluator.evaluate()) {
                XdmNode node = item.isNode() ? (XdmNode) item : null;
                if (node != null && node.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
                    items.add(node.getNodeName() + "=" + quote(node.getStringValue()));
                } else {
                    items.add(node != null ? serialize(node) : item.getStringValue());
                }
            }
        } catch (SaxonApiException e) {
            throw new Exception(ERROR + e.getMessage());
        } finally {
            CURRENT.remove();
        }
        return items;
    }

    /**
     * doc(name): a stored standalone document or a system document generated from the data.
     */
    private Source document(Data work, String name) throws XPathException {
        XdmNode stored = work.documents.get(name);
        if (stored != null) {
            return stored.getUnderlyingNode();
        }
        StringBuilder xml = new StringBuilder();
        if (name.equals("$documents")) {
            xml.append("<documents>");
            for (String d : work.documents.keySet()) {
                xml.append("<document name=").append(quote(d)).append("/>");
            }
            for (Map.Entry<String, Map<String, XdmNode>> c : work.collections.entrySet()) {
                xml.append("<collection name=").append(quote(c.getKey())).append(">");
                for (String d : c.getValue().keySet()) {
                    xml.append("<document name=").append(quote(d)).append("/>");
                }
                xml.append("</collection>");
            }
            xml.append("</documents>");
        } else if (name.equals("$collections")) {
            xml.append("<collections>");
            for (String c : work.collections.keySet()) {
                xml.append("<collection name=").append(quote(c)).append("/>");
            }
            xml.append("</collections>");
        } else if (name.equals("$indexes")) {
            indexes(work, xml.append("<indexes>")).append("</indexes>");
        } else if (name.equals("$db_security_data")) {
            xml.append("<db_security_data><users>");
            for (Map.Entry<String, String> u : work.users.entrySet()) {
                xml.append("<user><user_name>").append(escape(u.getKey())).append("</user_name><user_psw>")
                    .append(escape(u.getValue())).append("</user_psw></user>");
            }
            xml.append("</users></db_security_data>");
        } else if (name.equals("$schema")) {
            xml.append("<schema>");
            for (Map.Entry<String, XdmNode> d : work.documents.entrySet()) {
                Summary summary = new Summary();
                summarize(d.getValue(), summary);
                write(summary, xml.append("<document name=").append(quote(d.getKey())).append("><document name=\"\">"));
                xml.append("</document></document>");
            }
            for (Map.Entry<String, Map<String, XdmNode>> c : work.collections.entrySet()) {
                Summary summary = new Summary();
                for (XdmNode d : c.getValue().values()) {
                    summarize(d, summary);
                }
                write(summary, xml.append("<collection name=").append(quote(c.getKey())).append("><document name=\"\">"));
                xml.append("</document></collection>");
            }
            xml.append("</schema>");
        } else {
            throw new XPathException("There is no document '" + name + "'");
        }
        try {
            return processor.newDocumentBuilder().build(new StreamSource(new StringReader(xml.toString()))).getUnderlyingNode();
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
    }

    /**
     * The name given to doc() or collection(), from the URI that Saxon resolved it to.
     */
    private static String name(String uri) {
        return uri.startsWith(BASE) ? java.net.URI.create(uri).getPath().substring(1) : uri;
    }

    /**
     * Adds the distinct paths below the node to the summary; whitespace-only text is left out.
     */
    private static void summarize(XdmNode node, Summary summary) {
        for (Axis axis : new Axis[] {Axis.ATTRIBUTE, Axis.CHILD}) {
            for (XdmNode child : (Iterable<XdmNode>) () -> node.axisIterator(axis)) {
                String key;
                if (child.getNodeKind() == XdmNodeKind.ELEMENT) {
                    key = "element " + child.getNodeName();
                } else if (child.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
                    key = "attribute " + child.getNodeName();
                } else if (child.getNodeKind() == XdmNodeKind.TEXT && !child.getStringValue().isBlank()) {
                    key = "text ";
                } else {
                    continue;
                }
                summarize(child, summary.computeIfAbsent(key, k -> new Summary()));
            }
        }
    }

    private static void write(Summary summary, StringBuilder xml) {
        for (Map.Entry<String, Summary> e : summary.entrySet()) {
            String kind = e.getKey().substring(0, e.getKey().indexOf(' '));
            xml.append('<').append(kind).append(" name=").append(quote(e.getKey().substring(kind.length() + 1))).append('>');
            write(e.getValue(), xml);
            xml.append("</").append(kind).append('>');
        }
    }

    private static StringBuilder indexes(Data work, StringBuilder xml) {
        for (Map.Entry<String, String[]> i : work.indexes.entrySet()) {
            String[] a = i.getValue();
            xml.append("<index name=").append(quote(i.getKey())).append(" object_type=").append(quote(a[0]))
                .append(" object_name=").append(quote(a[1])).append(" as_type=").append(quote(a[2]))
                .append(" on_path=").append(quote(a[3])).append(" by_path=").append(quote(a[4])).append("/>");
        }
        return xml;
    }

    private static void dropIndexes(Data work, String type, String name) {
        work.indexes.values().removeIf(a -> a[0].equals(type) && a[1].equals(name));
    }

    /**
     * The groups of the whole text matched against the pattern, where @ is a quoted name (given
     * without its quotes) and a space is any whitespace; null if it does not match. Keywords
     * match in any case.
     */
    private static String[] match(String pattern, String text) {
        Matcher m = Pattern.compile("(?is)\\s*" + pattern.replace("@", NAME).replace(" ", "\\s+") + "\\s*;?\\s*").matcher(text);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            String g = m.group(i + 1);
            boolean quoted = g != null && g.length() > 1 && (g.charAt(0) == '"' || g.charAt(0) == '\'');
            groups[i] = quoted ? g.substring(1, g.length() - 1) : g;
        }
        return groups;
    }

    private static void absent(Map<String, ?> map, String name, String what) throws Exception {
        if (map.containsKey(name)) {
            throw new Exception(ERROR + "The " + what + " '" + name + "' already exists");
        }
    }

    private static void present(Map<String, ?> map, String name, String what) throws Exception {
        if (!map.containsKey(name)) {
            throw new Exception(ERROR + "There is no " + what + " '" + name + "'");
        }
    }

    private String serialize(XdmNode node) throws SaxonApiException {
        Serializer serializer = processor.newSerializer();
        serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        return serializer.serializeNodeToString(node);
    }

    private static String quote(String value) {
        return "\"" + escape(value).replace("\"", "&quot;") + "\"";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
