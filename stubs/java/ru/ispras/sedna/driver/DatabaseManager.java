// Stand-in for the Sedna server's Java driver (no registry serves it): opens connections to the
// stand-in server in stubs.sedna.
package ru.ispras.sedna.driver;

/**
 * Entry point of the driver.
 */
public class DatabaseManager {

    /**
     * Connects to a started database; url is "host" or "host:port", the port 5050 by default.
     */
    public static SednaConnection getConnection(String url, String dbName, String user, String password)
            throws DriverException {
        int colon = url.lastIndexOf(':');
        String host = colon < 0 ? url : url.substring(0, colon);
        int port;
        try {
            port = colon < 0 ? 5050 : Integer.parseInt(url.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new DriverException("SEDNA Message: ERROR\nInvalid port in '" + url + "'");
        }
        return new SednaConnection(host, port, dbName, user, password);
    }
}
