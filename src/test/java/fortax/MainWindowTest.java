/*
 * Tests the program's start without a running server: each test builds its own temporary root
 * whose files are only what the window looks for. root() makes bin/se_gov and one
 * cfg/<name>_cfg.xml per database, which is enough for the tree and for the root check. Tests that
 * save settings read config.xml back from the working directory, so the first-start test deletes
 * it beforehand. One test replaces se_exp with a shell script to check how the Manage database
 * dialog logs a tool's output.
 */
package fortax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The program's start: the tree of databases, and the root directory asked for on a first start.
 */
public class MainWindowTest {

    /**
     * Builds a minimal root: an empty bin/se_gov, which is enough for OptionsDialog to accept the
     * folder, plus one configuration file per database name.
     */
    private static File root(String... databases) throws Exception {
        Path root = Files.createTempDirectory("root");
        Files.createDirectories(root.resolve("bin"));
        Files.createFile(root.resolve("bin/se_gov"));
        Files.createDirectories(root.resolve("cfg"));
        for (String db : databases) {
            Files.write(root.resolve("cfg/" + db + "_cfg.xml"), "<db/>".getBytes());
        }
        return root.toFile();
    }

    @Test
    public void treeListsDatabasesOfConfiguredRootInNameOrder() throws Exception {
        // Names are given as zoo, books so the expected books,zoo shows the tree sorts them.
        MainWindow window = GuiSupport.window(root("zoo", "books"));
        assertEquals("Local server", GuiSupport.<javax.swing.JTree>get(window, "treServer").getModel().getRoot().toString());
        assertEquals("books,zoo", GuiSupport.children(window, null));
        window.dispose();
    }

    @Test
    public void firstStartAsksForRootAndSavesIt() throws Exception {
        File config = new File("config.xml");
        // Deleting config.xml makes the next MainWindow take the first-start path; delete returns
        // false when the file is absent, which is ignored.
        config.delete();
        final File root = root("books");
        // A one-element array lets the Runnable hand the window back to this thread.
        final MainWindow[] window = new MainWindow[1];
        // The window is built with invokeLater so this thread stays free to find and fill the
        // System path dialog that the constructor opens.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                window[0] = new MainWindow();
            }
        });
        JDialog dialog = GuiSupport.dialog("System path");
        // A folder without the server's binaries is refused and the dialog stays.
        GuiSupport.find(dialog, JTextField.class, 0).setText(root.getParent());
        GuiSupport.press(dialog, "OK");
        // Dismisses the refusal message; the System path dialog must still be open afterwards.
        GuiSupport.answer("System path", null, "OK");
        assertTrue(dialog.isShowing());
        GuiSupport.find(dialog, JTextField.class, 0).setText(root.getPath());
        GuiSupport.press(dialog, "OK");
        // window[0] is set only after the constructor returns, once the accepted root has closed
        // the dialog.
        GuiSupport.waitFor("the window", () -> window[0] != null);
        assertEquals("books", GuiSupport.children(window[0], null));
        Configuration saved = new Configuration();
        saved.loadFromFile(config);
        assertEquals(root.getPath(), saved.getServerRootDirectory());
        window[0].dispose();
    }

    /**
     * A tool that writes much to its error stream before its output still runs to its end, and
     * both reach the log.
     */
    @Test
    public void manageDatabaseLogsToolThatFillsItsErrorStream() throws Exception {
        File root = root();
        Path tool = root.toPath().resolve("bin/se_exp");
        // The script writes 10000 lines to its error stream before printing its arguments; with
        // "export" and "books" as $1 and $2, it prints "export books done".
        Files.write(tool, "#!/bin/sh\nyes 'no space left' | head -n 10000 >&2\necho \"$1 $2 done\"\n".getBytes());
        // Without the execute bit the dialog could not start the script.
        tool.toFile().setExecutable(true);
        final MainWindow window = GuiSupport.window(root);
        GuiSupport.call(window, "mniManageDatabaseActionPerformed");
        final JDialog dialog = GuiSupport.dialog("Manage database");
        GuiSupport.onEdt(() -> {
            ((JTextField) GuiSupport.get(dialog, "fldName")).setText("books");
            ((AbstractButton) GuiSupport.get(dialog, "optExport")).setSelected(true);
            return null;
        });
        GuiSupport.press(dialog, "OK");
        GuiSupport.waitForLog(window, "export books done", 1);
        // The count 10000 matches the lines the script writes to its error stream.
        GuiSupport.waitForLog(window, "no space left", 10000);
        window.dispose();
    }

    /**
     * Without a server configuration to read there is nothing to write back, so OK is off.
     */
    @Test
    public void systemConfigWithoutConfigurationFileOffersNoOk() throws Exception {
        // root() with no names writes no server configuration file into cfg.
        MainWindow window = GuiSupport.window(root());
        GuiSupport.call(window, "mniDatabaseSystemConfigActionPerformed");
        JDialog dialog = GuiSupport.dialog("Manager database system");
        assertFalse(GuiSupport.<AbstractButton>get(dialog, "btnOK").isEnabled());
        GuiSupport.press(dialog, "Cancel");
        window.dispose();
    }

    @Test
    public void optionsDialogAcceptsOnlyRootWithServerBinary() throws Exception {
        // A null owner is enough here, since the test calls only isServerRootDirectory.
        OptionsDialog dialog = new OptionsDialog(null, new Configuration());
        File root = root();
        // Three cases: a root with bin/se_gov is accepted, the same root without it is not, and a
        // folder that does not exist is not.
        assertTrue(dialog.isServerRootDirectory(root));
        Files.delete(root.toPath().resolve("bin/se_gov"));
        assertFalse(dialog.isServerRootDirectory(root));
        assertFalse(dialog.isServerRootDirectory(new File(root, "missing")));
    }

    @Test
    public void configurationRoundTrip() throws Exception {
        Configuration config = new Configuration();
        // A new Configuration has no root directory until one is set.
        assertEquals(null, config.getServerRootDirectory());
        config.setServerRootDirectory("/opt/sedna");
        config.setHost("db.local");
        config.setDatabase("books");
        config.setUser("ANA");
        // An empty password must come back as an empty string, which the connect test in
        // LocalServerIT also relies on.
        config.setPassword("");
        File file = File.createTempFile("config", ".xml");
        config.saveToFile(file);
        Configuration loaded = new Configuration();
        loaded.loadFromFile(file);
        assertEquals("/opt/sedna", loaded.getServerRootDirectory());
        assertEquals("db.local", loaded.getHost());
        assertEquals("books", loaded.getDatabase());
        assertEquals("ANA", loaded.getUser());
        assertEquals("", loaded.getPassword());
    }
}
