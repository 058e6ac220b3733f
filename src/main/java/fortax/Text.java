package fortax;

/**
 * Text node of the server tree, shown by its name.
 */
public class Text {

    private String name;

    public Text(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
