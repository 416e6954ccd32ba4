/*
 * Logout request: it carries the given session id as a cookie, and its body is a logout element
 * holding only options with version and language. doIt sends it through the base class unchanged.
 * The reply is walked along data, eventLogout and logout and read without storing anything.
 * Success comes only from the inherited result code.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogoutXML extends CommandXML {

    private static final String dataTag = "logout";
    private static final String LOG_TAG = LoginXML.class.getSimpleName();

    /**
     * The id is assigned after super(), before any send, so sendData attaches it as the session
     * cookie. A null or empty id means no cookie.
     */
    public LogoutXML(String sessionId) {
        super();
        try {
            this.sessionId = sessionId;
            Element element = addElement(dataTag);
            Element options = addElement(element, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        } catch (Exception ex) {
            ALog.e(LOG_TAG, "LoginXML.constructor", ex);
        }
    }

    @Override
    public boolean doIt() {
        return super.doIt();
    }

    @Override
    protected void readResponseData(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "Logout.readResponseData: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, name);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String item = parser.getName();

            if (item.equals("eventLogout")) {
                onEventLogout(parser, item);
            } else {
                skip(parser);
            }
        }
    }

    protected void onEventLogout(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());
        parser.require(XmlPullParser.START_TAG, ns, name);
        int depth = parser.getDepth();

        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String item = parser.getName();

            if (item.equals("logout")) {
                // readName requires logout to hold only text or be empty; the value is discarded.
                readName(parser, item); // logout command empty
            } else {
                skip(parser);
            }
        }
    }
}
