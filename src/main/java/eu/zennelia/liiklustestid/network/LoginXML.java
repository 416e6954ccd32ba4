/*
 * Login request: the constructor appends a login element with empty email and password
 * placeholders and an options element with version and language. doIt copies the current
 * credentials into the placeholders just before sending, so setters called after construction take
 * effect. The reply is walked along data, eventLogin and login to fill the account fields. The
 * sessionId found there replaces the inherited one, so a later doIt on the same object sends it as
 * a cookie.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginXML extends CommandXML {

	private static final String dataTag = "login";
	@SuppressWarnings("unused")
	private static final String LOG_TAG = LoginXML.class.getSimpleName();

	/**
	 * Stays 0 until a reply supplies a parsable accountId.
	 */
	private Integer accountId = 0;
	private String email = "";
	private String password = "";
	private String firstName = "";
	private String lastName = "";
	private String photo = "";
	/**
	 * Remains null when the reply has no packagePlusExpire.
	 */
	private Date packagePlusExpire = null;
	/**
	 * Defaults to 1, which is also the fallback for an unparsable reply value.
	 */
	private Integer controlType = 1;
	private Integer androidRated = 0;

	/**
	 * Placeholders filled by doIt; they are created empty so the request structure is fixed at
	 * construction.
	 */
	private Element emailNode = null;
	private Element passwordNode = null;

	public LoginXML(String email, String password) {
		super();
		try {
			this.email = email;
			this.password = password;
			Element element = addElement(dataTag);
			emailNode = addElement(element, "email", "");
			passwordNode = addElement(element, "password", "");
            Element options = addElement(element, "options");
            addElement(options, "version", this.version);
            addElement(options, "lang", getLang());
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "LoginXML.constructor", ex);
		}
	}

	public LoginXML() {
		this("", "");
	}

	public int getAccountId() {
		return accountId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoto() {
		return photo;
	}

	public Date getPackagePlusExpire() {
		return packagePlusExpire;
	}

	public Integer getControlType() {
		return controlType;
	}

	public Integer getAndroidRated() {
		return androidRated;
	}

	/**
	 * Overwrites the placeholder text on every call, so repeating doIt sends whatever the setters
	 * last stored.
	 */
	public boolean doIt() {
		emailNode.setTextContent(email);
		passwordNode.setTextContent(password);
		return super.doIt();
	}

	@Override
	protected void readResponseData(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "Login.readResponseData: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("eventLogin")) {
				onEventLogin(parser, item);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Descends one more level, handing each login child to onLogin and skipping anything else.
	 */
	protected void onEventLogin(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("login")) {
				onLogin(parser, item);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Each known child is read with readName. Fields missing from the reply keep their earlier
	 * values, because nothing resets them between calls.
	 */
	protected void onLogin(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventLogin: " + parser.getName());
		parser.require(XmlPullParser.START_TAG, ns, name);
		int depth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("accountId")) {
				// For example, <accountId>42</accountId> stores 42, and a non-number falls back to
				// 0.
				accountId = Parser.parseIntegerDef(readName(parser, item), 0);
			} else if (item.equals("sessionId"))
			{
				// Writes the inherited field that sendData puts in the session cookie on later
				// requests.
				sessionId = readName(parser, item);
			} else if (item.equals("firstName")) {
				firstName = readName(parser, item);
			} else if (item.equals("lastName")) {
				lastName = readName(parser, item);
			} else if (item.equals("photo")) {
				photo = readName(parser, item);
			} else if (item.equals("packagePlusExpire")) {
				packagePlusExpire = Parser.parseDateTimeDef(readName(parser, item), null);
			} else if (item.equals("controlType")) {
				controlType = Parser.parseIntegerDef(readName(parser, item), 1);
			} else if (item.equals("androidRated")) {
				androidRated = Parser.parseIntegerDef(readName(parser, item), 0);
			} else {
				skip(parser);
			}
		}
	}

}
