/*
 * Keeps connection settings in one Properties table that is read from and written to an XML
 * properties file, with typed getters that supply a default when a key is missing. Getters and
 * setters share that table, so any values set before saveToFile are the ones it stores. getSO
 * classifies the running system from the os.name system property.
 */
package fortax;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class Configuration {

    private Properties prop = new Properties();
    public static final int LINUX = 1;
    public static final int WINDOWS = 2;

    /**
     * loadFromXML adds the file's entries to the existing table, replacing keys the file contains
     * and keeping any others already set.
     */
    public void loadFromFile(File file) throws IOException {
        prop.loadFromXML(new FileInputStream(file));
    }

    public void saveToFile(File file) throws IOException {

        // try-with-resources closes the stream even when storeToXML throws.
        try (OutputStream os = new FileOutputStream(file)) {
            prop.storeToXML(os, "Sedna Admin configuration file");
        }
    }

    public String getServerRootDirectory() {
        return prop.getProperty("server-root-directory", null);
    }

    public void setServerRootDirectory(String dir) {

        prop.setProperty("server-root-directory", dir);
    }

    public String getHost() {
        return prop.getProperty("host", "localhost");
    }

    public void setHost(String host) {
        prop.setProperty("host", host);
    }

    public String getDatabase() {
        return prop.getProperty("database", "");
    }

    public void setDatabase(String db) {
        prop.setProperty("database", db);
    }

    public String getUser() {
        return prop.getProperty("user", "SYSTEM");
    }

    public void setUser(String user) {
        prop.setProperty("user", user);
    }

    public String getPassword() {
        return prop.getProperty("password", "MANAGER");
    }

    public void setPassword(String password) {

        prop.setProperty("password", password);
    }

    /**
     * Only a case-insensitive match of exactly "linux" returns LINUX; any other name, for example
     * "Mac OS X", falls through to WINDOWS.
     */
    public int getSO() {
        String so = System.getProperty("os.name");

        if (so.equalsIgnoreCase("linux")) {
            return LINUX;
        }
        return WINDOWS;
    }
}
