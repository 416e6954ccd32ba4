/*
 * Sends an attemptDelete request for one attempt id and reads back whether the server reported
 * success. The constructor builds the request tree once with an empty attemptId node. doIt fills
 * that node with the current id and then delegates to the inherited doIt. The reply is read
 * through eventAttemptDelete down to its successfullyCompleted value, and all other tags are
 * skipped.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttemptDeleteXML extends CommandXML {
    //---------------------------
    // Command data
    private static final String dataTag = "attemptDelete";
    private static final String LOG_TAG = AttemptDeleteXML.class.getSimpleName();
    private Integer attemptId = 0;
    /**
     * Kept so that doIt can write the id chosen by the time of the call, not the one given at
     * construction.
     */
    private Element attemptIdNode = null;

    //---------------------------
    // Response data
    protected boolean successfullyCompleted = false;

    //---------------------------
    // Public functions
    public AttemptDeleteXML(String sessionId, Integer attemptId) {
        try {
            this.sessionId = sessionId;
            this.attemptId = attemptId;

            Element data = addElement(dataTag);
            attemptIdNode = addElement(data, "attemptId", "");
            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        }catch (Exception e){
            // A failure here is only logged, which leaves attemptIdNode null.
            ALog.e(LOG_TAG, LOG_TAG + ".constructor", e);
        }
    }

    public AttemptDeleteXML() {
        this("", 0);
    }

    public Integer getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(Integer attemptId) {
        this.attemptId = attemptId;
    }

    public boolean isSuccessfullyCompleted() {
        return successfullyCompleted;
    }

    @Override
    public boolean doIt() {
        // Written just before delegating, so a setAttemptId call after construction is what gets
        // sent.
        attemptIdNode.setTextContent(attemptId.toString());
        return super.doIt();
    }

    //---------------------------
    // Internal functions

    @Override
    protected void readResponseData(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "AttemptDelete.readResponseData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        // Consumes the whole parentTag element. Only eventAttemptDelete is parsed and other
        // children go to skip.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("eventAttemptDelete")){
                    onEventAttemptDelete(parser, tag);
                }else{
                    skip(parser);
                }
            }
        }
    }

    protected void onEventAttemptDelete(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());

        parser.require(XmlPullParser.START_TAG, ns, parentTag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(parentTag)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("successfullyCompleted")){
                    // Only a value that parses to exactly 1 counts as success. "0", "2", "true"
                    // and empty text all give false, since text that does not parse falls back to
                    // 0.
                    int value = Parser.parseIntegerDef(readName(parser, tag), 0);
                    successfullyCompleted = (value == 1);
                }else{
                    skip(parser);
                }
            }
        }
    }

}
