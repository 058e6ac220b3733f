/*
 * Runs each job of a query tab against a server that @BeforeAll starts with the se_gov tool, with
 * database "books" created and started by tools and BOOKS loaded as document "books". All tests
 * share one connected QueryPanel, held in static fields with the window and its tab pane. Each
 * test then works through a menu handler, a dialog, or a direct call on the panel. Outcomes are
 * checked in the panel's results and label, in the server tree and in the log; red() keeps only
 * the log text written in red, which is where failures appear. Swing state is read and changed
 * through edt(), which hands the work to GuiSupport.onEdt.
 */
package fortax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs every job of the query tab against the stand-in server, through the main window's
 * handlers and dialogs where it has them.
 */
public class QueryPanelIT {

    /**
     * Two books, so a query over every title returns two items.
     */
    private static final String BOOKS = "<books><book><title>Emma</title></book><book><title>Ulysses</title></book></books>";

    private static File root;
    private static File dir;
    private static MainWindow window;
    private static JTabbedPane tabs;
    private static QueryPanel panel;

    @BeforeAll
    static void start() throws Exception {
        root = GuiSupport.serverRoot();
        dir = Files.createTempDirectory("query").toFile();
        GuiSupport.tool(root, "se_gov");
        GuiSupport.tool(root, "se_cdb", "books");
        GuiSupport.tool(root, "se_sm", "books");
        window = GuiSupport.window(root);
        tabs = GuiSupport.get(window, "tabQueries");
        // connect is private, so reflection reaches it; it runs on the event thread, and the tab
        // it opens is the selected component just after the call.
        final Method connect = MainWindow.class.getDeclaredMethod("connect", String.class, String.class, String.class, String.class);
        connect.setAccessible(true);
        panel = edt(() -> {
            connect.invoke(window, "localhost:" + GuiSupport.port(root), "books", "SYSTEM", "MANAGER");
            return (QueryPanel) tabs.getSelectedComponent();
        });
        // The document file is written into dir first, then loaded under the name "books" that
        // later queries use in doc("books").
        final String books = file("books.xml", BOOKS);
        edt(() -> {
            panel.loadDocument(books, "books");
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        GuiSupport.tool(root, "se_stop");
    }

    /**
     * Handlers act on the selected tab, so every test starts on the first query tab.
     */
    @BeforeEach
    void selectPanel() throws Exception {
        edt(() -> {
            tabs.setSelectedComponent(panel);
            return null;
        });
    }

    @Test
    void queryListsItemsAndAFailingQueryLeavesTheTabWorking() throws Exception {
        // Items are joined with newlines, and the label gives their count.
        assertEquals("<title>Emma</title>\n<title>Ulysses</title>", query("for $b in doc(\"books\")//book return $b/title"));
        assertEquals("Query returned 2 items.", panel.getLabel().getText());

        // An incomplete query leaves the results empty and writes a red log line that starts with
        // the query text and "failed (".
        assertEquals("", query("for $b in"));
        assertEquals("Query failed.", panel.getLabel().getText());
        assertTrue(red().contains("for $b in failed ("), red());

        // The next query still runs, so a failure leaves the tab usable.
        assertEquals("<title>Emma</title>", query("doc(\"books\")//book[1]/title"));
    }

    @Test
    void collectionCreateAndDrop() throws Exception {
        // The menu handler asks for the name in a dialog; c1 must appear among the root's children
        // and in the log.
        GuiSupport.call(window, "mniCreateCollActionPerformed");
        GuiSupport.answer("Create collection", "c1", "OK");
        waitForTree(null, "c1", true);
        assertTrue(GuiSupport.log(window).contains("CREATE COLLECTION \"c1\" done."));

        GuiSupport.select(window, "c1");
        GuiSupport.call(window, "mniDropCollActionPerformed");
        GuiSupport.answer("Drop collection", null, "Yes");
        waitForTree(null, "c1", false);
    }

    @Test
    void documentLoadStandaloneAndIntoCollectionThenDrop() throws Exception {
        // shelf is made by a direct call on the panel, without the dialog.
        edt(() -> {
            panel.createCollection("shelf");
            return null;
        });
        // Collection index 0 loads standalone and 1 loads into shelf, the choice that decides
        // whether load() waits for a log line ending in "shelf".
        load(file("d1.xml", "<note><to>Ann</to></note>"), "d1", 0);
        load(file("d2.xml", BOOKS), "d2", 1);
        waitForTree(null, "d1", true);
        // A standalone document shows a Schema node, its root element note lists child element to,
        // and shelf lists its document followed by Schema.
        assertEquals("Schema", GuiSupport.children(window, "d1"));
        assertEquals("to", GuiSupport.children(window, "note"));
        assertEquals("d2,Schema", GuiSupport.children(window, "shelf"));

        GuiSupport.select(window, "d2");
        GuiSupport.call(window, "mniDropDocActionPerformed");
        GuiSupport.answer("Drop document", null, "Yes");
        // d2 sits under shelf, not at the root, so its drop is checked in the log instead of at
        // the root level.
        GuiSupport.waitFor("d2 dropped", () -> log().contains("DROP DOCUMENT \"d2\" IN COLLECTION \"shelf\" done."));
        GuiSupport.select(window, "d1");
        GuiSupport.call(window, "mniDropDocActionPerformed");
        GuiSupport.answer("Drop document", null, "Yes");
        waitForTree(null, "d1", false);
        assertEquals("Schema", GuiSupport.children(window, "shelf"));

        edt(() -> {
            // Dropping a document that does not exist must fail and log in red.
            panel.dropDocument("nosuch");
            return null;
        });
        assertTrue(red().contains("DROP DOCUMENT \"nosuch\" failed ("), red());
    }

    @Test
    void documentValidatedAgainstXsdAndDtd() throws Exception {
        // Indexed by format: 0 is the XSD, 1 the DTD, matching cbxFormat.
        String[] schemas = {
            file("note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\"><xs:complexType>"
                + "<xs:sequence><xs:element name=\"to\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:schema>"),
            file("note.dtd", "<!ELEMENT note (to)>\n<!ELEMENT to (#PCDATA)>")};
        // bad.xml has from where both schemas require to, so validation names from in its message.
        String bad = file("bad.xml", "<note><from>Ann</from></note>");
        String good = file("good.xml", "<note><to>Ann</to></note>");
        for (int format = 0; format < 2; format++) {
            // For each format the invalid load brings up an error box, the load dialog stays open
            // and is cancelled, and the valid file then loads.
            JDialog d = load(bad, "bad" + format, 0, schemas[format], format);
            JDialog error = GuiSupport.dialog("Validate document");
            String message = GuiSupport.find(error, JOptionPane.class, 0).getMessage().toString();
            assertTrue(message.startsWith("Invalid document: ") && message.contains("from"), message);
            GuiSupport.press(error, "OK");
            // The load dialog is checked only after the error box has closed.
            GuiSupport.waitFor("error closed", () -> !error.isShowing());
            assertTrue(d.isShowing());
            GuiSupport.press(d, "Cancel");

            load(good, "good" + format, 0, schemas[format], format);
            waitForTree(null, "good" + format, true);
        }
        // No document whose name contains "bad" reached the root, so a failed validation loads
        // nothing.
        assertFalse(GuiSupport.children(window, null).contains("bad"));
    }

    @Test
    void indexCreateAndDrop() throws Exception {
        // Indexes book elements by their title as xs:string; the new index must appear under the
        // Indexes node.
        GuiSupport.call(window, "mniCreateIndexActionPerformed");
        JDialog d = GuiSupport.dialog("Create index");
        this.<JTextField>field(d, "fldIndexName").setText("byTitle");
        this.<JTextField>field(d, "fldPath1").setText("doc(\"books\")//book");
        this.<JTextField>field(d, "fldPath2").setText("title");
        this.<JTextField>field(d, "fldIndexType").setText("xs:string");
        GuiSupport.press(d, "OK");
        waitForTree("Indexes", "byTitle", true);
        assertEquals("byTitle", GuiSupport.children(window, "Indexes"));

        GuiSupport.select(window, "byTitle");
        GuiSupport.call(window, "mniDropIndexActionPerformed");
        GuiSupport.answer("Drop index", null, "Yes");
        waitForTree("Indexes", "byTitle", false);
    }

    @Test
    void usersCreateAlterDropAndAnExistingUser() throws Exception {
        GuiSupport.call(window, "mniManageUsersActionPerformed");
        JDialog d = GuiSupport.dialog("Manage users");
        final JList<String> users = field(d, "jlUsers");
        // SYSTEM is the first user listed; after Save, ann is added at index 1.
        assertEquals("SYSTEM", users.getModel().getElementAt(0));
        fillUser(d, "ann", "pw1");
        GuiSupport.press(d, "Save");
        GuiSupport.waitFor("ann listed", () -> users.getModel().getSize() == 2);
        assertEquals("ann", users.getModel().getElementAt(1));

        edt(() -> {
            users.setSelectedIndex(1);
            return null;
        });
        final JTextField user = field(d, "txtUser");
        // Selecting an existing user locks its name, so only the password can change.
        assertFalse(user.isEnabled());
        // Only the password is changed, so confirm still holds pw1 and this Save must not alter
        // the user; after confirm matches, the second Save does.
        this.<JTextField>field(d, "txtPassword").setText("pw2");
        GuiSupport.press(d, "Save");
        edt(() -> {
            this.<JTextField>field(d, "txtConfirm").setText("pw2");
            return null;
        });
        GuiSupport.press(d, "Save");
        // An empty round trip through the event thread, so the pressed Save has been handled
        // before the log is polled.
        edt(() -> null);
        GuiSupport.waitFor("new password", () -> log().contains("ALTER USER \"ann\" WITH PASSWORD \"pw2\" done."));
        // Splitting with limit -1 keeps empty ends, so one occurrence gives 2 parts and two give
        // 3: the password was saved just once.
        assertEquals(2, log().split("WITH PASSWORD \"pw2\"", -1).length, "saved only once confirmed");
        assertEquals("pw2", edt(() -> panel.getUser(1).getPassword()));
        // An index of -1, as when nothing is selected, gives no user.
        assertNull(panel.getUser(-1));

        // New empties the form and unlocks the name field; creating ann again must fail in red.
        GuiSupport.press(d, "New");
        GuiSupport.waitFor("empty form", () -> user.isEnabled());
        fillUser(d, "ann", "pw3");
        GuiSupport.press(d, "Save");
        GuiSupport.waitFor("refusal", () -> red().contains("CREATE USER \"ann\" WITH PASSWORD \"pw3\" failed ("));

        edt(() -> {
            users.setSelectedIndex(1);
            return null;
        });
        GuiSupport.press(d, "Drop");
        GuiSupport.waitFor("ann dropped", () -> users.getModel().getSize() == 1);
        GuiSupport.press(d, "Close");
    }

    @Test
    void newQueryTabDisconnectAndClose() throws Exception {
        GuiSupport.call(window, "mniNewQueryActionPerformed");
        // Three tabs: Log, the shared panel and the new one, which becomes selected.
        GuiSupport.waitFor("second tab", () -> tabs.getTabCount() == 3);
        final QueryPanel second = edt(() -> (QueryPanel) tabs.getSelectedComponent());
        assertEquals("books", second.getConnection().getDatabase());
        assertEquals("books", second.getTreeModel().getRoot().toString());
        // The window's tree shows the model of the selected tab, whose root is that tab's
        // database.
        assertTrue(this.<JTree>field(window, "treServer").getModel() == second.getTreeModel());
        assertTrue(GuiSupport.children(window, null).endsWith("Indexes"));

        // Disconnect acts only on the selected tab, so the first panel stays connected.
        GuiSupport.call(window, "mniDisconnectActionPerformed");
        GuiSupport.waitFor("disconnect", () -> !second.isConnected());
        assertTrue(panel.isConnected());
        GuiSupport.call(window, "mniCloseActionPerformed");
        GuiSupport.waitFor("tab closed", () -> tabs.getTabCount() == 2);
        // Closing the second tab brings selection back to the shared panel.
        assertEquals(panel, edt(() -> tabs.getSelectedComponent()));

        final javax.swing.JPanel status = field(window, "pnlStatus");
        // Selecting the Log tab and then the panel makes a real selection change, which must move
        // the panel's label into the status bar.
        edt(() -> {
            tabs.setSelectedIndex(0);
            tabs.setSelectedComponent(panel);
            return null;
        });
        // Waits until the status bar is laid out with the panel's label inside it and given a
        // width.
        GuiSupport.waitFor("status bar laid out", () -> status.isValid()
                && panel.getLabel().getParent() == status && panel.getLabel().getWidth() > 0);
    }

    /**
     * A database of the Log tab's tree offers only the server's jobs; the query tab's own database
     * offers the tab's jobs too.
     */
    @Test
    void databaseNodeOffersQueryTabJobsOnlyInAQueryTab() throws Exception {
        String[] tabJobs = {"mniDisconnect", "btnDisconnect", "mniCreateColl", "mniLoadDoc", "mniCreateIndex"};
        // The panel is selected by @BeforeEach, so books here is the query tab's own database.
        GuiSupport.select(window, "books");
        for (String job : tabJobs) {
            assertTrue(this.<javax.swing.AbstractButton>field(window, job).isEnabled(), job);
        }
        // Switching to the Log tab turns the index job off before anything is selected again.
        edt(() -> {
            tabs.setSelectedIndex(0);
            return null;
        });
        assertFalse(this.<javax.swing.AbstractButton>field(window, "mniCreateIndex").isEnabled());
        GuiSupport.select(window, "books");
        // In the Log tab's tree a database offers Connect, and each job in tabJobs is off.
        assertTrue(this.<javax.swing.AbstractButton>field(window, "mniConnect").isEnabled());
        for (String job : tabJobs) {
            assertFalse(this.<javax.swing.AbstractButton>field(window, job).isEnabled(), job);
        }
    }

    @Test
    void openSaveAndSaveResultsRoundTrip() throws Exception {
        File saved = new File(dir, "query.xq");
        File results = new File(dir, "results.xml");
        // Stores the query and its results through FileUtils, then reads the query back into the
        // panel.
        String text = query("doc(\"books\")//title/text()");
        FileUtils.writeToFile(saved, panel.getQuery());
        FileUtils.writeToFile(results, panel.getResults());
        edt(() -> {
            // The query is cleared first so the text checked below comes from the file.
            panel.setQuery("");
            panel.setQuery(FileUtils.readFromFile(saved));
            return null;
        });
        assertEquals("doc(\"books\")//title/text()", panel.getQuery());
        // text() results are joined by newlines, and the saved results file holds the same text.
        assertEquals("Emma\nUlysses", text);
        assertEquals(text, FileUtils.readFromFile(results));
    }

    /**
     * Runs the text as Query → Execute does and waits until the bar stops, giving the results.
     */
    private String query(final String text) throws Exception {
        // Query and execution are set on the event thread; the results are read once the progress
        // bar is no longer indeterminate.
        edt(() -> {
            panel.setQuery(text);
            panel.executeQuery();
            return null;
        });
        GuiSupport.waitFor("query", () -> !panel.getProgressBar().isIndeterminate());
        return edt(() -> panel.getResults());
    }

    private void load(String file, String name, int collection) throws Exception {
        load(file, name, collection, null, 0);
        // For example, name d2 with collection 1 waits for LOAD "<path>" "d2" "shelf" done.
        String done = "LOAD \"" + file + "\" \"" + name + "\"" + (collection > 0 ? " \"shelf\"" : "") + " done.";
        GuiSupport.waitFor("load " + name, () -> log().contains(done));
    }

    /**
     * Fills the load document dialog and presses OK; with a schema, validation in the format
     * (0 XSD, 1 DTD) is chosen.
     */
    private JDialog load(String file, String name, int collection, String schema, int format) throws Exception {
        // Validation is switched on only when a schema is given, and only then are the schema and
        // format set.
        GuiSupport.call(window, "mniLoadDocActionPerformed");
        JDialog d = GuiSupport.dialog("Load document");
        this.<JTextField>field(d, "fldXMLDoc").setText(file);
        this.<JTextField>field(d, "fldName").setText(name);
        this.<JComboBox<?>>field(d, "cbxCollection").setSelectedIndex(collection);
        if (schema != null) {
            this.<JCheckBox>field(d, "chkValidation").setSelected(true);
            this.<JTextField>field(d, "fldSchema").setText(schema);
            this.<JComboBox<?>>field(d, "cbxFormat").setSelectedIndex(format);
        }
        GuiSupport.press(d, "OK");
        return d;
    }

    /**
     * Fills name, password and a matching confirmation.
     */
    private void fillUser(JDialog d, String name, String password) throws Exception {
        this.<JTextField>field(d, "txtUser").setText(name);
        this.<JTextField>field(d, "txtPassword").setText(password);
        this.<JTextField>field(d, "txtConfirm").setText(password);
    }

    /**
     * Waits until the tree shows, or no longer shows, the name under the parent (null: the root).
     */
    private void waitForTree(final String parent, final String name, final boolean shown) throws InterruptedException {
        GuiSupport.waitFor(name + (shown ? " shown" : " gone"), () -> {
            try {
                // Commas around both sides make the match whole-name only: ",d1,Schema," contains
                // ",d1," but ",d10," would not; an error counts as not yet and waiting goes on.
                return shown == edt(() -> ("," + GuiSupport.children(window, parent) + ",").contains("," + name + ","));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Lets callers choose the component type at the call site, for example
     * this.<JTextField>field(d, name).
     */
    private <T> T field(Object target, String name) throws Exception {
        return GuiSupport.get(target, name);
    }

    /**
     * Writes the text into dir and returns the path, ready to type into a dialog field.
     */
    private static String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileUtils.writeToFile(f, text);
        return f.getPath();
    }

    /**
     * Wraps the checked exception so the call fits the lambdas given to waitFor.
     */
    private static String log() {
        try {
            return GuiSupport.log(window);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The log's text written in red.
     */
    private static String red() {
        try {
            JTextPane txtLog = GuiSupport.get(window, "txtLog");
            StyledDocument doc = txtLog.getStyledDocument();
            StringBuilder red = new StringBuilder();
            // Steps run by run: each character element spans text with the same attributes, so i
            // jumps to its end and red text is copied from i to that end.
            for (int i = 0; i < doc.getLength();) {
                javax.swing.text.Element run = doc.getCharacterElement(i);
                if (Color.RED.equals(StyleConstants.getForeground(run.getAttributes()))) {
                    red.append(doc.getText(i, run.getEndOffset() - i));
                }
                i = run.getEndOffset();
            }
            return red.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands the task to GuiSupport.onEdt and returns its result to the calling thread.
     */
    private static <T> T edt(Callable<T> task) throws Exception {
        return GuiSupport.onEdt(task);
    }
}
