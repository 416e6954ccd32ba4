/*
 * Builds an XML request with a pdd root and a command body, posts it over HTTPS and parses the XML
 * reply into a result code and message. The constructor creates the document and adds a client
 * transaction id. Subclasses then append their own elements under the body through addElement
 * before calling doIt. doIt clears the result state, serializes the document with toString, sends
 * it with sendData and passes a non-empty reply to readData. readData walks pdd/response and
 * dispatches result and data, and readResponseData is the hook subclasses override for data. The
 * session id is shared state: it is sent as a cookie when non-empty, and subclasses may set it
 * from a reply.
 */
package eu.zennelia.liiklustestid.network;

import android.os.Build;

import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;
import eu.zennelia.utils.RandomStringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CommandXML {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = CommandXML.class.getSimpleName();

	/**
	 * Element appended under the root; addElement(name) and addElement(name, value) put every
	 * subclass element inside it.
	 */
	private static final String bodyTag = "command";
	private static final String rootTag = "pdd";

	/**
	 * A null namespace makes XmlPullParser.require skip the namespace check, so every require
	 * below matches on event type and name only.
	 */
	protected static final String ns = null; // namespace

	/**
	 * An empty or null value means sendData sends no session cookie.
	 */
	protected String sessionId = "";
	/**
	 * Sent by subclasses in their options element.
	 */
	protected String version = "1.0";
	/**
	 * Request dates use a four-digit year and two-digit month and day, in ASCII digits whatever
	 * the device's locale, in the default time zone.
	 */
	protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private Document doc = null;
	private Element bodyNode = null;

	/**
	 * Taken from the code attribute of the reply's result element; readResponse treats only 1000
	 * as success.
	 */
	private int resultCode = 0;
	/**
	 * HTTP status of the last request, kept even when the body is not read.
	 */
	private int responseCode = 0;
	private String resultMessage = "";

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getResultCode() {
		return resultCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * The error is logged rather than thrown, so on failure doc and bodyNode can remain null.
	 */
	public CommandXML() {
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = docBuilder.newDocument();
			Element element = doc.createElement(rootTag);
			doc.appendChild(element);
			bodyNode = doc.createElement(bodyTag);
			element.appendChild(bodyNode);
			addElement("clTrId", generateClientTransactionId());
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "CommandXML.constructor", ex);
		}
	}

	/**
	 * Serializes the whole document with a default Transformer; returns an empty string if that
	 * fails, which doIt still sends.
	 */
	public String toString() {
		String command = "";
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter strWriter = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(strWriter));
			return strWriter.toString();
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "toString", ex);
		}
		return command;
	}

	/**
	 * Appends at the end of parent, so the order of calls is the order of elements in the request.
	 * A null value leaves the element with no text, and any failure returns null after logging.
	 */
	public Element addElement(Element parent, String name, String value) {
		Element result = null;
		try {
			Element newEl = doc.createElement(name);
			if (value != null)
				newEl.setTextContent(value);
			parent.appendChild(newEl);
			result = newEl;
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "addElement", ex);
		}
		return result;
	}

	public Element addElement(Element parent, String name) {
		return addElement(parent, name, null);
	}

	public Element addElement(String name, String value) {
		return addElement(bodyNode, name, value);
	}

	public Element addElement(String name) {
		return addElement(bodyNode, name, null);
	}


	/**
	 * Ten random alphanumeric characters, a hyphen, then the current time in milliseconds, so two
	 * ids differ even if the random parts match.
	 */
	private String generateClientTransactionId() {
		return String.format("%s-%d", RandomStringUtils.randomAlphanumeric(10), System.currentTimeMillis());
	}

	/**
	 * Only Russian and Estonian pass through; a German device, for example, gets "en".
	 */
	public String getLang() {
        switch (Locale.getDefault().getLanguage()) {
            case "ru":
                return "ru";
            case "et":
                return "et";
            default:
                return "en";
        }
	}
	/**
	 * The endpoint is chosen by the same locale language as getLang; Estonian gets its own address
	 * and every other language shares one.
	 */
	public String getAddress() {
        switch (Locale.getDefault().getLanguage()) {
            case "ru":
                return "https://www.api-one.example/api/";
            case "et":
                return "https://www.api-two.example/api/";
            default:
                return "https://www.api-one.example/api/";
        }
	}

	/**
	 * Returns the reply body only for HTTP 200, and an empty string for any other status or a
	 * caught failure. Only an IOException thrown while closing in the finally block escapes to the
	 * caller.
	 */
	private String sendData(String address, String xml) throws IOException {
		String result = "";
		ALog.d(LOG_TAG, "sendData, xml length: " + (xml == null ? 0 : xml.length()));
		HttpsURLConnection conn = null;
		InputStream in = null;

		try
		{
			URL reqUrl = new URL(address);
			conn = (HttpsURLConnection) reqUrl.openConnection();

			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.0; Trident/5.0; chromeframe/11.0.696.57)");
			// The session id travels as a cookie only once it has been set, for example by a login
			// reply.
			if (sessionId != null && !sessionId.isEmpty()) {
				ALog.d(LOG_TAG, "PHPSESSID is set");
				conn.setRequestProperty("Cookie", String.format("PHPSESSID=%1$s", sessionId));
			}

			// Connection: close is requested only on API levels above HONEYCOMB_MR2.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				conn.setRequestProperty("Connection", "close");
			}

			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size. The body is streamed rather than
			// buffered to learn its length.
			conn.setChunkedStreamingMode(0);
			// The body must be written before the response code is read; reading the code ends the
			// request.
			setPostData(conn.getOutputStream(), xml);

			// Starts the query
			conn.connect();
			responseCode = conn.getResponseCode();

			ALog.d(LOG_TAG, "The response code is: " + responseCode);
			// If 200 then server returned main body.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				result = readResponseBody(in);
			}
			ALog.d(LOG_TAG, "stamp now: " + new Date().getTime());
			ALog.d(LOG_TAG, "response length: " + result.length());

		} catch (UnknownHostException e) {
			ALog.w(LOG_TAG, "sendData: " + e);

		} catch (ConnectException e) {
			ALog.w(LOG_TAG, "sendData: " + e);
			
		} catch (Exception e) {
			ALog.e(LOG_TAG, "sendData", e);

		} finally {
			// Runs on success and on caught errors alike; the stream is closed before the
			// connection is released.
			if (in != null) {
				in.close();
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Sends the request body in a POST request.
	 * 
	 * @param os
	 *            Outputstream pointer
	 * @param xml
	 *            Content string
	 * @throws IOException
	 */
	private void setPostData(OutputStream os, String xml) throws IOException {
		// Closing the writer closes bufOs and the connection stream. The finally block still
		// closes them if the writer cannot be built or the write throws.
		BufferedOutputStream bufOs = new BufferedOutputStream(os);
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufOs, "UTF-8"));
			writer.write(xml);
			writer.flush();
			writer.close();
		} finally {
			bufOs.close();
		}
	}

	/**
	 * Reads body from incoming stream
	 * 
	 * @param is
	 *            Instream pointer
	 * @return Loading string
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String readResponseBody(InputStream is) throws IOException, UnsupportedEncodingException {
		// Decodes UTF-8 in 1024-char chunks until read returns -1; a 2500-char reply takes three
		// reads of 1024, 1024 and 452. The reader is not closed here; sendData closes the
		// underlying stream.
		int BUFFER_LENGTH = 1024;
		String body = "";
		InputStreamReader reader = null;
		int result;

		reader = new InputStreamReader(is, "UTF-8");
		char[] buffer = new char[BUFFER_LENGTH];

		do {
			result = reader.read(buffer);
			if (result != -1) {
				body += new String(buffer, 0, result);
			}
		} while (result != -1);
		return body;
	}

	/**
	 * The first next() should land on the root start tag; a failure there is only logged, and the
	 * require that follows then throws, which doIt turns into false.
	 */
	private boolean readData(String xml) throws XmlPullParserException, IOException {
		boolean result = false;
		XmlPullParser parser = null;
		XmlPullParserFactory factory;

		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));

		try {
			parser.next();
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "readData.parser.next", ex);
		}

		parser.require(XmlPullParser.START_TAG, ns, rootTag);
		int rootDepth = parser.getDepth();
		// The loop ends only on an end tag at the root's own depth named pdd. Children other than
		// response are skipped whole, and parsing stops after the first response, so the result is
		// false if there is none.
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != rootDepth || !parser.getName().equals(rootTag)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("response")) {
				result = readResponse(parser, name);
				break;
			} else
				skip(parser);
		}
		return result;
	}

	/**
	 * Handles result and data in document order and parses data even when the code means failure.
	 * The return is true only when the code is 1000.
	 */
	private boolean readResponse(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, name);
		int responseDepth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != responseDepth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String item = parser.getName();

			if (item.equals("result")) {
				readResult(parser, item);
			} else if (item.equals("data")) {
				readResponseData(parser, item);
			} else if (item.equals("trId")) {
				// transaction id is not used
			} else
			{
				skip(parser);
			}
		}
		return resultCode == 1000;
	}

	/**
	 * Stores the code attribute with 0 as the fallback. Only msg children are read, and if there
	 * are several the last one wins.
	 */
	private void readResult(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, name);
		resultCode = Parser.parseIntegerDef(parser.getAttributeValue(ns, "code"), 0);
		int resultDepth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != resultDepth || !parser.getName().equals(name)) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String item = parser.getName();
			if (item.equals("msg")) {
				resultMessage = readName(parser, item);
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * The base hook only logs and leaves the parser on the data start tag. Subclasses override it
	 * to consume the element through its matching end tag.
	 */
	protected void readResponseData(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		ALog.d(LOG_TAG, "command.readResponseData");
	}

	/**
	 * Requires the element to hold only text; <msg>OK</msg> gives "OK" and <msg/> gives "". A
	 * child element makes the parsing throw.
	 */
	protected String readName(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		String res;
		parser.require(XmlPullParser.START_TAG, ns, name);
		res = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, name);
		return res;
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// For an empty element, next() is already the end tag, so the parser is left where
		// readName's closing require expects it.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		} else
			result = "";

		return result;
	}

	/**
	 * Counts nesting from the current start tag. For <a><b/></a> the depth goes 1, 2, 1, 0,
	 * leaving the parser on a's end tag.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Clears the three result fields so a failed call does not report the previous call's values;
	 * the session id is kept. A network failure or non-200 status gives an empty body and false,
	 * and any exception also gives false.
	 */
	public boolean doIt() {
		boolean result = false;
		try {
			resultCode = 0;
			responseCode = 0;
			resultMessage = "";
			String response = sendData(getAddress(), toString());
			if (response != null && !response.isEmpty())
				result = readData(response);
		} catch (Exception ex) {
			ALog.e(LOG_TAG, "doIt", ex);
			result = false;
		}
		return result;
	}
}
