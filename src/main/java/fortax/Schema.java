package fortax;

/**
 * Schema node of the server tree, shown by its name.
 */
public class Schema {

    private String name;

    public Schema(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
