// Stand-in for the Sedna server's Java driver (no registry serves it): runs statements and loads
// documents on the stand-in server in stubs.sedna.
package ru.ispras.sedna.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

/**
 * Runs statements of its connection's transaction.
 */
public class SednaStatement {

    private SednaConnection connection;
    private SednaSerializedResult result;

    SednaStatement(SednaConnection connection) {
        this.connection = connection;
    }

    /**
     * Runs a query or an update; true when it has a result (a query, even an empty one).
     */
    public boolean execute(String text) throws DriverException {
        List<String> reply = connection.call("execute", text);
        boolean hasResult = reply.get(0).equals("true");
        result = hasResult ? new SednaSerializedResult(reply.subList(1, reply.size())) : null;
        return hasResult;
    }

    /**
     * Loads a standalone document.
     */
    public void loadDocument(InputStream in, String docName) throws DriverException {
        load(in, docName);
    }

    /**
     * Loads a document into an existing collection.
     */
    public void loadDocument(InputStream in, String docName, String collName) throws DriverException {
        load(in, docName, collName);
    }

    private void load(InputStream in, String... names) throws DriverException {
        String content;
        try {
            content = Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            throw new DriverException("SEDNA Message: ERROR\nCannot read the document (" + e.getMessage() + ")");
        }
        String[] request = new String[names.length + 2];
        request[0] = "load";
        request[1] = content;
        System.arraycopy(names, 0, request, 2, names.length);
        connection.call(request);
        result = null;
    }

    /**
     * The result of the last execute that had one.
     */
    public SednaSerializedResult getSerializedResult() {
        return result;
    }
}
