package fortax;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The server configuration dialog writes etc/sednaconf.xml, and a restarted server follows it.
 */
public class SystemConfigIT {

    private static File root;

    @AfterAll
    static void stopServer() throws Exception {
        GuiSupport.tool(root, "se_stop");
    }

    @Test
    void restartedServerListensOnNewPort() throws Exception {
        root = GuiSupport.serverRoot();
        MainWindow window = GuiSupport.window(root);
        GuiSupport.call(window, "mniStartServerActionPerformed");
        GuiSupport.waitForLog(window, "GOVERNOR has been started in the background mode", 1);
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        GuiSupport.call(window, "mniDatabaseSystemConfigActionPerformed");
        final JDialog dialog = GuiSupport.dialog("Manager database system");
        GuiSupport.onEdt(() -> {
            ((JTextField) GuiSupport.get(dialog, "txtListenerPort")).setText(String.valueOf(port));
            return null;
        });
        GuiSupport.press(dialog, "OK");
        GuiSupport.waitFor("the new port in sednaconf.xml", () -> {
            try {
                return GuiSupport.port(root) == port;
            } catch (Exception e) {
                return false;
            }
        });

        GuiSupport.call(window, "mniStopServerActionPerformed");
        GuiSupport.waitForLog(window, "SEDNA server has been shut down successfully", 1);
        GuiSupport.call(window, "mniStartServerActionPerformed");
        GuiSupport.waitForLog(window, "GOVERNOR has been started in the background mode", 2);
        new Socket(InetAddress.getLoopbackAddress(), port).close();
    }
}
