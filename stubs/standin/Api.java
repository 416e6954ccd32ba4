// Stand-in for the app's server: its commands and in-memory state, for tests and local runs only.
package standin;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers one pdd/command document with a pdd/response document. Tests and road signs come from
 * tests.xml and signs.xml, the ready accounts from accounts.xml; everything else lives in memory.
 */
final class Api {

    private static final Set<String> NEEDS_SESSION = new LinkedHashSet<>(Arrays.asList("testInfo", "attemptNew",
            "attemptData", "attemptAnswer", "attemptList", "attemptDelete", "passwordChange", "userPhoto", "logout"));
    /** The package plus stays unpaid: expired long ago. */
    private static final String PACKAGE_PLUS_EXPIRE = "2000-01-01 00:00:00";

    private final Element tests;
    private final Element signs;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, Attempt> attempts = new TreeMap<>(Collections.reverseOrder());
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private int lastAccountId = 0;
    private int lastAttemptId = 0;

    private static final class Account {
        int id;
        String email, password, firstName, lastName, birthday, photo = "";
    }

    private static final class Attempt {
        int id, type, active = 1;
        Account owner;
        Element test;
        String name, start, finish;
        List<Element> questions;
        /** The "+"/"" picks per question; null while not answered. */
        String[][] answers;

        boolean revealed(int i) {
            return finish != null || (type != 1 && answers[i] != null);
        }
    }

    Api(File dir) throws Exception {
        tests = load(new File(dir, "tests.xml"));
        signs = load(new File(dir, "signs.xml"));
        for (Element e : children(load(new File(dir, "accounts.xml")), "account")) {
            Account account = new Account();
            account.id = Integer.parseInt(e.getAttribute("id"));
            account.email = e.getAttribute("email");
            account.password = e.getAttribute("password");
            account.firstName = e.getAttribute("firstName");
            account.lastName = e.getAttribute("lastName");
            account.birthday = e.getAttribute("birthday");
            accounts.put(account.email.toLowerCase(), account);
            lastAccountId = Math.max(lastAccountId, account.id);
        }
    }

    synchronized String handle(Document request, String session) {
        Element command = null;
        for (Element e : children(first(request.getDocumentElement(), "command"), null)) {
            if (!e.getTagName().equals("clTrId")) {
                command = e;
                break;
            }
        }
        Reply reply = new Reply();
        String name = command == null ? "" : command.getTagName();
        StandInServer.log("command " + name);
        Account user = session == null ? null : sessions.get(session);
        if (NEEDS_SESSION.contains(name) && user == null) {
            reply.fail(203, "Session is not valid, please sign in again");
            return reply.toString();
        }
        switch (name) {
            case "login": login(command, reply); break;
            case "logout": logout(session, reply); break;
            case "registration": registration(command, reply); break;
            case "lostPassword": lostPassword(command, reply); break;
            case "passwordChange": passwordChange(user, command, reply); break;
            case "userPhoto": userPhoto(user, command, reply); break;
            case "testList": testList(reply); break;
            case "testInfo": testInfo(command, reply); break;
            case "attemptNew": attemptNew(user, command, reply); break;
            case "attemptData": attemptData(user, command, reply); break;
            case "attemptAnswer": attemptAnswer(user, command, reply); break;
            case "attemptList": attemptList(user, command, reply); break;
            case "attemptDelete": attemptDelete(user, command, reply); break;
            case "roadSignTypeList": roadSignTypeList(reply); break;
            case "roadSignList": roadSignList(command, reply); break;
            default: reply.fail(205, "Unknown command " + name);
        }
        return reply.toString();
    }

    // ---------------------------------------------------------------- accounts

    private void login(Element c, Reply r) {
        Account a = accounts.get(text(c, "email").trim().toLowerCase());
        if (a == null || !a.password.equals(text(c, "password"))) {
            r.fail(200, "Wrong email or password");
            return;
        }
        String session = new BigInteger(130, random).toString(32);
        sessions.put(session, a);
        r.open("eventLogin").open("login").leaf("accountId", a.id).leaf("sessionId", session)
                .leaf("firstName", a.firstName).leaf("lastName", a.lastName).leaf("photo", a.photo)
                .leaf("packagePlusExpire", PACKAGE_PLUS_EXPIRE).leaf("controlType", 1).leaf("androidRated", 0)
                .close("login").close("eventLogin");
    }

    private void logout(String session, Reply r) {
        sessions.remove(session);
        r.open("eventLogout").leaf("logout", "").close("eventLogout");
    }

    private void registration(Element c, Reply r) {
        String email = text(c, "email").trim();
        if (accounts.containsKey(email.toLowerCase())) {
            r.fail(201, "An account with this email already exists");
            return;
        }
        Account a = new Account();
        a.id = ++lastAccountId;
        a.email = email;
        a.firstName = text(c, "firstName");
        a.lastName = text(c, "lastName");
        a.birthday = text(c, "birthday");
        a.password = newPassword(a);
        accounts.put(email.toLowerCase(), a);
        dialog(r, "Registration", "registration", "Registration is done",
                "Your password has been sent to " + email + ".");
    }

    private void lostPassword(Element c, Reply r) {
        Account a = accounts.get(text(c, "email").trim().toLowerCase());
        if (a == null || !a.birthday.equals(text(c, "birthday"))) {
            r.fail(200, "No account has this email and birthday");
            return;
        }
        a.password = newPassword(a);
        dialog(r, "LostPassword", "lostPassword", "New password",
                "A new password has been sent to " + a.email + ".");
    }

    private void passwordChange(Account user, Element c, Reply r) {
        if (!user.password.equals(text(c, "passwordNow"))) {
            r.fail(204, "The current password is wrong");
            return;
        }
        user.password = text(c, "passwordNew");
        dialog(r, "PasswordChange", "passwordChange", "Password", "Your password has been changed.");
    }

    private void userPhoto(Account user, Element c, Reply r) {
        user.photo = text(c, "photo");
        dialog(r, "UserPhoto", "userPhoto", "Photo", "Your photo has been saved.");
    }

    private String newPassword(Account a) {
        String letters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            password.append(letters.charAt(random.nextInt(letters.length())));
        }
        StandInServer.log("MAIL to " + a.email + ": password " + password);
        return password.toString();
    }

    private static void dialog(Reply r, String event, String tag, String title, String text) {
        r.open("event" + event).open(tag).leaf("title", title).leaf("text", text).close(tag).close("event" + event);
    }

    // ---------------------------------------------------------------- tests and attempts

    private void testList(Reply r) {
        r.open("eventTestList");
        for (Element t : children(tests, "test")) {
            r.open("test").leaf("id", t.getAttribute("id")).leaf("name", t.getAttribute("name"))
                    .leaf("lang", t.getAttribute("lang")).leaf("priority", t.getAttribute("priority")).close("test");
        }
        r.close("eventTestList");
    }

    private void testInfo(Element c, Reply r) {
        Element t = byId(tests, "test", text(c, "testId"));
        if (t == null) {
            r.fail(205, "Test not found");
            return;
        }
        r.open("eventTestInfo").open("testInfo").leaf("id", t.getAttribute("id")).leaf("name", t.getAttribute("name"))
                .leaf("type", 1).leaf("quantity", t.getAttribute("quantity"));
        for (Element s : children(t, "section")) {
            r.open("sections").leaf("id", s.getAttribute("id")).leaf("name", s.getAttribute("name")).close("sections");
        }
        r.leaf("packagePlusExpire", PACKAGE_PLUS_EXPIRE).leaf("packagePlusActive", 0).close("testInfo").close("eventTestInfo");
    }

    private void attemptNew(Account user, Element c, Reply r) {
        Element t = byId(tests, "test", text(c, "testId"));
        Element section = t == null ? null : byId(t, "section", text(c, "testSectionId"));
        boolean oneSection = number(text(c, "testMethod")) == 2;
        if (t == null || (oneSection && section == null)) {
            r.fail(205, "Test or section not found");
            return;
        }
        List<Element> pool = new ArrayList<>();
        for (Element s : oneSection ? Collections.singletonList(section) : children(t, "section")) {
            pool.addAll(children(s, "question"));
        }
        int quantity = number(text(c, "testQuestionQuantity"));
        if (quantity <= 0) {
            quantity = number(t.getAttribute("quantity"));
        }
        // A random draw, kept in the order of the data.
        List<Element> drawn = new ArrayList<>(pool);
        Collections.shuffle(drawn, random);
        drawn = new ArrayList<>(drawn.subList(0, Math.min(quantity, drawn.size())));
        drawn.sort((a, b) -> pool.indexOf(a) - pool.indexOf(b));
        if (drawn.isEmpty()) {
            r.fail(205, "No questions to draw");
            return;
        }

        Attempt a = new Attempt();
        a.id = ++lastAttemptId;
        a.owner = user;
        a.test = t;
        a.type = number(text(c, "testType"));
        a.name = oneSection ? t.getAttribute("name") + ": " + section.getAttribute("name") : t.getAttribute("name");
        a.start = time.format(new Date());
        a.questions = drawn;
        a.answers = new String[drawn.size()][];
        attempts.put(a.id, a);
        r.open("eventAttemptNew").leaf("attemptId", a.id).close("eventAttemptNew");
    }

    private void attemptData(Account user, Element c, Reply r) {
        Attempt a = attempt(user, c, r);
        if (a != null) {
            r.open("eventAttemptData").open("attemptData");
            attemptBody(a, r);
            r.close("attemptData").close("eventAttemptData");
        }
    }

    /**
     * Keeps the answer to questionNr unless it is already revealed, then moves to questionNext.
     * A training reveals a new answer at once and stays on it; it finishes when all are answered.
     * An exam finishes on action "finish".
     */
    private void attemptAnswer(Account user, Element c, Reply r) {
        Attempt a = attempt(user, c, r);
        if (a == null) {
            return;
        }
        int i = number(text(c, "questionNr")) - 1;
        int next = number(text(c, "questionNext"));
        boolean finishedNow = false;
        if (a.finish == null) {
            if (i >= 0 && i < a.answers.length && !a.revealed(i)) {
                String[] picks = new String[4];
                boolean given = false;
                for (int k = 0; k < 4; k++) {
                    picks[k] = "+".equals(text(c, "answer" + (k + 1))) ? "+" : "";
                    given |= !picks[k].isEmpty();
                }
                if (given || a.type == 1) {
                    a.answers[i] = given ? picks : null;
                }
                if (given && a.type != 1) {
                    next = i + 1;
                }
            }
            if ("finish".equals(text(c, "action")) || (a.type != 1 && !Arrays.asList(a.answers).contains(null))) {
                a.finish = time.format(new Date());
                finishedNow = true;
            }
        }
        if (next >= 1 && next <= a.answers.length) {
            a.active = next;
        }
        r.open("eventAttemptAnswer").open("questionData");
        attemptBody(a, r);
        if (finishedNow) {
            r.leaf("action", "finish");
        }
        r.close("questionData").close("eventAttemptAnswer");
    }

    private void attemptList(Account user, Element c, Reply r) {
        String testId = text(c, "testId");
        r.open("eventAttemptList");
        for (Attempt a : attempts.values()) {
            if (a.owner == user && a.test.getAttribute("id").equals(testId)) {
                r.open("attempt").leaf("id", a.id).leaf("name", a.name).leaf("start", a.start)
                        .leaf("finish", a.finish == null ? "" : a.finish).leaf("quantity", a.answers.length);
                if (a.finish != null) {
                    r.leaf("total", total(a));
                }
                r.close("attempt");
            }
        }
        r.close("eventAttemptList");
    }

    private void attemptDelete(Account user, Element c, Reply r) {
        Attempt a = attempt(user, c, r);
        if (a != null) {
            attempts.remove(a.id);
            r.open("eventAttemptDelete").leaf("successfullyCompleted", 1).close("eventAttemptDelete");
        }
    }

    private Attempt attempt(Account user, Element c, Reply r) {
        Attempt a = attempts.get(number(text(c, "attemptId")));
        if (a == null || a.owner != user) {
            r.fail(205, "Attempt not found");
            return null;
        }
        return a;
    }

    /** info, one status per question, and the active question (questionResult once revealed). */
    private void attemptBody(Attempt a, Reply r) {
        int count = a.answers.length;
        r.open("info").leaf("test_attempt_id", a.id).leaf("name", a.name).leaf("start", a.start)
                .leaf("finish", a.finish == null ? "" : a.finish).leaf("question_count", count)
                .leaf("test_type", a.type).leaf("question_active", a.active);
        if (a.finish != null) {
            Set<String> sections = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) {
                if (!right(a, i)) {
                    sections.add(((Element) a.questions.get(i).getParentNode()).getAttribute("name"));
                }
            }
            r.leaf("question_wrong", wrong(a)).leaf("total", total(a)).leaf("section_list", String.join(", ", sections));
        }
        r.close("info");
        for (int i = 0; i < count; i++) {
            String value = a.answers[i] == null ? "-" : !a.revealed(i) ? "" : right(a, i) ? "1" : "0";
            r.open("status").leaf("id", i + 1).leaf("value", value).close("status");
        }
        int i = a.active - 1;
        Element q = a.questions.get(i);
        List<Element> options = children(q, "answer");
        String tag = a.revealed(i) ? "questionResult" : "question";
        r.open(tag).leaf("question", text(q, "text")).leaf("question_img", q.getAttribute("image"));
        for (int k = 0; k < 4; k++) {
            r.leaf("answer" + (k + 1), k < options.size() ? options.get(k).getTextContent() : "");
        }
        for (int k = 0; k < 4; k++) {
            r.leaf("value" + (k + 1), a.answers[i] == null ? "" : a.answers[i][k]);
        }
        if (a.revealed(i)) {
            for (int k = 0; k < 4; k++) {
                r.leaf("correct" + (k + 1), picked(a, i, k) == key(q, k) ? 1 : 0);
            }
            r.leaf("comment", text(q, "comment"));
        }
        r.close(tag);
    }

    private static boolean key(Element question, int k) {
        List<Element> options = children(question, "answer");
        return k < options.size() && "1".equals(options.get(k).getAttribute("right"));
    }

    private static boolean picked(Attempt a, int i, int k) {
        return a.answers[i] != null && "+".equals(a.answers[i][k]);
    }

    private static boolean right(Attempt a, int i) {
        if (a.answers[i] == null) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            if (picked(a, i, k) != key(a.questions.get(i), k)) {
                return false;
            }
        }
        return true;
    }

    /** Wrong and unanswered questions. */
    private static int wrong(Attempt a) {
        int wrong = 0;
        for (int i = 0; i < a.answers.length; i++) {
            wrong += right(a, i) ? 0 : 1;
        }
        return wrong;
    }

    /** Percent of right answers with one decimal, e.g. 27 of 30 gives "90.0". */
    private static String total(Attempt a) {
        int count = a.answers.length;
        return String.valueOf(Math.round(1000.0 * (count - wrong(a)) / count) / 10.0);
    }

    // ---------------------------------------------------------------- road signs

    private void roadSignTypeList(Reply r) {
        r.open("eventRoadSignTypeList");
        for (Element t : children(signs, "type")) {
            r.open("roadSignType").leaf("id", t.getAttribute("id")).leaf("name", t.getAttribute("name")).close("roadSignType");
        }
        r.close("eventRoadSignTypeList");
    }

    private void roadSignList(Element c, Reply r) {
        Element type = byId(signs, "type", text(c, "typeId"));
        if (type == null) {
            r.fail(205, "Road sign type not found");
            return;
        }
        r.open("eventRoadSignList");
        for (Element s : children(type, "sign")) {
            r.open("roadSign").leaf("id", s.getAttribute("id")).leaf("name", s.getAttribute("name"))
                    .leaf("title", s.getAttribute("title")).leaf("description", s.getAttribute("description"))
                    .leaf("image1", s.getAttribute("image")).close("roadSign");
        }
        r.close("eventRoadSignList");
    }

    // ---------------------------------------------------------------- XML helpers

    private static Element load(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** Child elements with the given tag, or all child elements for a null tag. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element byId(Element parent, String tag, String id) {
        for (Element e : children(parent, tag)) {
            if (e.getAttribute("id").equals(id.trim())) {
                return e;
            }
        }
        return null;
    }

    /** Text of the first child element with the tag, or "". */
    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? "" : e.getTextContent();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The reply: result code and message, then data built from leaf elements without whitespace. */
    private static final class Reply {
        private int code = 1000;
        private String message = "Command completed successfully";
        private final StringBuilder data = new StringBuilder();

        Reply open(String tag) {
            data.append('<').append(tag).append('>');
            return this;
        }

        Reply close(String tag) {
            data.append("</").append(tag).append('>');
            return this;
        }

        Reply leaf(String tag, Object value) {
            return open(tag).text(String.valueOf(value)).close(tag);
        }

        void fail(int code, String message) {
            this.code = code;
            this.message = message;
            data.setLength(0);
        }

        private Reply text(String value) {
            escape(data, value);
            return this;
        }

        private static void escape(StringBuilder out, String value) {
            for (char ch : value.toCharArray()) {
                out.append(ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : String.valueOf(ch));
            }
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><pdd><response>");
            out.append("<result code=\"").append(code).append("\"><msg>");
            escape(out, message);
            out.append("</msg></result>");
            if (code == 1000) {
                out.append("<data>").append(data).append("</data>");
            }
            return out.append("</response></pdd>").toString();
        }
    }
}
