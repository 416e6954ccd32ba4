/*
 * Builds an attemptAnswer request and reads the reply to it. The constructor builds the request
 * tree once, with empty attemptId, questionNr, questionNext, answer1 to answer4 and action
 * elements plus an options block. The setters only change fields, and doIt copies those fields
 * into the element text just before calling the inherited doIt. On the reply side,
 * readResponseData goes down through eventAttemptAnswer and questionData, then hands each child to
 * a handler that fills the public attempt, statusList, question and finish results. Each reader
 * runs the same loop: it visits start tags until the closing tag of its own element and passes
 * unknown children to skip.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.liiklustestid.question.Question;
import eu.zennelia.liiklustestid.question.QuestionStatus;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttemptAnswerXML extends CommandXML {

    private static final String LOG_TAG = AttemptAnswerXML.class.getSimpleName();

    /**
     * Name of the root request element; every IN parameter node and the options block are created
     * under it.
     */
    private static final String dataTag = "attemptAnswer";

    // IN parameters
    private Integer attemptId;
    private Integer questionNr;
    /**
     * Four slots, one per answerN element. The constructor makes four, and setAnswers accepts only
     * an array of the same length, so doIt can index 0 to 3 safely.
     */
    private String[] answers;
    private Integer questionNext;
    private String action;

    // OUT parameters
    public final Attempt attempt = new Attempt();
    /**
     * Gets one entry per status element whose id is above zero. Entries are only ever appended in
     * this class.
     */
    public final ArrayList<QuestionStatus> statusList = new ArrayList<>();
    public final Question question = new Question();
    /**
     * True only when the last action element read had the exact text finish. It stays false if no
     * action element arrives.
     */
    public boolean finish = false;

    /**
     * Node handles kept from the constructor, so doIt can rewrite their text on every call without
     * rebuilding the tree.
     */
    private Element attemptIdNode = null;
    private Element questionNrNode = null;
    private Element questionNextNode = null;
    private Element answer1Node = null;
    private Element answer2Node = null;
    private Element answer3Node = null;
    private Element answer4Node = null;
    private Element actionNode = null;

    public AttemptAnswerXML (String _sessionId, Integer _attemptId) {
        super();

        // Defaults are set before the try block, so these fields hold non-null values even if
        // building the tree throws.
        attemptId = 0;
        questionNr = 0;
        answers = new String[] { "", "", "", ""};
        questionNext = 0;
        action = "";

        try {
            sessionId = _sessionId;
            attemptId = _attemptId;

            // The value nodes start with empty text. doIt replaces that text with the current
            // field values.
            Element data = addElement(dataTag);

            attemptIdNode = addElement(data, "attemptId", "");
            questionNrNode = addElement(data, "questionNr", "");
            questionNextNode = addElement(data, "questionNext", "");
            answer1Node = addElement(data,"answer1", "");
            answer2Node = addElement(data,"answer2", "");
            answer3Node = addElement(data,"answer3", "");
            answer4Node = addElement(data,"answer4", "");
            actionNode = addElement(data,"action", "");

            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        } catch (Exception e) {
            ALog.e(LOG_TAG, "AttemptAnswerXML.constructor", e);
        }
    }

    public AttemptAnswerXML () {
        // Delegates with an empty session id and attempt id 0, so the request tree is built the
        // same way.
        this("", 0);
    }

    public Integer getAttemptId() { return attemptId; }

    public void setAttemptId(Integer attemptId) { this.attemptId = attemptId; }

    public Integer getQuestionNr() { return questionNr; }

    public void setQuestionNr(Integer questionNr) { this.questionNr = questionNr; }

    /**
     * Returns null for any index outside the array instead of throwing. For example, 4 or -1 gives
     * null, while 0 to 3 give the stored strings.
     */
    public String getAnswer(int idx) {
        if (idx >= 0 && answers.length > idx)
            return answers[idx];
        else
            return null;
    }

    public String[] getAnswers() { return answers; }

    /**
     * Rejects arrays of a different length and keeps the current one, returning false. For
     * example, a three-element array leaves all four old answers in place. An accepted array is
     * stored as the same reference, not as a copy.
     */
    public boolean setAnswers(String[] val) {
        if (answers.length == val.length) {
            answers = val;
            return true;
        } else {
            return false;
        }
    }

    public Integer getQuestionNext() { return questionNext; }

    public void setQuestionNext(Integer _questionNext) { questionNext = _questionNext; }

    public String getAction() { return action; }

    public void setAction(String _action) { action = _action; }

    @Override
    public boolean doIt() {
        // All node text must be written before super.doIt runs, because the nodes hold only what
        // was set at construction until this point.
        attemptIdNode.setTextContent(attemptId.toString());
        questionNrNode.setTextContent(questionNr.toString());
        questionNextNode.setTextContent(questionNext.toString());
        answer1Node.setTextContent(answers[0]);
        answer2Node.setTextContent(answers[1]);
        answer3Node.setTextContent(answers[2]);
        answer4Node.setTextContent(answers[3]);
        actionNode.setTextContent(action);

        return super.doIt();
    }

    @Override
    protected void readResponseData(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "AttemptAnswer.readResponseData: " + parser.getName());
        // Fails fast unless the parser is on the start tag of elementName. The depth recorded next
        // identifies that tag's matching end.
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        // Keeps reading until it reaches an END_TAG at the recorded depth with the same name,
        // which is this element's own closing tag. For example, if the element starts at depth 3,
        // a nested end tag at depth 4 does not stop the loop. Text and other non-start events are
        // passed over.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // Only eventAttemptAnswer is processed; any other direct child is skipped whole.
            if (tag.equals("eventAttemptAnswer")) {
                onEventAttemptAnswer(parser, tag);
            } else {
                skip(parser);
            }
        }
    }

    protected void onEventAttemptAnswer(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // Inside eventAttemptAnswer, only questionData is processed.
            if (tag.equals("questionData")) {
                onQuestionData(parser, tag);
            } else {
                skip(parser);
            }
        }
    }

    protected void onQuestionData(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data.eventAttemptAnswer: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // Each questionData child goes to its own handler. Both question and questionResult
            // write into the same question object, so whichever comes later overwrites the shared
            // fields.
            if (tag.equals("info")) {
                onInfo(parser, tag);
            } else if (tag.equals("status")) {
                onStatus(parser, tag);
            } else if (tag.equals("question")) {
                onQuestion(parser, tag);
            } else if (tag.equals("questionResult")) {
                onQuestionResult(parser, tag);
            } else if (tag.equals("action")) {
                // Compares the text exactly, so Finish or finish with surrounding spaces gives
                // false. A later action element overwrites an earlier one.
                finish = readName(parser, tag) .equals( "finish");
            } else {
                skip(parser);
            }
        }
    }

    protected void onInfo(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data.eventAttemptAnswer.questionData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("test_attempt_id")) {
                // Numeric fields pass their text through Parser.parseIntegerDef with 0 as the
                // second argument.
                attempt.setId(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("name")) {
                attempt.setName(readName(parser, tag));
            } else if (tag.equals("start")) {
                attempt.setStart(readName(parser, tag));
            } else if (tag.equals("finish")) {
                attempt.setFinish(readName(parser, tag));
            } else if (tag.equals("question_count")) {
                attempt.setQuestionCount(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("test_type")) {
                attempt.setTestType(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("question_active")) {
                attempt.setQuestionActive(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("question_wrong")) {
                attempt.setQuestionWrong(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("total")) {
                // Unlike the integer fields, total passes null as the second argument to
                // parseDoubleDef.
                attempt.setTotal (Parser.parseDoubleDef(readName(parser, tag), null));
            } else if (tag.equals("section_list")) {
                attempt.setSectionList(readName(parser, tag));
            } else {
                skip(parser);
            }
        }
    }

    protected void onStatus(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data.eventAttemptAnswer.questionData: " + parser.getName());
        // A fresh status is built for each status element, so values from one element never carry
        // into the next.
        QuestionStatus status = new QuestionStatus(0);
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("id")) {
                status.setNrId(Parser.parseIntegerDef(readName(parser, tag), 0));
            } else if (tag.equals("value")) {
                String value = readName(parser, tag);
                // Maps the value text to a status type: empty gives COMPLETED, 0 gives
                // INCORRECTLY, 1 gives CORRECTLY, and - gives OMITTED. Any other text leaves the
                // type the constructor set.
                if (value.equals("")) {
                    status.setStatusType(Question.StatusType.COMPLETED);
                } else if (value.equals("0")) {
                    status.setStatusType(Question.StatusType.INCORRECTLY);
                } else if (value.equals("1")) {
                    status.setStatusType(Question.StatusType.CORRECTLY);
                } else if (value.equals("-")) {
                    status.setStatusType(Question.StatusType.OMITTED);
                }
            } else {
                skip(parser);
            }
        }

        // Drops entries whose id is not positive. For example, a status element with no id child
        // keeps nrId 0 and is not added.
        if(status.getNrId() > 0)
            statusList.add(status);
    }

    /**
     * Reads question text, image link, four answers and four value flags into the shared question
     * object. Tags that are absent leave that object's earlier values in place.
     */
    protected void onQuestion(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data.eventAttemptAnswer.questionData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("question")) {
                question.setQuestion(readName(parser, tag));
            } else if (tag.equals("question_img")) {
                question.setImageLink(readName(parser, tag));
            } else if (tag.equals("answer1")) {
                question.setAnswer1(readName(parser, tag));
            } else if (tag.equals("answer2")) {
                question.setAnswer2(readName(parser, tag));
            } else if (tag.equals("answer3")) {
                question.setAnswer3(readName(parser, tag));
            } else if (tag.equals("answer4")) {
                question.setAnswer4(readName(parser, tag));
            } else if (tag.equals("value1")) {
                // Only the exact text + sets the flag; anything else, including empty text, clears
                // it.
                question.setValue1(readName(parser, tag).equals( "+"));
            } else if (tag.equals("value2")) {
                question.setValue2(readName(parser, tag).equals( "+"));
            } else if (tag.equals("value3")) {
                question.setValue3(readName(parser, tag).equals( "+"));
            } else if (tag.equals("value4")) {
                question.setValue4(readName(parser, tag).equals( "+"));
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads the same fields as onQuestion plus correct1 to correct4 and comment, writing them into
     * the same question object.
     */
    protected void onQuestionResult(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {

        ALog.d(LOG_TAG, "response.data.eventAttemptAnswera.questionData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(elementName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (tag.equals("question")) {
                question.setQuestion(readName(parser, tag));
            } else if (tag.equals("question_img")) {
                question.setImageLink(readName(parser, tag));
            } else if (tag.equals("answer1")) {
                question.setAnswer1(readName(parser, tag));
            } else if (tag.equals("answer2")) {
                question.setAnswer2(readName(parser, tag));
            } else if (tag.equals("answer3")) {
                question.setAnswer3(readName(parser, tag));
            } else if (tag.equals("answer4")) {
                question.setAnswer4(readName(parser, tag));
            } else if (tag.equals("value1")) {
                question.setValue1(readName(parser, tag).equals("+"));
            } else if (tag.equals("value2")) {
                question.setValue2(readName(parser, tag).equals("+"));
            } else if (tag.equals("value3")) {
                question.setValue3(readName(parser, tag).equals("+"));
            } else if (tag.equals("value4")) {
                question.setValue4(readName(parser, tag).equals("+"));
            } else if (tag.equals("correct1")) {
                // A correct flag is true only when the text is exactly 1, so + or true read as
                // false here.
                question.setCorrect1(readName(parser, tag).equals( "1"));
            } else if (tag.equals("correct2")) {
                question.setCorrect2(readName(parser, tag).equals( "1"));
            } else if (tag.equals("correct3")) {
                question.setCorrect3(readName(parser, tag).equals( "1"));
            } else if (tag.equals("correct4")) {
                question.setCorrect4(readName(parser, tag).equals( "1"));
            } else if (tag.equals("comment")) {
                question.setComment(readName(parser, tag));
            } else {
                skip(parser);
            }
        }
        // Runs after every child has been read, so isCorrect sees the final value and correct
        // flags. It sets CORRECTLY when isCorrect returns true and INCORRECTLY otherwise.
        question.setStatusType(question.isCorrect() ? Question.StatusType.CORRECTLY : Question.StatusType.INCORRECTLY);
    }
}
