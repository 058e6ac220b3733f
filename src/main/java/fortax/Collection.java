package fortax;

/**
 * Collection node of the server tree, shown by its name.
 */
public class Collection {

    private String name;

    public Collection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
