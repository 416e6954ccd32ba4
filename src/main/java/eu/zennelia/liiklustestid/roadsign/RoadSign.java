package eu.zennelia.liiklustestid.roadsign;

import java.io.Serializable;

/**
 * One road sign. Serializable, because the list and single signs travel in intent extras and
 * fragment arguments.
 */
public class RoadSign implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id = 0;
    /**
     * The sign's number, e.g. "1.1".
     */
    private String name = "";
    private String title = "";
    private String description = "";
    /**
     * Image file name, loaded through LoadImageTask.
     */
    private String image1 = "";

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    /**
     * The text the list shows and the search box filters on: the ArrayAdapter filter matches the
     * start of this text or of any word in it, e.g. "1.1 Level crossing" matches "1.1" and "level".
     */
    @Override
    public String toString() {
        return name + " " + title;
    }
}
