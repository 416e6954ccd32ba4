/*
 * Builds a "userPhoto" request that holds the session id, an empty photo placeholder element and
 * options with version and language. doIt writes the current photo string into that placeholder
 * before handing off to the base doIt, so a value given through setPhoto after construction is
 * still sent. The reply is parsed through eventUserPhoto and then userPhoto, and its title and
 * text are stored for later reading through the getters.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Set request for user photo to server
 */
public class UserPhotoXML extends CommandXML {
    private static final String LOG_TAG = UserPhotoXML.class.getSimpleName();

    private static final String dataTag = "userPhoto";
    // The setter and getter
    private String photo = "";
    /**
     * Created empty in the constructor and given its text only in doIt.
     */
    private Element photoNode = null;
    // Filled after the call to the server
    private String dialogTitle = "";
    private String dialogText = "";

    public UserPhotoXML(String sessionId, String photo) {
        super();
        Element data, options;
        try {
            // sessionId is inherited from CommandXML and is set before the request elements are
            // built.
            this.sessionId = sessionId;
            this.photo = photo;
            data = this.addElement(dataTag);
            photoNode = this.addElement(data, "photo", "");
            options = this.addElement(data, "options");
            this.addElement(options, "version", version);
            this.addElement(options, "lang", getLang());
        } catch (Exception e) {
            ALog.e(LOG_TAG, "AccountWriteXML.constructor", e);
        }
    }

    public UserPhotoXML() {
        // Empty session and photo; the photo can be supplied afterwards through setPhoto.
        this("", "");
    }

    // <editor-fold desc="photo">

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
    // </editor-fold>

    public boolean doIt() {
        // Copying the text here, not in the constructor, sends whatever photo value is current
        // when the request runs.
        photoNode.setTextContent(photo);
        return super.doIt();
    }

    @Override
    protected void readResponseData(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "UserPhoto.readResponseData: " + parser.getName());
        String name;

        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        // Runs until this element's own END_TAG at the same depth; child elements other than
        // eventUserPhoto are skipped.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("eventUserPhoto")) {
                onEventUserPhoto(parser, name);
            } else {
                skip(parser);
            }
        }
    }

    protected void onEventUserPhoto(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());
        String name;

        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("userPhoto")) {
                onUserPhoto(parser, name);
            } else {
                skip(parser);
            }
        }
    }

    protected void onUserPhoto(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventUserPhoto: " + parser.getName());
        String name;
        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        // Fields keep their empty defaults when title or text is absent, and a repeated element
        // overwrites the earlier value.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("title")) {
                dialogTitle = readName(parser, name);
            } else if (name.equals("text")) {
                dialogText = readName(parser, name);
            } else {
                skip(parser);
            }
        }
    }
    /**
     * Empty until a response containing a title element has been parsed.
     */
    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogText() {
        return dialogText;
    }

}
