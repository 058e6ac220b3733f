package fortax;

/**
 * Attribute node of the server tree, shown by its name.
 */
public class Attribute {

    private String name;

    public Attribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
