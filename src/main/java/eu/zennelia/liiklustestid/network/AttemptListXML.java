/*
 * Requests the list of attempts for one test id and collects the reply into a sorted list. The
 * constructor builds the request with an empty testId node, and doIt fills it with the current
 * testId before calling the inherited doIt. The reply is read through eventAttemptList. Each
 * attempt element becomes an Attempt through onAttempt, and the list is sorted once the whole list
 * element has been consumed.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttemptListXML extends CommandXML {
    //---------------------------
    // Command data
    private static final String dataTag = "attemptList";
    private static final String LOG_TAG = AttemptListXML.class.getSimpleName();
    /**
     * Boxed internally but exposed as int by the getter and setter. Sent as text only when doIt
     * runs.
     */
    private Integer testId = 0;
    private Element testIdNode = null;

    //---------------------------
    // Response data
    public final ArrayList<Attempt> attempts = new ArrayList<>();

    //---------------------------
    // Public functions
    public AttemptListXML(String sessionId, Integer testId) {
        try {
            this.sessionId = sessionId;
            this.testId = testId;

            Element data = addElement(dataTag);
            // Created with empty text and filled in doIt.
            testIdNode = addElement(data, "testId", "");
            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        }catch (Exception e){
            ALog.e(LOG_TAG, LOG_TAG + ".constructor", e);
        }
    }

    public AttemptListXML() {
        this("", 0);
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    @Override
    public boolean doIt() {
        // Written just before delegating, so the latest setTestId value is the one sent.
        testIdNode.setTextContent(testId.toString());
        return super.doIt();
    }

    //---------------------------
    // Internal functions

    @Override
    protected void readResponseData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "AttemptList.readResponseData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Depth-bounded loop that ends at parentTag's own end tag. Only eventAttemptList is
        // descended into.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("eventAttemptList")){
                    onEventAttemptList(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onEventAttemptList(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());

        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("attempt")){
                    Attempt attempt = onAttempt(parser, tag);
                    // onAttempt returns null for any attempt without a positive id, so such
                    // attempts never enter the list.
                    if (attempt != null) {
                        attempts.add(attempt);
                    }
                }else{
                    skip(parser);
                }
            }
        }
        // Sorted once, after all entries are read, using Attempt's natural ordering. The order of
        // the elements in the reply is not kept.
        Collections.sort(attempts);
    }


    protected Attempt onAttempt(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventAttemptList: " + parser.getName());
        // A new Attempt for each element. Tags that are absent keep the constructor's values.
        Attempt attempt = new Attempt();
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // This element uses the tag names "id" and "quantity". Both parse to 0 when the
                // text is missing or malformed.
                if (tag.equals("id")) {
                    attempt.setId(Parser.parseIntegerDef(readName(parser, tag), 0));
                }else if (tag.equals("name")) {
                    attempt.setName(readName(parser,tag));
                }else if (tag.equals("start")) {
                    attempt.setStart(readName(parser,tag));
                }else if (tag.equals("finish")) {
                    attempt.setFinish(readName(parser,tag));
                }else if (tag.equals("quantity")) {
                    attempt.setQuestionCount(Parser.parseIntegerDef(readName(parser,tag), 0));
                }else if (tag.equals("total")) {
                    // The default is null, so a missing or unparseable total stays null rather
                    // than becoming 0.
                    attempt.setTotal(Parser.parseDoubleDef(readName(parser,tag), null));
                }else{
                    skip(parser);
                }
            }
        }
        // For example, an attempt with no id element, or with <id>abc</id>, has id 0 and is
        // rejected here.
        if (attempt.getId() > 0) {
            return attempt;
        }
        return null;
    }

}
