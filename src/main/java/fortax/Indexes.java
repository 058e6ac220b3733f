package fortax;

/**
 * Indexes node of the server tree, shown by its name.
 */
public class Indexes {

    private String name;

    public Indexes(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
