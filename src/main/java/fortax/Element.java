package fortax;

/**
 * Element node of the server tree, shown by its name.
 */
public class Element {

    private String name;

    public Element(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
