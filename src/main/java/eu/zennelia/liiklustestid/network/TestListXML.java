/*
 * Builds a "testList" request whose options carry the version and language, then parses the server
 * reply into the public tests list. Parsing descends through three nested levels: response data,
 * then eventTestList, then test. At each level a method loops until the end tag of its own element
 * at its own depth and hands unknown elements to skip. Each test element becomes a Test, and one
 * whose id is 0 or below is dropped. When a Context was supplied, two separator entries (ru and
 * et) are appended after the parsed tests, and the whole list is then sorted.
 */
package eu.zennelia.liiklustestid.network;

import android.content.Context;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.testlist.Test;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestListXML extends CommandXML {
    /**
     * Nothing in this class clears the list, so each eventTestList that is parsed appends to what
     * is already there.
     */
    public final ArrayList<Test> tests = new ArrayList<>();
    private static final String LOG_TAG = TestListXML.class.getSimpleName();
    private static final String dataTag = "testList";
    /**
     * Stays null with the no-arg constructor, and then no separator entries are added.
     */
    private Context context = null;

    public TestListXML() {
        try {
            // Any exception while building is logged and swallowed, so the object still exists but
            // may carry only part of the request.
            Element data = addElement(dataTag);
            Element options = addElement(data, "options");
            addElement(options, "version", version);
            addElement(options, "lang", getLang());
        } catch (Exception e) {
            ALog.e(LOG_TAG, "TestListXML.constructor", e);
        }
    }

    public TestListXML(Context context) {
        // The request is built first by this(); the context is read only later, while the response
        // is parsed.
        this();
        this.context = context;
    }

    public boolean doIt() {
        return super.doIt();
    }

    @Override
    protected void readResponseData(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "TestList.readResponseData: " + parser.getName());
        String name;

        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        // An END_TAG reports the same depth as its START_TAG, so the loop stops only at this
        // element's own closing tag, not at the end tag of a same-named child deeper down.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            // Text, whitespace and the end tags of children are passed over; only start tags are
            // dispatched.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("eventTestList")) {
                onEventTestList(parser, name);
            } else {
                skip(parser);
            }
        }
    }

    protected void onEventTestList(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data: " + parser.getName());
        String name;

        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("test")) {
                Test test = onTest(parser, name);
                if (test != null) {
                    tests.add(test);
                }
            } else {
                skip(parser);
            }
        }
        // The separators get only a name, a language and the separator flag, so their place in the
        // list comes from Test's ordering after the sort.
        if (context != null) {
            Test test = new Test();
            test.setName(context.getResources().getString(R.string.test_list_ru));
            test.setSeparator(true);
            test.setLang("ru");
            tests.add(test);
            test = new Test();
            test.setName(context.getResources().getString(R.string.test_list_et));
            test.setSeparator(true);
            test.setLang("et");
            tests.add(test);
        } else {
            ALog.w(LOG_TAG, "Need context for getResources");
        }
        // This sort covers every entry collected so far, including tests from earlier
        // eventTestList elements.
        Collections.sort(tests);
    }

    protected Test onTest(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ALog.d(LOG_TAG, "response.data.eventTestList: " + parser.getName());
        String name;
        Test test = new Test();

        parser.require(XmlPullParser.START_TAG, ns, tag);
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth || !parser.getName().equals(tag)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equals("id")) {
                // A missing or non-numeric id is parsed with 0 as the default, which the check at
                // the end of this method then rejects.
                test.setId(Parser.parseIntegerDef(readName(parser, name), 0));
            } else if (name.equals("name")) {
                test.setName(readName(parser, name));
            } else if (name.equals("lang")) {
                test.setLang(readName(parser, name));
            } else if (name.equals("priority")) {
                test.setPriority(Parser.parseIntegerDef(readName(parser, name), 0));
            } else {
                skip(parser);
            }
        }

        // An id of 0 or below yields null, and onEventTestList skips null results.
        if (test.getId() <= 0)
            test = null;
        return test;
    }

}
