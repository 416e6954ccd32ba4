/*
 * Holds one test attempt as read and shown by the attempt list: its id, name, start and finish
 * text, question counters, a section list string and a score that stays null until there is a
 * result. Besides plain accessors it derives display values: the score as a percent string, a
 * period that joins start and finish, and a completed flag that depends only on whether finish is
 * non-empty.
 */
package eu.zennelia.liiklustestid.attempt;

public class Attempt implements Comparable<Attempt> {
    private static final String LOG_TAG = Attempt.class.getSimpleName();

    private int id = 0;
    private String name = "";
    private String start = "";
    private String finish = "";
    private Integer questionCount = 0;
    /**
     * Null means no result yet, and getTotalString then returns an empty string; the list shows
     * such attempts as still in progress.
     */
    private Double total = null;
    private int testType = 0;
    private Integer questionActive = 1;
    private Integer questionWrong = 0;
    private String sectionList = "";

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

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public Integer getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    public Double getTotal() {
        return total;
    }

    public String getTotalString() {
        // Formats with one decimal and a percent sign in the default locale, so 92.0 gives "92.0%"
        // (or "92,0%" where comma is the decimal separator).
        return (total == null) ? "" : String.format("%1$.1f%%", total);
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public int getTestType() {
        return testType;
    }

    public void setTestType(int testType) {
        this.testType = testType;
    }

    public Integer getQuestionActive() {
        return questionActive;
    }

    public void setQuestionActive(Integer questionActive) {
        this.questionActive = questionActive;
    }

    public Integer getQuestionWrong() {
        return questionWrong;
    }

    public void setQuestionWrong(Integer questionWrong) {
        this.questionWrong = questionWrong;
    }

    public String getSectionList() {
        return sectionList;
    }

    public void setSectionList(String sectionList) {
        this.sectionList = sectionList;
    }

    public String getPeriod() {
        // With start "A" and finish "B" this gives "A - B"; an empty finish gives just "A". Finish
        // must not be null here or in isCompleted, since isEmpty is called on it.
        return this.start + (this.finish.isEmpty() ? "": " - " + this.finish );
    }

    public boolean isCompleted() {
        // Completion is judged by the finish text alone, regardless of whether total has been set.
        return !this.finish.isEmpty();
    }

    @Override
    public int compareTo(Attempt attempt) {
        return 0;
    }
}
