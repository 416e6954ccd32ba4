package eu.zennelia.liiklustestid.attempt;

/**
 * One section of a test, as listed in the testInfo reply.
 */
public class Section {
    private static final String LOG_TAG = Section.class.getSimpleName();

    private int id = 0;
    private String name = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
