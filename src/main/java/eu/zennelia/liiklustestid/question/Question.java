package eu.zennelia.liiklustestid.question;

/**
 * The active question of an attempt, as the attemptData and attemptAnswer replies give it.
 * A "question" element holds the text, the image, up to four answers and the user's marks
 * (valueN). A "questionResult" element, sent once the answer is revealed, adds correctN and the
 * comment, and the readers then set the status type from isCorrect.
 */
public class Question {
    private static final String LOG_TAG = Question.class.getSimpleName();

    /**
     * Answer state of a question. The status value "" gives COMPLETED (answered, not revealed),
     * "1" CORRECTLY, "0" INCORRECTLY and "-" OMITTED (not answered).
     */
    public enum StatusType {
        COMPLETED,
        CORRECTLY,
        INCORRECTLY,
        OMITTED
    }

    private String question = "";
    private String imageLink = "";

    /**
     * An empty answer text means the option does not exist, and its row is hidden.
     */
    private String answer1 = "";
    private String answer2 = "";
    private String answer3 = "";
    private String answer4 = "";

    /**
     * True when the user checked the option ("+" in the reply).
     */
    private boolean value1 = false;
    private boolean value2 = false;
    private boolean value3 = false;
    private boolean value4 = false;

    /**
     * True when the user's mark on the option is right ("1" in the reply): a right option checked
     * or a wrong one left unchecked. Only a questionResult carries these.
     */
    private boolean correct1 = false;
    private boolean correct2 = false;
    private boolean correct3 = false;
    private boolean correct4 = false;

    private String comment = "";

    /**
     * Stays OMITTED until a questionResult was read, which sets CORRECTLY or INCORRECTLY.
     */
    private StatusType statusType = StatusType.OMITTED;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getAnswer3() {
        return answer3;
    }

    public void setAnswer3(String answer3) {
        this.answer3 = answer3;
    }

    public String getAnswer4() {
        return answer4;
    }

    public void setAnswer4(String answer4) {
        this.answer4 = answer4;
    }

    public boolean isValue1() {
        return value1;
    }

    public void setValue1(boolean value1) {
        this.value1 = value1;
    }

    public boolean isValue2() {
        return value2;
    }

    public void setValue2(boolean value2) {
        this.value2 = value2;
    }

    public boolean isValue3() {
        return value3;
    }

    public void setValue3(boolean value3) {
        this.value3 = value3;
    }

    public boolean isValue4() {
        return value4;
    }

    public void setValue4(boolean value4) {
        this.value4 = value4;
    }

    public boolean isCorrect1() {
        return correct1;
    }

    public void setCorrect1(boolean correct1) {
        this.correct1 = correct1;
    }

    public boolean isCorrect2() {
        return correct2;
    }

    public void setCorrect2(boolean correct2) {
        this.correct2 = correct2;
    }

    public boolean isCorrect3() {
        return correct3;
    }

    public void setCorrect3(boolean correct3) {
        this.correct3 = correct3;
    }

    public boolean isCorrect4() {
        return correct4;
    }

    public void setCorrect4(boolean correct4) {
        this.correct4 = correct4;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setStatusType(StatusType statusType) {
        this.statusType = statusType;
    }

    /**
     * The question is right only when the mark on every one of the four options is right.
     */
    public boolean isCorrect() {
        return correct1 && correct2 && correct3 && correct4;
    }

    /**
     * True once the answer has been revealed (a questionResult was read), whether it was right or
     * not. QuestionActivity then shows the colours and locks the checkboxes. An answer that is
     * saved but not yet revealed (an exam before finishing) does not count, so it can still be
     * changed.
     */
    public boolean isAnswered() {
        return statusType == StatusType.CORRECTLY || statusType == StatusType.INCORRECTLY;
    }
}
