// Stand-in for the Sedna server's Java driver (no registry serves it): the driver's error.
package ru.ispras.sedna.driver;

/**
 * An error of the driver or of the server; the message is the server's error text.
 */
public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }
}
