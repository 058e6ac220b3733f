package fortax;

/**
 * Index node of the server tree, shown by its name.
 */
public class Index {

    private String name;

    public Index(String name) {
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
