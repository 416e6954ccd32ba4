/*
 * Builds a password-change request and reads a dialog title and text from the reply. The
 * constructor creates a passwordChange element with empty passwordNow and passwordNew children and
 * an options block, and keeps the two password elements. doIt writes the current field values into
 * those elements before calling the inherited doIt, so setters called after construction still
 * take effect. The reply is read through readResponseData, then onEventPasswordChange, then
 * onPasswordChange, each consuming one element level. The innermost level leaves title and text in
 * fields for the getters.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PasswordChangeXML extends CommandXML {
	private final static String LOG_TAG = PasswordChangeXML.class.getSimpleName();

	private static final String dataTag = "passwordChange";

	private String passwordNow = "";
	private String passwordNew = "";
	/**
	 * Kept so doIt can replace the empty placeholder text with the current passwords each time it
	 * runs.
	 */
	private Element passwordNowNode = null;
	private Element passwordNewNode = null;

	/**
	 * Set only from the reply; they stay empty strings if no title or text element arrives.
	 */
	private String dialogTitle = "";
	private String dialogText = "";

	//***************************************************** CONSTRUCTOR ****************
	public PasswordChangeXML(final String sessionId, final String passwordNow, final String passwordNew) {
		super();
		try {
			this.sessionId = sessionId;
			this.passwordNow = passwordNow;
			this.passwordNew = passwordNew;

			Element passwordChangeNode = addElement(dataTag);
			// Both elements start with empty text; the passwords are written in doIt, not here.
			this.passwordNowNode = addElement(passwordChangeNode, "passwordNow", "");
			this.passwordNewNode = addElement(passwordChangeNode, "passwordNew", "");
			Element optionsNode = addElement(passwordChangeNode, "options");
			addElement(optionsNode, "version", version);
			addElement(optionsNode, "lang", getLang());

		} catch (Exception ex) {
			ALog.e(LOG_TAG, "PasswordChangeXML.constructor", ex);
		}
	}

	//******************************************************************************* GETTERS AND SETTERS ****************
	public String getPasswordNow() {
		return passwordNow;
	}

	public void setPasswordNow(String passwordNow) {
		this.passwordNow = passwordNow;
	}

	public String getPasswordNew() {
		return passwordNew;
	}

	public void setPasswordNew(String passwordNew) {
		this.passwordNew = passwordNew;
	}

	/**
	 * Writes the latest passwordNow and passwordNew first, so the inherited doIt sees current
	 * values; its boolean result is returned unchanged.
	 */
	@Override
	public boolean doIt() {
		passwordNowNode.setTextContent(passwordNow);
		passwordNewNode.setTextContent(passwordNew);
		return super.doIt();
	}

	/**
	 * parser.require throws unless the parser is on the start tag named endTag. The loop ends at
	 * the end tag with that name at the same depth, because XmlPullParser gives a start tag and
	 * its matching end the same depth. Only eventPasswordChange children are followed; the
	 * inherited skip consumes any other element whole.
	 */
	@Override
	protected void readResponseData(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "PasswordChange.readResponseData: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			// Text, whitespace and end events are passed over; only start tags are dispatched.
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("eventPasswordChange")) {
				onEventPasswordChange(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Same depth-bounded loop one level down, following passwordChange children.
	 */
	protected void onEventPasswordChange(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("passwordChange")) {
				onPasswordChange(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Innermost level: if title or text appears more than once, the last one wins.
	 */
	protected void onPasswordChange(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventPasswordChange: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("title")) {
				dialogTitle = readName(parser, name);
			} else if (name.equals("text")) {
				dialogText = readName(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public String getDialogText() {
		return dialogText;
	}
}
