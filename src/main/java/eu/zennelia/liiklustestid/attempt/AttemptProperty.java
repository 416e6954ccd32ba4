/*
 * Holds the settings of one test attempt as seven Integer fields with a plain getter and setter
 * for each. The fields are read and written independently, with no checks between them.
 */
package eu.zennelia.liiklustestid.attempt;

public class AttemptProperty {

    private Integer testId;
    private Integer testMethod;
    private Integer testType;
    private Integer testQuestionQuantity;
    private Integer testSelectId;
    private Integer testSectionId;
    private Integer testTicketId;

    /**
     * Every field starts at 0, so a getter returns 0 rather than null until its setter runs. A
     * setter can still store null, because each one assigns its argument unchecked.
     */
    public AttemptProperty() {
        testId          = 0;
        testMethod      = 0;
        testType        = 0;
        testQuestionQuantity = 0;
        testSelectId    = 0;
        testSectionId   = 0;
        testTicketId    = 0;
    }

    public Integer getTestId() {
        return testId;
    }

    public void setTestId(Integer testId) {
        this.testId = testId;
    }

    public Integer getTestMethod() {
        return testMethod;
    }

    public void setTestMethod(Integer testMethod) {
        this.testMethod = testMethod;
    }

    public Integer getTestType() {
        return testType;
    }

    public void setTestType(Integer testType) {
        this.testType = testType;
    }

    public Integer getTestQuestionQuantity() {
        return testQuestionQuantity;
    }

    public void setTestQuestionQuantity(Integer testQuestionQuantity) {
        this.testQuestionQuantity = testQuestionQuantity;
    }

    public Integer getTestSelectId() {
        return testSelectId;
    }

    public void setTestSelectId(Integer testSelectId) {
        this.testSelectId = testSelectId;
    }

    public Integer getTestSectionId() {
        return testSectionId;
    }

    public void setTestSectionId(Integer testSectionId) {
        this.testSectionId = testSectionId;
    }

    public Integer getTestTicketId() {
        return testTicketId;
    }

    public void setTestTicketId(Integer testTicketId) {
        this.testTicketId = testTicketId;
    }
}
