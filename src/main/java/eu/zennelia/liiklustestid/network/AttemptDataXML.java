/*
 * Builds an attemptData request for one attempt and parses the reply into three public holders:
 * the attempt summary, a list of per-question statuses and one question. The constructor lays out
 * the request tree once, with an empty attemptId node. doIt writes the current attemptId into that
 * node and then hands over to the inherited doIt, so setAttemptId must be called before doIt to
 * take effect. The reply is walked as nested levels, eventAttemptData then attemptData, each
 * handled by a method that consumes exactly its own element and passes known children down. Inside
 * attemptData, info, status, question and questionResult fill the holders, and unknown tags at
 * every level go to skip.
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

public class AttemptDataXML  extends CommandXML {
    //---------------------------
    // Command data
    private static final String dataTag = "attemptData";
    private static final String LOG_TAG = AttemptDataXML.class.getSimpleName();
    /**
     * The request value, copied into attemptIdNode only when doIt runs. The no-argument
     * constructor leaves it at 0.
     */
    private Integer attemptId = 0;
    /**
     * Kept so that doIt can fill in the element's text long after the tree was built in the
     * constructor.
     */
    private Element attemptIdNode = null;

    //---------------------------
    // Response data
    public final Attempt attempt = new Attempt();
    /**
     * One entry for each status element whose id parses to a value above 0, appended in the order
     * the elements appear.
     */
    public final ArrayList<QuestionStatus> statusList = new ArrayList<>();
    /**
     * Shared by onQuestion and onQuestionResult. When both elements arrive, the later one
     * overwrites only the fields it carries.
     */
    public final Question question = new Question();

    //---------------------------
    // Public functions
    public AttemptDataXML(String sessionId, Integer attemptId){
        // Any exception while building the tree is only logged, so nodes after the failing step
        // stay unset.
        try {
            this.sessionId = sessionId;
            this.attemptId = attemptId;
            Element data =addElement(dataTag);

            // Created with empty text. The real id is written in doIt.
            attemptIdNode = addElement(data, "attemptId", "");
            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        }catch (Exception e){
            ALog.e(LOG_TAG, LOG_TAG + ".constructor", e);
        }
    }

    public AttemptDataXML() {
        // Uses attempt id 0, which setAttemptId can replace before doIt.
        this("", 0);
    }

    public Integer getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(Integer attemptId) {
        this.attemptId = attemptId;
    }

    @Override
    public boolean doIt() {
        // Filled here rather than in the constructor, so the latest value set through setAttemptId
        // is the one sent.
        attemptIdNode.setTextContent(attemptId.toString());
        return super.doIt();
    }

    //---------------------------
    // Internal functions

    @Override
    protected void readResponseData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "AttemptData.readResponseData: " + parser.getName());
        // require throws XmlPullParserException unless the parser sits on the start tag of
        // parentTag, so each handler must be called right after that start tag is read.
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Loops until the end tag of parentTag at the starting depth. XmlPullParser gives an end
        // tag the same depth as its start tag, so a nested element with the same name does not
        // stop the loop early.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Only eventAttemptData is descended into. Every other child is passed to skip.
                if (tag.equals("eventAttemptData")){
                    onEventAttemptData(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onEventAttemptData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());

        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Same depth-bounded loop as readResponseData, one level deeper.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("attemptData")){
                    onAttemptData(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }


    protected void onAttemptData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptData: " + parser.getName());

        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Any number of info, status, question and questionResult children may appear, in any
        // order. Each one is handled as it is met.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("info")) {
                    onInfo(parser, tag);
                }else if (tag.equals("status")) {
                    onStatus(parser, tag);
                }else if (tag.equals("question")) {
                    onQuestion(parser, tag);
                }else if (tag.equals("questionResult")) {
                    onQuestionResult(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onInfo(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptData.attemptData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("test_attempt_id")) {
                    // Integer fields fall back to 0 when the text does not parse. For example,
                    // "12x" gives id 0.
                    attempt.setId(Parser.parseIntegerDef(readName(parser, tag), 0));
                }else if (tag.equals("name")) {
                    attempt.setName(readName(parser,tag));
                }else if (tag.equals("start")) {
                    attempt.setStart(readName(parser,tag));
                }else if (tag.equals("finish")) {
                    attempt.setFinish(readName(parser,tag));
                }else if (tag.equals("question_count")) {
                    attempt.setQuestionCount(Parser.parseIntegerDef(readName(parser,tag), 0));
                }else if (tag.equals("test_type")) {
                    attempt.setTestType(Parser.parseIntegerDef(readName(parser,tag), 0));
                }else if (tag.equals("question_active")) {
                    attempt.setQuestionActive(Parser.parseIntegerDef(readName(parser,tag), 0));
                }else if (tag.equals("question_wrong")) {
                    attempt.setQuestionWrong(Parser.parseIntegerDef(readName(parser,tag), 0));
                }else if (tag.equals("total")) {
                    // The default here is null, not 0, so a missing or unparseable total leaves
                    // total null.
                    attempt.setTotal(Parser.parseDoubleDef(readName(parser,tag), null));
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onStatus(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptData.attemptData: " + parser.getName());
        // A fresh status for each status element. A field whose tag is absent keeps the value the
        // constructor gave it.
        QuestionStatus status = new QuestionStatus(0);
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("id")) {
                    status.setNrId(Parser.parseIntegerDef(readName(parser, tag), 0));
                }else if (tag.equals("value")) {
                    String value = readName(parser,tag);
                    // Maps "" to COMPLETED, "0" to INCORRECTLY and "1" to CORRECTLY. Any other
                    // text, such as "2", leaves the status type as constructed.
                    if (value.equals("")){
                        status.setStatusType(Question.StatusType.COMPLETED);
                    }else if (value.equals("0")){
                        status.setStatusType(Question.StatusType.INCORRECTLY);
                    }else if (value.equals("1")){
                        status.setStatusType(Question.StatusType.CORRECTLY);
                    }
                }else{
                    skip(parser);
                }
            }
        }

        // A status whose id is missing, unparseable or not positive is dropped. For example, both
        // <id>0</id> and <id>x</id> end up as 0 here.
        if (status.getNrId() > 0){
            statusList.add(status);
        }
    }

    protected void onQuestion(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptData.attemptData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("question")) {
                    question.setQuestion(readName(parser, tag));
                }else if (tag.equals("question_img")) {
                    question.setImageLink(readName(parser,tag));
                }else if (tag.equals("answer1")) {
                    question.setAnswer1(readName(parser,tag));
                }else if (tag.equals("answer2")) {
                    question.setAnswer2(readName(parser,tag));
                }else if (tag.equals("answer3")) {
                    question.setAnswer3(readName(parser,tag));
                }else if (tag.equals("answer4")) {
                    question.setAnswer4(readName(parser,tag));
                }else if (tag.equals("value1")) {
                    // Only the exact text "+" gives true. Texts such as "-", "" or "1" all give
                    // false.
                    question.setValue1(readName(parser,tag).equals("+"));
                }else if (tag.equals("value2")) {
                    question.setValue2(readName(parser,tag).equals("+"));
                }else if (tag.equals("value3")) {
                    question.setValue3(readName(parser,tag).equals("+"));
                }else if (tag.equals("value4")) {
                    question.setValue4(readName(parser,tag).equals("+"));
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onQuestionResult(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptData.attemptData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Repeats onQuestion's mapping into the same question object, then adds the
                // correct flags and the comment.
                if (tag.equals("question")) {
                    question.setQuestion(readName(parser, tag));
                }else if (tag.equals("question_img")) {
                    question.setImageLink(readName(parser,tag));
                }else if (tag.equals("answer1")) {
                    question.setAnswer1(readName(parser,tag));
                }else if (tag.equals("answer2")) {
                    question.setAnswer2(readName(parser,tag));
                }else if (tag.equals("answer3")) {
                    question.setAnswer3(readName(parser,tag));
                }else if (tag.equals("answer4")) {
                    question.setAnswer4(readName(parser,tag));
                }else if (tag.equals("value1")) {
                    question.setValue1(readName(parser,tag).equals("+"));
                }else if (tag.equals("value2")) {
                    question.setValue2(readName(parser,tag).equals("+"));
                }else if (tag.equals("value3")) {
                    question.setValue3(readName(parser,tag).equals("+"));
                }else if (tag.equals("value4")) {
                    question.setValue4(readName(parser,tag).equals("+"));
                }else if (tag.equals("correct1")) {
                    // The correct flags test for "1", not "+". Any other text gives false.
                    question.setCorrect1(readName(parser,tag).equals("1"));
                }else if (tag.equals("correct2")) {
                    question.setCorrect2(readName(parser,tag).equals("1"));
                }else if (tag.equals("correct3")) {
                    question.setCorrect3(readName(parser,tag).equals("1"));
                }else if (tag.equals("correct4")) {
                    question.setCorrect4(readName(parser,tag).equals("1"));
                }else if (tag.equals("comment")) {
                    question.setComment(readName(parser,tag));
                }else{
                    skip(parser);
                }
            }
        }
        // Set only after the whole element has been read, so every flag from this element is in
        // place when isCorrect runs. Only CORRECTLY or INCORRECTLY can result here, never
        // COMPLETED.
        question.setStatusType(question.isCorrect() ? Question.StatusType.CORRECTLY : Question.StatusType.INCORRECTLY);
    }


}
