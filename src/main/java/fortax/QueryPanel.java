package fortax;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import fortax.highlight.HighlightDelimiter;
import fortax.highlight.HighlightKeywordKit;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaSerializedResult;
import ru.ispras.sedna.driver.SednaStatement;

/**
 * Query tab of one connection: a query editor above its results, a status label and progress
 * bar that the main window shows while the tab is selected, and the tree of the database's
 * collections, documents, schema and indexes. Every database job runs here, one statement per
 * transaction; successes and failures go to the main window's log.
 */
public class QueryPanel extends javax.swing.JPanel {

    /**
     * Loads a document through the driver, in place of executing a statement's text.
     */
    private interface Load {

        void into(SednaStatement statement) throws DriverException, IOException;
    }

    private JTabbedPane tabs;
    private Connection connection;
    private String title;
    /**
     * The one model handed to the main window's tree; refresh empties and refills its root.
     */
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode root;
    /**
     * Users in the order of the last listUsers, which is the order of the list it filled.
     */
    private List<User> users = new ArrayList<User>();

    /**
     * Builds the tab and reads the database's structure into its tree.
     *
     * @param tabs the main window's tabs, which will hold this panel
     * @param connection an open connection
     * @throws DriverException declared for MainWindow.connect, which reports driver failures
     * while it sets up a tab
     */
    public QueryPanel(JTabbedPane tabs, Connection connection) throws DriverException {
        this.tabs = tabs;
        this.connection = connection;
        // Tab 0 is the Log tab, so the first query tab is number 1.
        title = connection.getDatabase() + " (" + tabs.getTabCount() + ")";
        root = new DefaultMutableTreeNode(new Database(connection.getDatabase()));
        treeModel = new DefaultTreeModel(root);
        initComponents();
        refresh();
    }

    private void initComponents() {
        splQuery = new javax.swing.JSplitPane();
        sclQuery = new javax.swing.JScrollPane();
        txtQuery = new javax.swing.JTextPane();
        sclResults = new javax.swing.JScrollPane();
        txtResults = new javax.swing.JTextArea();
        lblStatus = new javax.swing.JLabel();
        pgsStatus = new javax.swing.JProgressBar();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setLayout(new java.awt.BorderLayout());

        // The kit gives the editor a keyword-highlighting document; the listener marks the
        // brackets around the caret.
        txtQuery.setEditorKit(new HighlightKeywordKit());
        txtQuery.addCaretListener(new HighlightDelimiter(txtQuery));
        sclQuery.setViewportView(txtQuery);

        txtResults.setEditable(false);
        txtResults.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        sclResults.setViewportView(txtResults);

        splQuery.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splQuery.setDividerLocation(150);
        splQuery.setTopComponent(sclQuery);
        splQuery.setBottomComponent(sclResults);
        add(splQuery, java.awt.BorderLayout.CENTER);

        // The label and the bar are not laid out here: the main window puts them in its status
        // bar while this tab is selected.
        lblStatus.setText("Connected to " + connection.getDatabase() + ".");
    }

    public String getTitle() {
        return title;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return !connection.getSednaConnection().isClose();
    }

    /**
     * Closes the connection; the tab and its tree stay as they are.
     */
    public void disconnect() {
        if (!isConnected()) {
            return;
        }
        try {
            connection.getSednaConnection().close();
            report("Disconnected from " + connection.getDatabase() + ".");
        } catch (DriverException de) {
            window().appendErrorToLog("Disconnect from " + connection.getDatabase() + " failed", de);
        }
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public javax.swing.JLabel getLabel() {
        return lblStatus;
    }

    public javax.swing.JProgressBar getProgressBar() {
        return pgsStatus;
    }

    public String getQuery() {
        return txtQuery.getText();
    }

    public void setQuery(String query) {
        txtQuery.setText(query);
    }

    public String getResults() {
        return txtResults.getText();
    }

    /**
     * Runs the editor's text on a worker thread, with the bar busy until its items are shown one
     * per line. The tree is read again afterwards, as the query may have changed the database.
     */
    public void executeQuery() {
        final String query = getQuery();
        txtResults.setText("");
        lblStatus.setText("Executing query...");
        pgsStatus.setIndeterminate(true);
        new SwingWorker<List<String>, Object>() {

            @Override
            protected List<String> doInBackground() {
                return QueryPanel.this.run(query, null);
            }

            @Override
            protected void done() {
                try {
                    List<String> items = get();
                    if (items == null) {
                        lblStatus.setText("Query failed.");
                    } else {
                        txtResults.setText(String.join("\n", items));
                        txtResults.setCaretPosition(0);
                        report("Query returned " + items.size() + (items.size() == 1 ? " item." : " items."));
                        refresh();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    window().appendErrorToLog("Query failed", e);
                }
                pgsStatus.setIndeterminate(false);
            }
        }.execute();
    }

    public void createCollection(String name) {
        update("CREATE COLLECTION \"" + name + "\"", null);
    }

    public void dropCollection(String name) {
        update("DROP COLLECTION \"" + name + "\"", null);
    }

    /**
     * The collections of the tree, for choosing where to load a document.
     */
    public Set<Collection> getCollections() {
        Set<Collection> collections = new LinkedHashSet<Collection>();
        for (int i = 0; i < root.getChildCount(); i++) {
            Object obj = ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
            if (obj instanceof Collection) {
                collections.add((Collection) obj);
            }
        }
        return collections;
    }

    public void loadDocument(String file, String name) {
        loadDocument(file, name, null);
    }

    /**
     * Loads the file as a document of the collection, or as a standalone document when the
     * collection is null.
     */
    public void loadDocument(final String file, final String name, final String collection) {
        update("LOAD \"" + file + "\" \"" + name + "\"" + (collection == null ? "" : " \"" + collection + "\""),
                new Load() {

                    public void into(SednaStatement statement) throws DriverException, IOException {
                        ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(new File(file).toPath()));
                        if (collection == null) {
                            statement.loadDocument(in, name);
                        } else {
                            statement.loadDocument(in, name, collection);
                        }
                    }
                });
    }

    public void dropDocument(String name) {
        update("DROP DOCUMENT \"" + name + "\"", null);
    }

    public void dropDocument(String name, String collection) {
        update("DROP DOCUMENT \"" + name + "\" IN COLLECTION \"" + collection + "\"", null);
    }

    /**
     * The paths and the type are used as typed, e.g. onPath doc("books")//book, byPath title and
     * type xs:string.
     */
    public void createIndex(String name, String onPath, String byPath, String type) {
        update("CREATE INDEX \"" + name + "\" ON " + onPath + " BY " + byPath + " AS " + type, null);
    }

    public void dropIndex(String name) {
        update("DROP INDEX \"" + name + "\"", null);
    }

    /**
     * Fills the list with the user names from the security data and keeps the users in that
     * order for getUser.
     */
    public void listUsers(JList<String> list) {
        users = new ArrayList<User>();
        String security = read("$db_security_data");
        try {
            if (security != null) {
                for (org.w3c.dom.Element user : elements(parse(security), "user")) {
                    users.add(new User(text(user, "user_name"), text(user, "user_psw")));
                }
            }
        } catch (Exception e) {
            window().appendErrorToLog("Reading the users failed", e);
        }
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = users.get(i).getName();
        }
        list.setListData(names);
    }

    public void createUser(String name, String password, JList<String> list) {
        update("CREATE USER \"" + name + "\" WITH PASSWORD \"" + password + "\"", null);
        listUsers(list);
    }

    public void alterUser(String name, String password, JList<String> list) {
        update("ALTER USER \"" + name + "\" WITH PASSWORD \"" + password + "\"", null);
        listUsers(list);
    }

    public void dropUser(String name, JList<String> list) {
        update("DROP USER \"" + name + "\"", null);
        listUsers(list);
    }

    /**
     * The user at that position of the last list, or null outside it (such as -1).
     */
    public User getUser(int index) {
        return index >= 0 && index < users.size() ? users.get(index) : null;
    }

    /**
     * Runs a statement that changes the database, reports it and, when it succeeded, reads the
     * tree again.
     */
    private void update(String statement, Load load) {
        if (run(statement, load) == null) {
            lblStatus.setText(statement + " failed.");
            return;
        }
        report(statement + " done.");
        refresh();
    }

    /**
     * Runs the statement, or the load in its place, in a transaction of its own and returns the
     * result items, none for a statement without a result. On failure the transaction is rolled
     * back, the reason is logged in red and null is returned.
     */
    private synchronized List<String> run(String statement, Load load) {
        SednaConnection sc = connection.getSednaConnection();
        List<String> items = new ArrayList<String>();
        try {
            sc.begin();
            SednaStatement st = sc.createStatement();
            if (load != null) {
                load.into(st);
            } else if (st.execute(statement)) {
                SednaSerializedResult result = st.getSerializedResult();
                for (String item = result.next(); item != null; item = result.next()) {
                    items.add(item);
                }
            }
            sc.commit();
            return items;
        } catch (DriverException | IOException e) {
            try {
                sc.rollback();
            } catch (DriverException ignored) {
                // The server may have ended the transaction already.
            }
            window().appendErrorToLog(statement.trim().replaceAll("\\s+", " ") + " failed", e);
            return null;
        }
    }

    /**
     * Rebuilds the tree under the same root: the collections with their documents, the
     * standalone documents, the schema that SchemaHandler hangs below them, and the indexes.
     */
    private void refresh() {
        root.removeAllChildren();
        String documents = read("$documents");
        String indexes = read("$indexes");
        String schema = read("$schema");
        // A failed read has been logged already, and leaves the tree empty below its root.
        if (documents != null && indexes != null && schema != null) {
            try {
                Map<String, DefaultMutableTreeNode> collNodes = new HashMap<String, DefaultMutableTreeNode>();
                Map<String, DefaultMutableTreeNode> docNodes = new HashMap<String, DefaultMutableTreeNode>();
                org.w3c.dom.Document dom = parse(documents);
                for (org.w3c.dom.Element coll : elements(dom, "collection")) {
                    DefaultMutableTreeNode node = add(root, new Collection(coll.getAttribute("name")));
                    collNodes.put(coll.getAttribute("name"), node);
                    for (org.w3c.dom.Element doc : elements(coll, "document")) {
                        add(node, new Document(doc.getAttribute("name")));
                    }
                }
                // Only the documents directly below <documents> stand alone.
                for (org.w3c.dom.Element doc : elements(dom, "document")) {
                    if (doc.getParentNode() == dom.getDocumentElement()) {
                        docNodes.put(doc.getAttribute("name"), add(root, new Document(doc.getAttribute("name"))));
                    }
                }
                DefaultMutableTreeNode indexesNode = add(root, new Indexes("Indexes"));
                for (org.w3c.dom.Element index : elements(parse(indexes), "index")) {
                    add(indexesNode, new Index(index.getAttribute("name")));
                }
                SAXParserFactory.newInstance().newSAXParser().parse(
                        new InputSource(new StringReader(schema)), new SchemaHandler(collNodes, docNodes));
            } catch (Exception e) {
                window().appendErrorToLog("Reading the database structure failed", e);
            }
        }
        treeModel.reload();
    }

    private DefaultMutableTreeNode add(DefaultMutableTreeNode parent, Object obj) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(obj);
        parent.add(node);
        return node;
    }

    /**
     * Reads a system document, e.g. $documents, as text; null when the read failed.
     */
    private String read(String name) {
        List<String> items = run("doc(\"" + name + "\")", null);
        return items == null ? null : String.join("", items);
    }

    private org.w3c.dom.Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The elements of that name below the node, in document order.
     */
    private List<org.w3c.dom.Element> elements(org.w3c.dom.Node node, String name) {
        NodeList nodes = node instanceof org.w3c.dom.Document
                ? ((org.w3c.dom.Document) node).getElementsByTagName(name)
                : ((org.w3c.dom.Element) node).getElementsByTagName(name);
        List<org.w3c.dom.Element> list = new ArrayList<org.w3c.dom.Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((org.w3c.dom.Element) nodes.item(i));
        }
        return list;
    }

    private String text(org.w3c.dom.Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }

    /**
     * Shows the message in the label and logs it.
     */
    private void report(String message) {
        lblStatus.setText(message);
        window().appendToLog(message + "\n");
    }

    /**
     * The main window holding the tabs; it holds them already while this panel is built.
     */
    private MainWindow window() {
        return (MainWindow) SwingUtilities.getWindowAncestor(tabs);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel lblStatus;
    private javax.swing.JProgressBar pgsStatus;
    private javax.swing.JScrollPane sclQuery;
    private javax.swing.JScrollPane sclResults;
    private javax.swing.JSplitPane splQuery;
    private javax.swing.JTextArea txtResults;
    private javax.swing.JTextPane txtQuery;
    // End of variables declaration
}
