/*
 * Lost-password request: the constructor appends a lostPassword element with empty email and
 * birthday placeholders plus options. doIt fills the placeholders from the current fields just
 * before sending. The reply is walked along data, eventLostPassword and lostPassword, and its
 * title and text are stored for the caller to show as a dialog. Both values come from the reply
 * and keep earlier values when absent.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LostPasswordXML extends CommandXML {

	private static final String dataTag = "lostPassword";
	private static final String LOG_TAG = LostPasswordXML.class.getSimpleName();

	private String email = "";
	/**
	 * Null means the birthday element is sent empty.
	 */
	private Date birthday = null;

	/**
	 * Placeholders whose text doIt replaces on every call.
	 */
	private Element emailNode = null;
	private Element birthdayNode = null;

	private String dialogTitle = "";
	private String dialogText = "";

	public LostPasswordXML(String email, Date birthday) {
		super();
		try {
			this.email = email;
			this.birthday = birthday;
			Element element = addElement(dataTag);
			emailNode = addElement(element, "email", "");
			birthdayNode = addElement(element, "birthday", "");
			Element options = addElement(element, "options");
			addElement(options, "version", version);
			addElement(options, "lang", getLang());
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "LostPasswordXML.constructor", ex);
		}
	}

	public LostPasswordXML() {
		this("", null);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public boolean doIt() {
		emailNode.setTextContent(email);
		// Formats with the inherited yyyy-MM-dd pattern in the default time zone, so a
		// single-digit month or day is zero-padded.
		birthdayNode.setTextContent(birthday == null ? "" : simpleDateFormat.format(birthday));
		return super.doIt();
	}

	@Override
	protected void readResponseData(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "LostPassword.readResponseData: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("eventLostPassword")) {
				onEventLostPassword(parser, item);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Hands lostPassword to onLostPassword and skips every other child of eventLostPassword.
	 */
	protected void onEventLostPassword(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("lostPassword")) {
				onLostPassword(parser, item);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Only title and text are read, each with readName, so both must hold plain text. Other
	 * children are skipped.
	 */
	protected void onLostPassword(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventLostPassword: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("title")) {
				dialogTitle = readName(parser, item);
			} else if (item.equals("text")) {
				dialogText = readName(parser, item);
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
