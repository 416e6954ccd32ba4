/*
 * Requests the list of road sign types and gathers the types in the reply into the public
 * roadSignTypes list. The request body is a roadSignTypeList element holding only an options block
 * with version and lang, set at construction. doIt therefore adds nothing before delegating. The
 * reply is read through readResponseData, then onEventRoadSignTypeList, then onRoadSignType, and a
 * type is kept only when its parsed id is positive.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.roadsigntype.RoadSignType;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoadSignTypeListXML extends CommandXML {
	private final static String LOG_TAG = RoadSignTypeListXML.class.getSimpleName();

	private static final String dataTag = "roadSignTypeList";

	/**
	 * Appended in reply order; nothing here clears it, so parsing a second reply adds to the
	 * earlier entries.
	 */
	public final ArrayList<RoadSignType> roadSignTypes = new ArrayList<RoadSignType>();

	//***************************************************** CONSTRUCTOR ****************
	public RoadSignTypeListXML() {
		super();
		try {
			Element roadSignTypeListNode = addElement(dataTag);
			Element optionsNode = addElement(roadSignTypeListNode, "options");
			addElement(optionsNode, "version", version);
			addElement(optionsNode, "lang", getLang());

		} catch (Exception ex) {
			ALog.e(LOG_TAG, "RoadSignTypeListXML.constructor", ex);
		}
	}

	/**
	 * There are no per-call values to write, so this only returns the inherited result.
	 */
	@Override
	public boolean doIt() {
		return super.doIt();
	}

	/**
	 * Requires the parser on the endTag start tag and loops to the end tag with the same name and
	 * depth. Only eventRoadSignTypeList children are followed; any other element is skipped whole.
	 */
	@Override
	protected void readResponseData(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "RoadSignTypeList.readResponseData: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("eventRoadSignTypeList")) {
				onEventRoadSignTypeList(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Walks roadSignType children; a null result from onRoadSignType is not added.
	 */
	protected void onEventRoadSignTypeList(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("roadSignType")) {
				RoadSignType roadSignType = onRoadSignType(parser, name);
				if (roadSignType != null) roadSignTypes.add(roadSignType);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Reads id and name into a new RoadSignType and skips any other child; a repeated child
	 * overwrites the earlier value.
	 */
	protected RoadSignType onRoadSignType(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventRoadSignTypeList: " + parser.getName());
		RoadSignType roadSignType = new RoadSignType();

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("id")) {
				// 0 is passed as the fallback to parseIntegerDef, and the check below rejects 0.
				roadSignType.setId(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("name")) {
				roadSignType.setName(readName(parser, name));
			} else {
				skip(parser);
			}
		}
		// A type with id 0 or below yields null and is left out: id "4" is kept, "0" is not.
		return roadSignType.getId() > 0 ? roadSignType : null;
	}
}
