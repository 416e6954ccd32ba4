/*
 * Asks the server to start a new attempt described by an AttemptProperty, and reads back the new
 * attempt's id. The constructor creates seven empty request elements plus the version and language
 * options. doIt copies each property getter's value into its element as text and then delegates to
 * the inherited doIt. The reply is read through eventAttemptNew, and only attemptId is kept.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.attempt.AttemptProperty;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttemptNewXML extends CommandXML {
    //---------------------------
    // Command data
    private static final String dataTag = "attemptNew";
    private static final String LOG_TAG = AttemptNewXML.class.getSimpleName();
    /**
     * The seven element references are created with empty text and filled in doIt from
     * attemptProperty.
     */
    private Element testIdNode = null;
    private Element testMethodNode = null;
    private Element testTypeNode = null;
    private Element testQuestionQuantityNode = null;
    private Element testSelectIdNode = null;
    private Element testSectionIdNode = null;
    private Element testTicketIdNode = null;

    //---------------------------
    // Response data
    private Integer attemptId = 0;

    /**
     * Read at doIt time rather than at construction, so changes made to this object before doIt
     * are what get sent.
     */
    private final AttemptProperty attemptProperty;

    //---------------------------
    // Public functions
    public AttemptNewXML(String sessionId, AttemptProperty attemptProperty){
        // Assigned before the try block, so the property is kept even if building the tree fails.
        this.attemptProperty = attemptProperty;

        try {
            this.sessionId = sessionId;

            Element data = addElement(dataTag);

            testIdNode = addElement(data, "testId", "");
            testMethodNode = addElement(data, "testMethod", "");
            testTypeNode = addElement(data, "testType", "");
            testQuestionQuantityNode = addElement(data, "testQuestionQuantity", "");
            testSelectIdNode = addElement(data, "testSelectId", "");
            testSectionIdNode = addElement(data, "testSectionId", "");
            testTicketIdNode = addElement(data, "testTicketId", "");
            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        }catch (Exception e){
            ALog.e(LOG_TAG, LOG_TAG + ".constructor", e);
        }
    }

    public Integer getAttemptId() {
        return attemptId;
    }

    @Override
    public boolean doIt() {
        // Each getter's result is turned into text with toString, so every one of the seven values
        // must be set before doIt.
        testIdNode.setTextContent(attemptProperty.getTestId().toString());
        testMethodNode.setTextContent(attemptProperty.getTestMethod().toString());
        testTypeNode.setTextContent(attemptProperty.getTestType().toString());
        testQuestionQuantityNode.setTextContent(attemptProperty.getTestQuestionQuantity().toString());
        testSelectIdNode.setTextContent(attemptProperty.getTestSelectId().toString());
        testSectionIdNode.setTextContent(attemptProperty.getTestSectionId().toString());
        testTicketIdNode.setTextContent(attemptProperty.getTestTicketId().toString());
        return super.doIt();
    }

    //---------------------------
    // Internal functions

    @Override
    protected void readResponseData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "AttemptNew.readResponseData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Consumes the whole parentTag element. Only eventAttemptNew is descended into and
        // everything else is skipped.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("eventAttemptNew")){
                    onEventAttemptNew(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onEventAttemptNew(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());

        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("attemptId")){
                    // For example, "57" gives 57, while empty or malformed text leaves the id at
                    // 0.
                    attemptId = Parser.parseIntegerDef(readName(parser, tag), 0);
                }else{
                    skip(parser);
                }
            }
        }
    }


}
