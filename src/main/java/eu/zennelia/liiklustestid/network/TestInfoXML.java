/*
 * Requests details of one test for a session and parses the reply into a TestInfo plus
 * package-plus status fields. The constructor builds a testInfo element with an empty testId child
 * and an options block. doIt writes the current testId before the inherited doIt runs, so a
 * setTestId call after construction takes effect. The reply is read through readResponseData, then
 * onEventTestInfo, then onTestInfo, which reads each sections element through onSection.
 * packagePlusExpire and packagePlusActive go into this object's public fields, not into the
 * TestInfo.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.attempt.Section;
import eu.zennelia.liiklustestid.attempt.TestInfo;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestInfoXML extends CommandXML {
	private final static String LOG_TAG = TestInfoXML.class.getSimpleName();

	private static final String dataTag = "testInfo";

	private Integer testId = 0;
	private Element testIdNode = null;
	/**
	 * Set from the reply's testInfo element. It stays null if none arrives, and a later testInfo
	 * element replaces an earlier one.
	 */
	private TestInfo testInfo = null;
	/**
	 * Written during parsing only when the reply has the element; otherwise it keeps its starting
	 * value.
	 */
	public Date packagePlusExpire = null;
	public boolean packagePlusActive = false;

	//***************************************************** CONSTRUCTOR ****************
	public TestInfoXML(final String sessionId, Integer testId) {
		super();
		try {
			// Stored in the inherited sessionId field; this class adds no session element itself.
			this.sessionId = sessionId;
			this.testId = testId;

			Element testInfoNode = addElement(dataTag);
			this.testIdNode = addElement(testInfoNode, "testId", "");
			Element optionsNode = addElement(testInfoNode, "options");
			addElement(optionsNode, "version", version);
			addElement(optionsNode, "lang", getLang());

		} catch (Exception ex) {
			ALog.e(LOG_TAG, "TestInfoXML.constructor", ex);
		}
	}

	/**
	 * Uses test id 0 unless setTestId is called before doIt.
	 */
	public TestInfoXML(final String sessionId) {
		this(sessionId, 0);
	}

	public int getTestId() {
		return testId;
	}

	public void setTestId(int testId) {
		this.testId = testId;
	}

	@Override
	public boolean doIt() {
		// The boxed id becomes text, so 15 is sent as "15".
		testIdNode.setTextContent(testId.toString());
		return super.doIt();
	}

	/**
	 * Requires the parser on the endTag start tag and loops to the end tag with the same name and
	 * depth. Only eventTestInfo children are followed.
	 */
	@Override
	protected void readResponseData(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "TestInfo.readResponseData: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("eventTestInfo")) {
				onEventTestInfo(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Follows testInfo children and stores each result in the testInfo field.
	 */
	protected void onEventTestInfo(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("testInfo")) {
				testInfo = onTestInfo(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Unlike the road sign parsers, this returns the TestInfo without checking its id. The local
	 * testInfo hides the field, and the caller does the assignment.
	 */
	protected TestInfo onTestInfo(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventTestInfo: " + parser.getName());
		TestInfo testInfo = new TestInfo();

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("id")) {
				testInfo.setId(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("name")) {
				testInfo.setName(readName(parser, name));
			} else if (name.equals("type")) {
				testInfo.setType(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("quantity")) {
				testInfo.setQuantity(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("sections")) {
				// Each sections element is read as one Section and added when onSection returns
				// one.
				Section section = onSection(parser, name);
				if (section != null) testInfo.addSection(section);
			} else if (name.equals("packagePlusExpire")) {
				packagePlusExpire = Parser.parseDateTimeDef(readName(parser, name), null);
			} else if (name.equals("packagePlusActive")) {
				// Only a parsed value of exactly 1 counts as active, so "0" or "2" gives false.
				packagePlusActive = Parser.parseIntegerDef(readName(parser, name), 0) == 1;
			} else {
				skip(parser);
			}
		}
		return testInfo;
	}

	/**
	 * Reads id and name of one section and skips any other child.
	 */
	private Section onSection(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventTestInfo.testInfo: " + parser.getName());
		Section section = new Section();

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("id")) {
				section.setId(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("name")) {
				section.setName(readName(parser, name));
			} else {
				skip(parser);
			}
		}
		// Keeps any section with id 0 or above, so id 0 passes here, while a negative id drops the
		// section.
		return section.getId() >= 0 ? section : null;
	}

	public TestInfo getTestInfo() {
		return testInfo;
	}

}
