/*
 * Holds the four login values and opens the database session in the constructor through the
 * driver's DatabaseManager. An object exists only if that call succeeds, because a DriverException
 * from it propagates out of the constructor. Getters expose the stored values and the open
 * session.
 */
package fortax;

import ru.ispras.sedna.driver.DatabaseManager;
import ru.ispras.sedna.driver.DriverException;
import ru.ispras.sedna.driver.SednaConnection;

public class Connection {

    protected String host;
    protected String database;
    protected String user;
    protected String password;
    private SednaConnection sednaConnection;

    public Connection(String host, String database, String user, String password) throws DriverException {
        this.host = host;
        this.database = database;
        this.user = user;
        this.password = password;

        sednaConnection = DatabaseManager.getConnection(host, database, user, password);
    }

    public String getHost() {
        return host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public SednaConnection getSednaConnection() {
        return sednaConnection;
    }
}
