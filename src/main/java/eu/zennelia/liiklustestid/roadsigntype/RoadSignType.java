package eu.zennelia.liiklustestid.roadsigntype;

/**
 * One road sign type (group of signs). Its id selects the signs in RoadSignListActivity.
 */
public class RoadSignType {
    private static final String LOG_TAG = RoadSignType.class.getSimpleName();

    private int id = 0;
    private String name = "";

    /**
     * int, not Integer: it goes into an intent with putExtra and is read back with getIntExtra.
     */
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
