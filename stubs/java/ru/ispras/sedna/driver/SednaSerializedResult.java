// Stand-in for the Sedna server's Java driver (no registry serves it): the items of a query
// result sent by the stand-in server in stubs.sedna.
package ru.ispras.sedna.driver;

import java.util.Iterator;
import java.util.List;

/**
 * The result items of a query, each serialized as a string.
 */
public class SednaSerializedResult {

    private Iterator<String> items;

    SednaSerializedResult(List<String> items) {
        this.items = items.iterator();
    }

    /**
     * The next item, or null at the end.
     */
    public String next() {
        return items.hasNext() ? items.next() : null;
    }
}
