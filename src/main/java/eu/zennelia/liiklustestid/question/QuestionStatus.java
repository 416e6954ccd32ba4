/*
 * Holds a question's display number, its answer status and whether it is the current question, for
 * the navigation grid. The status starts as OMITTED and active starts as false.
 */
package eu.zennelia.liiklustestid.question;

public class QuestionStatus {
    private static final String LOG_TAG = QuestionStatus.class.getSimpleName();

    private int nrId = 0;
    private Question.StatusType statusType = Question.StatusType.OMITTED;
    private boolean active = false;

    public QuestionStatus(int nrId, Question.StatusType type){
        this.nrId = nrId;
        this.statusType = type;
    }

    /**
     * Leaves the status at OMITTED, which the grid draws with the omitted colours.
     */
    public QuestionStatus(int nrId){
        this.nrId = nrId;
    }

    public int getNrId() {
        return nrId;
    }

    public void setNrId(int nrId) {
        this.nrId = nrId;
    }

    public Question.StatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(Question.StatusType statusType) {
        this.statusType = statusType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
