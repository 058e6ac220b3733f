package fortax;

/**
 * Server node of the server tree, shown by its name.
 */
public class Server {

    private String name;

    public Server(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
