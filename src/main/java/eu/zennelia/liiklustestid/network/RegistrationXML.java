/*
 * Builds a registration request with name, email, birthday, sex, city and school ids and four
 * agreement flags, and reads a dialog title and text from the reply. The constructor stores the
 * values, then creates a registration element with one empty child per value plus an options
 * block, keeping each child element. doIt writes the current field values into those children just
 * before the inherited doIt, so later setter calls are sent. The reply is read through
 * readResponseData, then onEventRegistration, then onRegistration, each consuming one element
 * level; the last level stores the dialog strings for the getters.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.utils.ALog;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegistrationXML extends CommandXML {
	private final static String LOG_TAG = RegistrationXML.class.getSimpleName();

	private static final String dataTag = "registration";

	private String firstName = "";
	private String lastName = "";
	private String email = "";
	/**
	 * null means no birthday; doIt then sends an empty birthday element.
	 */
	private Date birthday = null;
	private String sexId = "";
	private String cityId = "";
	private String schoolId = "";
	/**
	 * Agreement flags are strings defaulting to "0". They have no setters, so doIt sends exactly
	 * what the constructor received.
	 */
	private String agreement1 = "0";
	private String agreement2 = "0";
	private String agreement3 = "0";
	private String agreement4 = "0";
	/**
	 * Each element is kept so doIt can overwrite its empty placeholder text with the current
	 * value.
	 */
	private Element firstNameNode = null;
	private Element lastNameNode = null;
	private Element emailNode = null;
	private Element birthdayNode = null;
	private Element sexIdNode = null;
	private Element cityIdNode = null;
	private Element schoolIdNode = null;
	private Element agreement1Node = null;
	private Element agreement2Node = null;
	private Element agreement3Node = null;
	private Element agreement4Node = null;

	/**
	 * Filled only from the reply; empty until a matching title or text element is parsed.
	 */
	private String dialogTitle = "";
	private String dialogText = "";

	//***************************************************** CONSTRUCTOR ****************
	public RegistrationXML(final String firstName, final String lastName, final String email, final Date birthday, String sexId, String cityId, String schoolId,
						   String agreement1, String agreement2, String agreement3, String agreement4) {
		super();
		try {
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.birthday = birthday;
			this.sexId = sexId;
			this.cityId = cityId;
			this.schoolId = schoolId;
			this.agreement1 = agreement1;
			this.agreement2 = agreement2;
			this.agreement3 = agreement3;
			this.agreement4 = agreement4;

			// The order of these calls sets the order of the children in the request: firstName
			// through agreement4, then options.
			Element registrationNode = addElement(dataTag);
			this.firstNameNode = addElement(registrationNode, "firstName", "");
			this.lastNameNode = addElement(registrationNode, "lastName", "");
			this.emailNode = addElement(registrationNode, "email", "");
			this.birthdayNode = addElement(registrationNode, "birthday", "");
			this.sexIdNode = addElement(registrationNode, "sexId", "");
			this.cityIdNode = addElement(registrationNode, "cityId", "");
			this.schoolIdNode = addElement(registrationNode, "schoolId", "");
			this.agreement1Node = addElement(registrationNode, "agreement1", "");
			this.agreement2Node = addElement(registrationNode, "agreement2", "");
			this.agreement3Node = addElement(registrationNode, "agreement3", "");
			this.agreement4Node = addElement(registrationNode, "agreement4", "");
			Element optionsNode = addElement(registrationNode, "options");
			addElement(optionsNode, "version", version);
			addElement(optionsNode, "lang", getLang());

		} catch (Exception ex) {
			ALog.e(LOG_TAG, "CommandRegistrationXML.constructor: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Produces an empty form: blank strings, a null birthday and every agreement at "0". Values
	 * given later through the setters are picked up by doIt.
	 */
	public RegistrationXML() {
		this("", "", "", null, "", "", "", "0", "0", "0", "0");
	}

	//******************************************************************************* GETTERS AND SETTERS ****************
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	public String getSexId() {
		return sexId;
	}

	public void setSexId(String sexId) {
		this.sexId = sexId;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	/**
	 * Copies all eleven values into their elements, then returns the inherited doIt's result
	 * unchanged.
	 */
	@Override
	public boolean doIt() {
		firstNameNode.setTextContent(firstName);
		lastNameNode.setTextContent(lastName);
		emailNode.setTextContent(email);
		// A null birthday becomes an empty string; otherwise the inherited simpleDateFormat
		// decides the text layout.
		birthdayNode.setTextContent(birthday == null ? "" : simpleDateFormat.format(birthday));
		sexIdNode.setTextContent(sexId);
		cityIdNode.setTextContent(cityId);
		schoolIdNode.setTextContent(schoolId);
		agreement1Node.setTextContent(agreement1);
		agreement2Node.setTextContent(agreement2);
		agreement3Node.setTextContent(agreement3);
		agreement4Node.setTextContent(agreement4);
		return super.doIt();
	}

	/**
	 * Requires the parser on the endTag start tag and stops at the end tag with the same name and
	 * depth, so nested elements with that name do not end the loop early. Every child other than
	 * eventRegistration is skipped whole.
	 */
	@Override
	protected void readResponseData(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "Registration.readResponseData: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("eventRegistration")) {
				onEventRegistration(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * One level deeper: follows each registration child and ignores other elements.
	 */
	protected void onEventRegistration(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("registration")) {
				onRegistration(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Stores title and text. A repeated element overwrites the earlier value, and a missing one
	 * leaves the previous string in place, which starts empty.
	 */
	protected void onRegistration(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventRegistration: " + parser.getName());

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
