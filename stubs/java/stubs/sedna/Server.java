// Stand-in for the Sedna server, the governor (no registry serves it): started in the background
// by se_gov, it owns the databases under the data folder and serves the stand-in tools and driver.
package stubs.sedna;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.sf.saxon.s9api.Processor;

/**
 * Listens on 127.0.0.1 at the listener port of etc/sednaconf.xml, with a thread per connection,
 * and writes the port to data/governor.port while it runs.
 */
public class Server {

    private final File data;
    private final File portFile;
    private final ServerSocket listener;
    private final Processor processor = new Processor(false);
    /**
     * The started databases by name.
     */
    private final Map<String, Database> started = new HashMap<String, Database>();

    private Server(File root) throws IOException {
        data = Tool.dataDir(root);
        portFile = Tool.portFile(root);
        listener = new ServerSocket(Tool.listenerPort(root), 50, InetAddress.getLoopbackAddress());
        Files.writeString(portFile.toPath(), String.valueOf(listener.getLocalPort()));
    }

    /**
     * Runs the server of the root given as the only argument until se_stop.
     */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File(args[0]));
        System.out.println("SEDNA server listens on 127.0.0.1:" + server.listener.getLocalPort());
        while (true) {
            final Socket socket = server.listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    /**
     * Answers the requests of one connection: the tools' commands, or a driver session with one
     * database and at most one transaction at a time.
     */
    private void serve(Socket socket) {
        Database db = null;
        Database.Data work = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                List<String> request = Wire.receive(in);
                String command = request.get(0);
                List<String> reply = new ArrayList<String>(Arrays.asList("OK"));
                try {
                    if (work == null && Arrays.asList("commit", "rollback", "execute", "load").contains(command)) {
                        throw new Exception(command.equals("execute") || command.equals("load")
                            ? "Begin transaction before executing a query." : Database.ERROR + "No transaction is running.");
                    }
                    switch (command) {
                        case "stop":
                            // A server started next may take the port and write its own file.
                            listener.close();
                            Files.delete(portFile.toPath());
                            Wire.send(out, Arrays.asList("OK", "SEDNA server has been shut down successfully"));
                            System.exit(0);
                            break;
                        case "create":
                        case "drop":
                        case "start":
                        case "shutdown":
                            reply.add(manage(command, request.get(1)));
                            break;
                        case "connect":
                            db = connect(request.get(1), request.get(2), request.get(3));
                            db.sessions.add(socket);
                            break;
                        case "begin":
                            if (work != null) {
                                throw new Exception(Database.ERROR + "A transaction is already running.");
                            }
                            work = db.begin();
                            break;
                        case "commit":
                            db.commit(work);
                            work = null;
                            break;
                        case "rollback":
                            work = null;
                            break;
                        case "execute":
                            reply.addAll(db.execute(work, request.get(1)));
                            break;
                        case "load":
                            db.load(work, request.get(1), request.subList(2, request.size()));
                            break;
                        default:
                            throw new Exception("Unknown request " + command);
                    }
                } catch (Exception e) {
                    reply = Arrays.asList("ERR", String.valueOf(e.getMessage()));
                }
                Wire.send(out, reply);
            }
        } catch (IOException e) {
            // The peer closed the connection, or the database was stopped.
        } finally {
            if (db != null) {
                db.sessions.remove(socket);
            }
        }
    }

    /**
     * Creates, drops, starts or stops the named database; returns the tool's message.
     */
    private synchronized String manage(String command, String name) throws Exception {
        File cfg = new File(data, "cfg/" + name + "_cfg.xml");
        File files = new File(data, "data/" + name + "_files");
        if (command.equals("create")) {
            if (cfg.exists()) {
                throw new Exception("The database '" + name + "' already exists");
            }
            Database.create(files);
            Files.createDirectories(cfg.getParentFile().toPath());
            // The configuration file holds only the database's name, and the server uses it only
            // as a sign that the database exists, unlike Sedna's se_cdb, which writes the
            // database's settings into this file.
            Files.writeString(cfg.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<db><name>" + name + "</name></db>\n");
            return "The database '" + name + "' has been created successfully";
        }
        if (!cfg.exists()) {
            throw new Exception("There is no database with name '" + name + "'");
        }
        Database db = started.get(name);
        if (command.equals("drop")) {
            if (db != null) {
                throw new Exception("Database must be stopped first before dropping it");
            }
            Files.delete(cfg.toPath());
            try (Stream<java.nio.file.Path> paths = Files.walk(files.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
            return "The database '" + name + "' has been dropped";
        }
        if (command.equals("start")) {
            if (db != null) {
                throw new Exception("The database '" + name + "' is already started");
            }
            started.put(name, new Database(processor, files));
            return "SM has been started in the background mode";
        }
        if (db == null) {
            throw new Exception("The database '" + name + "' is not started");
        }
        started.remove(name);
        synchronized (db.sessions) {
            for (Socket s : db.sessions) {
                s.close();
            }
        }
        return "The database '" + name + "' has been successfully shut down";
    }

    /**
     * The started database that the user may use.
     */
    private synchronized Database connect(String name, String user, String password) throws Exception {
        Database db = started.get(name);
        if (db == null) {
            throw new Exception(Database.ERROR + (new File(data, "cfg/" + name + "_cfg.xml").exists()
                ? "The database '" + name + "' is not started" : "There is no database with name '" + name + "'"));
        }
        if (!db.authenticate(user, password)) {
            throw new Exception("SEDNA Message: ERROR SE3053\nAuthentication failed.");
        }
        return db;
    }
}
