package eu.zennelia.liiklustestid.attempt;

import java.util.ArrayList;

/**
 * A test as the testInfo reply describes it: id, name, type, the number of questions drawn and
 * its sections in reply order.
 */
public class TestInfo {
    private static final String LOG_TAG = TestInfo.class.getSimpleName();

    private int id = 0;
    private String name = "";
    private int type = 0;
    private int quantity = 0;
    private final ArrayList<Section> sections = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public void addSection(Section section) {
        sections.add(section);
    }
}
