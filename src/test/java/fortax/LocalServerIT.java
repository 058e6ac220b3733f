/*
 * Tests the main window against one real local server, in a fixed order set by @Order: the first
 * test starts the server and every later test uses it, and @AfterAll stops it with the se_stop
 * tool. The root directory and the window are static and built once in open(), so all tests share
 * them. Menu handlers are called by name through GuiSupport, and the private connect method
 * through reflection. The Sedna driver is used directly to seed and check databases around an
 * export and import. The connect test reuses the database "club" made by the wrong-password test,
 * so that order must hold.
 */
package fortax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaStatement;

/**
 * The main window's jobs on a local server: starting it, managing databases, connecting, and
 * exporting and importing through the Manage database dialog. The server started first serves the
 * later tests; each test makes the databases it needs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LocalServerIT {

    /**
     * Both strings are compared exactly with the exported files and the serialized query results,
     * so they must be text the server gives back unchanged.
     */
    private static final String BOOK = "<book id=\"1\"><title>Dune</title></book>";
    private static final String NOTE = "<note>read it</note>";
    /**
     * Set once in open() and shared by all ordered tests; the server runs from this directory.
     */
    private static File root;
    private static MainWindow window;

    @BeforeAll
    static void open() throws Exception {
        root = GuiSupport.serverRoot();
        window = GuiSupport.window(root);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Stops the server that startsServer launched, after the last test, whether or not the
        // tests passed.
        GuiSupport.tool(root, "se_stop");
    }

    @Test
    @Order(1)
    void startsServer() throws Exception {
        // Runs the Start server menu handler as if the item had been chosen.
        GuiSupport.call(window, "mniStartServerActionPerformed");
        GuiSupport.waitForLog(window, "GOVERNOR has been started in the background mode", 1);
        // Connecting to the port read from the root proves the governor is listening; a refused
        // connection throws and fails the test.
        new Socket(InetAddress.getLoopbackAddress(), GuiSupport.port(root)).close();
    }

    @Test
    @Order(2)
    void createsStartsStopsAndDeletesDatabases() throws Exception {
        createDatabase("books");
        createDatabase("films");
        // The tree gives the root's children joined by commas in name order.
        GuiSupport.waitFor("two databases", () -> tree().equals("books,films"));

        // A started database must survive the delete attempt below: the log shows the refusal and
        // the tree still lists both databases.
        run("books", "mniStartDBActionPerformed", "SM has been started in the background mode");
        delete("books", "Database must be stopped first before dropping it");
        assertEquals("books,films", tree());

        // Once it is stopped, the same delete succeeds and only films is left.
        run("books", "mniStopDBActionPerformed", "The database 'books' has been successfully shut down");
        delete("books", "The database 'books' has been dropped");
        GuiSupport.waitFor("books gone", () -> tree().equals("films"));
    }

    @Test
    @Order(3)
    void refusesConnectionWithWrongPassword() throws Exception {
        // "club" is made and started with the command-line tools, not the GUI; the connect test
        // later relies on it.
        GuiSupport.tool(root, "se_cdb", "club");
        GuiSupport.tool(root, "se_sm", "club");
        // connect is private, so it is reached by reflection and invoked on the event thread.
        final Method connect = MainWindow.class.getDeclaredMethod("connect", String.class, String.class, String.class, String.class);
        connect.setAccessible(true);
        GuiSupport.onEdt(() -> connect.invoke(window, "localhost:" + GuiSupport.port(root), "club", "SYSTEM", "wrong"));

        String line = "Connection failed (SEDNA Message: ERROR SE3053 Authentication failed.).";
        String log = GuiSupport.log(window);
        assertTrue(log.contains(line), log);
        JTextPane txtLog = GuiSupport.get(window, "txtLog");
        // Reads the foreground colour at the first character of the failure line in the log pane.
        Color color = StyleConstants.getForeground(txtLog.getStyledDocument().getCharacterElement(log.indexOf(line)).getAttributes());
        assertEquals(Color.RED, color);
        // A refused connection opens no query tab, so only the Log tab remains.
        assertEquals(1, ((JTabbedPane) GuiSupport.get(window, "tabQueries")).getTabCount());
    }

    @Test
    @Order(4)
    void exportsAndImportsDatabase() throws Exception {
        // Both databases are created and started with the tools so the dialog can export from one
        // and import into the other.
        for (String db : new String[] {"src", "dst"}) {
            GuiSupport.tool(root, "se_cdb", db);
            GuiSupport.tool(root, "se_sm", db);
        }
        SednaConnection src = connect("src");
        SednaStatement statement = src.createStatement();
        // book.xml is loaded standalone and note.xml into the collection shelf; connect began a
        // transaction, so commit makes both visible to the export tool.
        statement.loadDocument(new ByteArrayInputStream(BOOK.getBytes("UTF-8")), "book.xml");
        statement.execute("CREATE COLLECTION 'shelf'");
        statement.loadDocument(new ByteArrayInputStream(NOTE.getBytes("UTF-8")), "note.xml", "shelf");
        src.commit();
        src.close();

        // The folder name holds a space; the export must still write into it.
        File dir = Files.createTempDirectory("my export").toFile();
        manage("optExport", "src", dir);
        // Two documents: book.xml and note.xml in shelf.
        GuiSupport.waitForLog(window, "Exported 2 documents", 1);
        assertEquals(BOOK, new String(Files.readAllBytes(new File(dir, "book.xml").toPath()), "UTF-8"));
        // A document in a collection is exported into a subfolder named after the collection.
        assertEquals(NOTE, new String(Files.readAllBytes(new File(dir, "shelf/note.xml").toPath()), "UTF-8"));

        manage("optImport", "dst", dir);
        GuiSupport.waitForLog(window, "Imported 2 documents", 1);
        SednaConnection dst = connect("dst");
        statement = dst.createStatement();
        // The query yields the standalone document first and then the collection's document, and
        // the two reads expect that order.
        statement.execute("doc('book.xml'), collection('shelf')");
        assertEquals(BOOK, statement.getSerializedResult().next());
        assertEquals(NOTE, statement.getSerializedResult().next());
        // The check only reads, so the transaction is rolled back.
        dst.rollback();
        dst.close();
    }

    @Test
    @Order(5)
    void connectsWithTypedPasswordWithoutSavingIt() throws Exception {
        GuiSupport.call(window, "mniConnectActionPerformed");
        final JDialog dialog = GuiSupport.dialog("Connect to database");
        // Only host and database are typed, and "save password" is cleared so the typed password
        // must not reach config.xml.
        GuiSupport.onEdt(() -> {
            ((JTextField) GuiSupport.get(dialog, "fldHost")).setText("localhost:" + GuiSupport.port(root));
            ((JTextField) GuiSupport.get(dialog, "fldDatabase")).setText("club");
            ((AbstractButton) GuiSupport.get(dialog, "chkPassword")).setSelected(false);
            return null;
        });
        GuiSupport.press(dialog, "OK");
        final JTabbedPane tabs = GuiSupport.get(window, "tabQueries");
        // Two tabs means the Log tab plus the new query tab, so the connection succeeded.
        GuiSupport.waitFor("query tab", () -> tabs.getTabCount() == 2);
        Configuration saved = new Configuration();
        // config.xml in the working directory holds the saved connection: the database but an
        // empty password.
        saved.loadFromFile(new File("config.xml"));
        assertEquals("club", saved.getDatabase());
        assertEquals("", saved.getPassword());
    }

    /**
     * Wraps the checked exception so the call fits the lambdas given to waitFor.
     */
    private static String tree() {
        try {
            return GuiSupport.children(window, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a database through the menu and its name dialog, then waits for the server's success
     * line in the log.
     */
    private static void createDatabase(String name) throws Exception {
        GuiSupport.call(window, "mniCreateDBActionPerformed");
        GuiSupport.answer("Create database", name, "OK");
        GuiSupport.waitForLog(window, "The database '" + name + "' has been created successfully", 1);
    }

    /**
     * Selects the database, remembers the tree root, runs the handler, then waits for both the log
     * message and the rebuilt tree.
     */
    private static void run(String db, String handler, String message) throws Exception {
        GuiSupport.select(window, db);
        Object before = root();
        GuiSupport.call(window, handler);
        GuiSupport.waitForLog(window, message, 1);
        waitForRebuild(before);
    }

    /**
     * Like run, but also answers Yes in the confirmation dialog; the message tells whether the
     * drop was refused or done.
     */
    private static void delete(String db, String message) throws Exception {
        GuiSupport.select(window, db);
        Object before = root();
        GuiSupport.call(window, "mniDeleteDBActionPerformed");
        GuiSupport.answer("Delete database", null, "Yes");
        GuiSupport.waitForLog(window, message, 1);
        waitForRebuild(before);
    }

    /**
     * Waits until the tree has another root than before the tool run. Each of these runs ends in
     * buildTree, which sets a new root while any database is left and so drops the selection, so
     * the next select must come after it.
     */
    private static void waitForRebuild(final Object before) throws Exception {
        GuiSupport.waitFor("tree rebuild", () -> root() != before);
    }

    /**
     * Reads the tree model's root on the event thread; waitForRebuild compares it by identity.
     */
    private static Object root() {
        try {
            final JTree tree = GuiSupport.get(window, "treServer");
            return GuiSupport.onEdt(() -> tree.getModel().getRoot());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a driver connection as SYSTEM and begins a transaction, so each caller must commit or
     * roll back before closing.
     */
    private static SednaConnection connect(String db) throws Exception {
        SednaConnection connection = DatabaseManager.getConnection("localhost:" + GuiSupport.port(root), db, "SYSTEM", "MANAGER");
        connection.begin();
        return connection;
    }

    /**
     * Fills the Manage database dialog with the database, folder and option, and presses OK.
     */
    private static void manage(final String option, final String db, final File dir) throws Exception {
        // option is the name of the dialog's radio button, "optExport" or "optImport".
        GuiSupport.call(window, "mniManageDatabaseActionPerformed");
        final JDialog dialog = GuiSupport.dialog("Manage database");
        GuiSupport.onEdt(() -> {
            ((JTextField) GuiSupport.get(dialog, "fldName")).setText(db);
            ((JTextField) GuiSupport.get(dialog, "fldPath")).setText(dir.getPath());
            ((AbstractButton) GuiSupport.get(dialog, option)).setSelected(true);
            return null;
        });
        GuiSupport.press(dialog, "OK");
    }
}
