/*
 * Holds one entry of the test list, either a test or a separator heading, and defines its sort
 * order. compareTo groups entries by language with the default language first, then puts
 * separators before tests, then orders by ascending priority. The constructor sets both strings to
 * empty, so the comparison's lang.equals has a value to work on.
 */
package eu.zennelia.liiklustestid.testlist;

import java.io.Serializable;
import java.util.Locale;

public class Test
        implements Comparable<Test>, Serializable {
    private static final String LOG_TAG = Test.class.getSimpleName();

    private int id;
    private String name;
    private String lang;
    private int priority;
    private boolean separator;

    public Test() {
        id = 0;
        name = "";
        lang = "";
        priority = 0;
        separator = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    /**
     * Returns -1 when this entry's language equals the default language and 1 otherwise. Only the
     * device language "et" maps to itself; every other device language, "ru" included, maps to
     * "ru". For example, on a German device an entry with lang "ru" gives -1.
     */
    public int getLangForCompare() {
        String defaultLang;
        switch (Locale.getDefault().getLanguage()) {
            case "et":
                defaultLang = "et";
                break;
            case "ru":
            default:
                defaultLang = "ru";
                break;
        }
        return defaultLang.equals(lang) ? -1 : 1; // default language first
    }

    @Override
    public int compareTo(Test test) {
        // Entries in different languages are ordered by this entry's language alone, so the
        // default-language entry comes first. For example, on an "et" device, comparing an "et"
        // entry with a "ru" entry gives -1.
        if (!lang.equals(test.getLang())) {
            return getLangForCompare();
        }
        int result = separator == test.isSeparator() ? 0 : separator ? -1 : 1; // true less than false
        if (result != 0) {
            return result;
        }
        // Then lower priority comes first. Equal priorities compare as equal.
        result = priority < test.getPriority() ? -1 : priority > test.getPriority() ? 1 : 0;
        return result;
    }
}
