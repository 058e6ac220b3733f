package fortax;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Drives the program in tests as a user does: a stand-in server root, the main window, its
 * handlers, and the modal dialogs they open. Tests run with target/ as working directory, where
 * the main window keeps its config.xml.
 */
public class GuiSupport {

    /**
     * A fresh server root, in a folder whose name has a space: bin/ links to stubs/sedna/bin and
     * etc/sednaconf.xml is copied with a free listener port, so that each test class has a server
     * of its own.
     */
    public static File serverRoot() throws IOException {
        Path stubs = new File(System.getProperty("basedir", "..")).toPath().toAbsolutePath().resolve("stubs/sedna");
        Path root = Files.createTempDirectory("sedna root");
        Files.createSymbolicLink(root.resolve("bin"), stubs.resolve("bin"));
        Files.createDirectories(root.resolve("etc"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String conf = new String(Files.readAllBytes(stubs.resolve("etc/sednaconf.xml")), "UTF-8");
        conf = conf.replaceAll("<listener_port>\\d+</listener_port>", "<listener_port>" + port + "</listener_port>");
        Files.write(root.resolve("etc/sednaconf.xml"), conf.getBytes("UTF-8"));
        return root.toFile();
    }

    /**
     * The listener port in the root's etc/sednaconf.xml.
     */
    public static int port(File root) throws IOException {
        String conf = new String(Files.readAllBytes(new File(root, "etc/sednaconf.xml").toPath()), "UTF-8");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<listener_port>(\\d+)</listener_port>").matcher(conf);
        if (!m.find()) {
            throw new AssertionError("No listener port in " + conf);
        }
        return Integer.parseInt(m.group(1));
    }

    /**
     * Runs one of the server's tools and waits for it, as the program runs them, e.g. to stop the
     * server after a test.
     */
    public static void tool(File root, String... args) throws Exception {
        String[] command = args.clone();
        command[0] = new File(root, "bin/" + args[0]).getPath();
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /**
     * Saves a config.xml naming the root, as OptionsDialog does, and opens the main window.
     */
    public static MainWindow window(File root) throws Exception {
        Configuration config = new Configuration();
        config.setServerRootDirectory(root.getPath());
        config.saveToFile(new File("config.xml"));
        return onEdt(new Callable<MainWindow>() {

            public MainWindow call() {
                MainWindow window = new MainWindow();
                window.setVisible(true);
                return window;
            }
        });
    }

    public static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    error.set(e);
                }
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Calls a private xxxActionPerformed handler later on the event thread, so that a modal dialog
     * it opens does not block the test.
     */
    public static void call(final Object target, final String handler) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    Method m = target.getClass().getDeclaredMethod(handler, java.awt.event.ActionEvent.class);
                    m.setAccessible(true);
                    m.invoke(target, (Object) null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Waits for a showing dialog with the given title, and gives the newest such.
     */
    public static JDialog dialog(final String title) throws InterruptedException {
        final AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        waitFor("dialog " + title, new BooleanSupplier() {

            public boolean getAsBoolean() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        found.set((JDialog) w);
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    /**
     * Types the text into the dialog's first text field and presses its button, as answering
     * JOptionPane's input dialog or a confirmation.
     */
    public static void answer(String title, String text, String button) throws Exception {
        JDialog d = dialog(title);
        if (text != null) {
            find(d, JTextField.class, 0).setText(text);
        }
        press(d, button);
    }

    /**
     * The index-th component of the type under the container, in layout order.
     */
    public static <T extends Component> T find(Container c, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<T>();
        collect(c, type, all);
        return all.get(index);
    }

    private static <T extends Component> void collect(Container c, Class<T> type, java.util.List<T> all) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                all.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, all);
            }
        }
    }

    public static void press(Container c, final String text) throws Exception {
        java.util.List<AbstractButton> all = new java.util.ArrayList<AbstractButton>();
        collect(c, AbstractButton.class, all);
        for (final AbstractButton b : all) {
            if (text.equals(b.getText())) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        b.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static String log(MainWindow window) throws Exception {
        JTextPane txtLog = get(window, "txtLog");
        return txtLog.getText();
    }

    /**
     * Waits until the window's log holds the text the given number of times, e.g. a tool's message.
     */
    public static void waitForLog(final MainWindow window, final String text, final int times) throws InterruptedException {
        waitFor("log line " + text, new BooleanSupplier() {

            public boolean getAsBoolean() {
                try {
                    return log(window).split(java.util.regex.Pattern.quote(text), -1).length > times;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The names that the window's tree shows under its root, in order, or under the named node.
     */
    public static String children(MainWindow window, String parent) throws Exception {
        JTree tree = get(window, "treServer");
        TreeNode node = parent == null ? (TreeNode) tree.getModel().getRoot() : node(tree, parent);
        StringBuilder names = new StringBuilder();
        for (int i = 0; node != null && i < node.getChildCount(); i++) {
            names.append(i > 0 ? "," : "").append(node.getChildAt(i));
        }
        return names.toString();
    }

    /**
     * Selects the first node shown by that name, as a click on it does.
     */
    public static void select(MainWindow window, final String name) throws Exception {
        final JTree tree = get(window, "treServer");
        onEdt(new Callable<Object>() {

            public Object call() {
                tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node(tree, name)).getPath()));
                return null;
            }
        });
    }

    private static TreeNode node(JTree tree, String name) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (java.util.Enumeration<TreeNode> e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
            TreeNode n = e.nextElement();
            if (name.equals(n.toString())) {
                return n;
            }
        }
        throw new AssertionError("No tree node " + name);
    }
}
