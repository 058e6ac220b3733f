// Stand-in for the Sedna server's Java driver (no registry serves it): a session with a database
// of the stand-in server in stubs.sedna.
package ru.ispras.sedna.driver;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import stubs.sedna.Wire;

/**
 * One socket to the server, bound to a database and a user. Statements run inside a transaction
 * opened by begin and ended by commit or rollback.
 */
public class SednaConnection {

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    SednaConnection(String host, int port, String dbName, String user, String password) throws DriverException {
        IOException failure = null;
        try {
            // localhost may name ::1 first, while the server listens on 127.0.0.1 only.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                try {
                    socket = new Socket(address, port);
                    break;
                } catch (IOException e) {
                    failure = e;
                }
            }
        } catch (IOException e) {
            failure = e;
        }
        if (socket == null) {
            throw new DriverException("SEDNA Message: ERROR\nCannot connect to the server at " + host + ":" + port
                    + " (" + failure.getMessage() + ")");
        }
        try {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            call("connect", dbName, user, password);
        } catch (IOException e) {
            throw broken(e);
        } catch (DriverException e) {
            close();
            throw e;
        }
    }

    public void begin() throws DriverException {
        call("begin");
    }

    public void commit() throws DriverException {
        call("commit");
    }

    public void rollback() throws DriverException {
        call("rollback");
    }

    /**
     * Ends the session; a running transaction is rolled back.
     */
    public void close() throws DriverException {
        try {
            socket.close();
        } catch (IOException e) {
            throw broken(e);
        }
    }

    public boolean isClose() {
        return socket.isClosed();
    }

    public SednaStatement createStatement() throws DriverException {
        if (isClose()) {
            throw new DriverException("SEDNA Message: ERROR\nThe connection is closed.");
        }
        return new SednaStatement(this);
    }

    /**
     * Sends a request and returns the items of an "OK" reply; an "ERR" reply is thrown.
     */
    synchronized List<String> call(String... request) throws DriverException {
        try {
            Wire.send(out, Arrays.asList(request));
            List<String> reply = Wire.receive(in);
            if (!reply.get(0).equals("OK")) {
                throw new DriverException(reply.get(1));
            }
            return reply.subList(1, reply.size());
        } catch (IOException e) {
            throw broken(e);
        }
    }

    private DriverException broken(IOException e) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return new DriverException("SEDNA Message: ERROR\nThe connection to the server is broken (" + e.getMessage() + ")");
    }
}
