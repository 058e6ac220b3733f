// Stand-in for the Sedna server's network protocol (no registry serves the server or its driver):
// the frames that the stand-in driver, tools and server exchange over a loopback socket.
package stubs.sedna;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame is an int count followed by that many length-prefixed UTF-8 strings. A request is a
 * command and its arguments; a reply is "OK" and its items, or "ERR" and the error text.
 */
public class Wire {

    public static void send(DataOutputStream out, List<String> items) throws IOException {
        out.writeInt(items.size());
        for (String item : items) {
            byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        out.flush();
    }

    public static List<String> receive(DataInputStream in) throws IOException {
        int count = in.readInt();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            items.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return items;
    }
}
