/*
 * Holds one selectable picker entry (a code, a display name and a checked flag) and builds lists
 * of them from string arrays or string-array resources. Every getList overload ends in the
 * array-based one, which pairs names with codes by index and marks the entries whose code equals
 * checkedCode. Items are Serializable so a list of them can be put into a Bundle, and compareTo
 * orders them by name.
 */
package eu.zennelia.design.picker.custom;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * picker data
 */
public class CustomItem implements Comparable<CustomItem>, Serializable {

    private static final String LOG_TAG = CustomItem.class.getSimpleName();

    private String code;
    private String name;
    private boolean checked = false;

    public CustomItem() {
    }

    public CustomItem(String code, String name) {
        this();
        this.code = code;
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(CustomItem another) {
        // Uses String.compareTo on the names, so the ordering is case-sensitive and a null name on
        // either side throws.
        return this.getName().compareTo(another.getName());
    }

    /**
     * Same as the next overload with sortList set to true.
     */
    public static List<CustomItem> getList (Resources res, int nameArrayResId, String checkedCode) {
        return getList(res, nameArrayResId, checkedCode, true);
    }

    public static List<CustomItem> getList (Resources res, int nameArrayResId, String checkedCode, boolean sortList) {
        String[] nameArray = res.getStringArray(nameArrayResId);
        // Without a code array, each item's code is its index as a string: names {"A","B","C"} get
        // codes "0","1","2", so checkedCode "1" marks "B".
        String[] codeArray = new String[nameArray.length];
        for (int i=0; i<codeArray.length; i++) {
            codeArray[i] = Integer.toString(i);
        }
        return getList(nameArray, codeArray, checkedCode, sortList);
    }

    public static List<CustomItem> getList (Resources res, int nameArrayResId, int codeArrayResId, String checkedCode) {
        return getList(res, nameArrayResId, codeArrayResId, checkedCode, true);
    }

    public static List<CustomItem> getList (Resources res, int nameArrayResId, int codeArrayResId, String checkedCode, boolean sortList) {
        String[] nameArray = res.getStringArray(nameArrayResId);
        String[] codeArray = res.getStringArray(codeArrayResId);
        return getList(nameArray, codeArray, checkedCode, sortList);
    }

    /**
     * codeArray must be at least as long as nameArray, or indexing past its end throws. sortList
     * only picks the start index here; items stay in array order. A null checkedCode checks
     * nothing, while duplicate codes equal to it are all checked.
     */
    public static List<CustomItem> getList (String[] nameArray, String[] codeArray, String checkedCode, boolean sortList) {
        List<CustomItem> result = new ArrayList<CustomItem> ();
        // when sortList is false the first array entry is skipped
        int start = (sortList ? 0 : 1);
        for (int i=start; i<nameArray.length; i++) {
            CustomItem dataItem = new CustomItem();
            dataItem.setCode(codeArray[i]);
            dataItem.setName(nameArray[i]);
            if (codeArray[i].equals(checkedCode)) {
                dataItem.setChecked(true);
            }
            result.add(dataItem);
        }
        return result;
    }

}
