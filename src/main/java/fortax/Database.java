package fortax;

/**
 * Database node of the server tree, shown by its name.
 */
public class Database implements Comparable<Database> {

    private String name;

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Databases are ordered by name, as the server tree lists them.
     */
    public int compareTo(Database other) {
        return name.compareTo(other.name);
    }
}
