/*
 * Requests the road signs of one type id and gathers the signs in the reply into the public
 * roadSigns list. The constructor builds a roadSignList element with an empty typeId child and an
 * options block. doIt writes the current typeId as text before the inherited doIt runs. The reply
 * is read through readResponseData, then onEventRoadSignList, then onRoadSign, and a parsed sign
 * is appended only when its id is positive.
 */
package eu.zennelia.liiklustestid.network;

import eu.zennelia.liiklustestid.roadsign.RoadSign;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoadSignListXML extends CommandXML {
	private final static String LOG_TAG = RoadSignListXML.class.getSimpleName();

	private static final String dataTag = "roadSignList";

	/**
	 * Only appended to, in reply order; nothing in this class clears it.
	 */
	public final ArrayList<RoadSign> roadSigns = new ArrayList<RoadSign>();

	private Integer typeId = 0;
	/**
	 * Kept so doIt can write the type id into the empty placeholder.
	 */
	private Element typeIdNode = null;

	//***************************************************** CONSTRUCTOR ****************
	public RoadSignListXML(Integer typeId) {
		super();
		try {
			this.typeId = typeId;
			Element roadSignListNode = addElement(dataTag);
			this.typeIdNode = addElement(roadSignListNode, "typeId", "");
			Element optionsNode = addElement(roadSignListNode, "options");
			addElement(optionsNode, "version", version);
			addElement(optionsNode, "lang", getLang());

		} catch (Exception ex) {
			// Build failures are logged and swallowed rather than thrown.
			ALog.e(LOG_TAG, "RoadSignListXML.constructor", ex);
		}
	}

	@Override
	public boolean doIt() {
		// The boxed id is converted to text, so 7 becomes "7".
		typeIdNode.setTextContent(typeId.toString());

		return super.doIt();
	}

	/**
	 * Checks that the parser is on the endTag start tag and loops to the matching end tag at the
	 * same depth. Only eventRoadSignList children are followed.
	 */
	@Override
	protected void readResponseData(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "RoadSignList.readResponseData: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("eventRoadSignList")) {
				onEventRoadSignList(parser, name);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Walks roadSign children; a null from onRoadSign means that sign is left out of the list.
	 */
	protected void onEventRoadSignList(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data: " + parser.getName());

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("roadSign")) {
				RoadSign roadSign = onRoadSign(parser, name);
				if (roadSign != null) roadSigns.add(roadSign);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Fills a new RoadSign from id, name, title, description and image1 children and skips the
	 * rest. A repeated child overwrites the earlier value.
	 */
	protected RoadSign onRoadSign(XmlPullParser parser, String endTag)
			throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "response.data.eventRoadSignList: " + parser.getName());
		RoadSign roadSign = new RoadSign();

		parser.require(XmlPullParser.START_TAG, ns, endTag);
		int startDepth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != startDepth || !parser.getName().equals(endTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if (name.equals("id")) {
				// 0 is passed to parseIntegerDef as the fallback, and the id check below rejects
				// 0.
				roadSign.setId(Parser.parseIntegerDef(readName(parser, name), 0));
			} else if (name.equals("name")) {
				roadSign.setName(readName(parser, name));
			} else if (name.equals("title")) {
				roadSign.setTitle(readName(parser, name));
			} else if (name.equals("description")) {
				roadSign.setDescription(readName(parser, name));
			} else if (name.equals("image1")) {
				roadSign.setImage1(readName(parser, name));
			} else {
				skip(parser);
			}
		}
		// Signs with id 0 or below are discarded: id "12" keeps the sign, while "0" or "-3"
		// returns null.
		return roadSign.getId() > 0 ? roadSign : null;
	}
}
