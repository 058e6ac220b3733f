// Stand-in for the Sedna server's command-line tools (no registry serves them): the one entry
// point of the scripts in stubs/sedna/bin, se_gov, se_stop, se_cdb, se_ddb, se_sm, se_smsd and se_exp.
package stubs.sedna;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;
import ru.ispras.sedna.driver.SednaStatement;

/**
 * Runs the tool named by the first argument for the server root given as the second; the rest are
 * the tool's own arguments. Messages go to standard output, errors to standard error.
 */
public class Tool {

    /**
     * The server's request for each client tool but se_exp.
     */
    private static final Map<String, String> COMMANDS = Map.of(
        "se_stop", "stop", "se_cdb", "create", "se_ddb", "drop", "se_sm", "start", "se_smsd", "shutdown");

    public static void main(String[] args) throws Exception {
        String tool = args[0];
        File root = new File(args[1]);
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        try {
            if (tool.equals("se_gov")) {
                startServer(root);
            } else if (tool.equals("se_exp")) {
                if (rest.size() != 3 || !Arrays.asList("export", "import", "restore").contains(rest.get(0))) {
                    throw new Exception("Usage: se_exp export|import|restore db path");
                }
                exp(root, rest.get(0), rest.get(1), new File(rest.get(2)));
            } else {
                if (rest.size() != (tool.equals("se_stop") ? 0 : 1)) {
                    throw new Exception("Usage: " + tool + (tool.equals("se_stop") ? "" : " db"));
                }
                List<String> request = new ArrayList<String>(rest);
                request.add(0, COMMANDS.get(tool));
                try (Socket socket = connect(root)) {
                    Wire.send(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())), request);
                    List<String> reply = Wire.receive(new DataInputStream(socket.getInputStream()));
                    if (!reply.get(0).equals("OK")) {
                        throw new Exception(reply.get(1));
                    }
                    System.out.println(reply.get(1));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Starts the server as a background process whose output goes to data/governor.log, and
     * waits until it listens.
     */
    private static void startServer(File root) throws Exception {
        try (Socket socket = connect(root)) {
            throw new Exception("SEDNA server is already running");
        } catch (IOException notRunning) {
            // Go on and start it.
        }
        File log = new File(portFile(root).getParentFile(), "governor.log");
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Server.class.getName(), root.getPath())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        server.getOutputStream().close();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = connect(root)) {
                break;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw new Exception("The SEDNA server failed to start, see " + log);
                }
                Thread.sleep(100);
            }
        }
        System.out.println("GOVERNOR has been started in the background mode");
    }

    /**
     * Exports every document of the database to files under path, standalone ones at the top and
     * each collection in a folder; or imports such files, into an empty database for restore.
     */
    private static void exp(File root, String mode, String db, File path) throws Exception {
        SednaConnection connection;
        try (Socket socket = connect(root)) {
            connection = DatabaseManager.getConnection("localhost:" + socket.getPort(), db, "SYSTEM", "MANAGER");
        }
        try {
            connection.begin();
            SednaStatement s = connection.createStatement();
            int count = 0;
            if (mode.equals("export")) {
                Files.createDirectories(path.toPath());
                for (String name : items(s, "doc('$documents')/documents/document/@name/string()")) {
                    Files.writeString(new File(path, name).toPath(), items(s, "doc(" + literal(name) + ")").get(0));
                    count++;
                }
                for (String coll : items(s, "doc('$documents')/documents/collection/@name/string()")) {
                    File dir = new File(path, coll);
                    Files.createDirectories(dir.toPath());
                    List<String> names = items(s, "doc('$documents')/documents/collection[@name = " + literal(coll) + "]/document/@name/string()");
                    List<String> documents = items(s, "collection(" + literal(coll) + ")");
                    for (int i = 0; i < names.size(); i++, count++) {
                        Files.writeString(new File(dir, names.get(i)).toPath(), documents.get(i));
                    }
                }
                System.out.println("Exported " + count + " documents of the database '" + db + "' to " + path);
            } else {
                if (mode.equals("restore") && !items(s, "doc('$documents')/documents/*").isEmpty()) {
                    throw new Exception("The database '" + db + "' is not empty; restore needs an empty database");
                }
                File[] files = path.listFiles();
                if (files == null) {
                    throw new Exception("There is no folder " + path);
                }
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (items(s, "doc('$collections')/collections/collection[@name = " + literal(file.getName()) + "]").isEmpty()) {
                            s.execute("CREATE COLLECTION " + literal(file.getName()));
                        }
                        File[] documents = file.listFiles();
                        Arrays.sort(documents);
                        for (File document : documents) {
                            try (InputStream in = new FileInputStream(document)) {
                                s.loadDocument(in, document.getName(), file.getName());
                            }
                            count++;
                        }
                    } else {
                        try (InputStream in = new FileInputStream(file)) {
                            s.loadDocument(in, file.getName());
                        }
                        count++;
                    }
                }
                System.out.println((mode.equals("import") ? "Imported " : "Restored ") + count
                    + " documents from " + path + " into the database '" + db + "'");
            }
            connection.commit();
        } finally {
            connection.close();
        }
    }

    private static List<String> items(SednaStatement s, String query) throws DriverException {
        s.execute(query);
        List<String> items = new ArrayList<String>();
        for (String item = s.getSerializedResult().next(); item != null; item = s.getSerializedResult().next()) {
            items.add(item);
        }
        return items;
    }

    private static String literal(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Connects to the running server of the root, at the port it wrote when it started.
     */
    private static Socket connect(File root) throws IOException {
        try {
            int port = Integer.parseInt(Files.readString(portFile(root).toPath()).trim());
            return new Socket(InetAddress.getLoopbackAddress(), port);
        } catch (IOException | NumberFormatException e) {
            throw new IOException("The SEDNA server is not running");
        }
    }

    /**
     * The file where the running server keeps its port: data/governor.port under the data folder,
     * which is made if missing.
     */
    static File portFile(File root) throws IOException {
        File dir = new File(dataDir(root), "data");
        Files.createDirectories(dir.toPath());
        return new File(dir, "governor.port");
    }

    /**
     * The folder of cfg/ and data/: sedna_data of etc/sednaconf.xml, the root when empty, and
     * against the root when relative.
     */
    static File dataDir(File root) throws IOException {
        String path = conf(root, "sedna_data");
        if (path.isEmpty()) {
            return root;
        }
        return new File(path).isAbsolute() ? new File(path) : new File(root, path);
    }

    static int listenerPort(File root) throws IOException {
        String port = conf(root, "listener_port");
        return port.isEmpty() ? 5050 : Integer.parseInt(port);
    }

    /**
     * The text of an element of etc/sednaconf.xml, or "" when it is missing or empty.
     */
    private static String conf(File root, String name) throws IOException {
        String text = Files.readString(new File(root, "etc/sednaconf.xml").toPath());
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }
}
