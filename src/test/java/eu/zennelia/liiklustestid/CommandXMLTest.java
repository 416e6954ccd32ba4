/*
 * Exercises CommandXML through real requests. It checks which lang code and server address a
 * command takes from the default Locale and the stored language. It also checks what doIt reports
 * on a refused, an unreachable and a failed request. A nested subclass swaps the address and the
 * request text, so one command object can be sent to each case in turn.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eu.zennelia.liiklustestid.network.CommandXML;

/** The rules under every command: language and server per Locale, and how replies end up. */
public class CommandXMLTest extends AppTestCase {

    /**
     * An empty LocalizationActivity subclass, so that a screen can be started and its applied
     * configuration read.
     */
    public static class LanguageScreen extends LocalizationActivity {
    }

    @Test
    public void storedLanguageSetsLocaleLangAndServer() {
        Application app = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            // For German, the expected result is en and the en server.
            Locale.setDefault(Locale.GERMAN);
            assertEquals("en", new CommandXML().getLang());
            assertEquals("https://www.api-one.example/api/", new CommandXML().getAddress());
            String[][] cases = {{"et", "https://www.api-two.example/api/"}, {"ru", "https://www.api-one.example/api/"},
                    {"en", "https://www.api-one.example/api/"}};
            for (String[] c : cases) {
                // Each new CommandXML is built only after a screen has started with the stored
                // code.
                Account.setLanguageCode(app, c[0]);
                LanguageScreen screen = Robolectric.buildActivity(LanguageScreen.class).setup().get();
                assertEquals(c[0], screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
                assertEquals(c[0], new CommandXML().getLang());
                assertEquals(c[1], new CommandXML().getAddress());
            }
        } finally {
            // The default Locale is JVM-wide, so it is restored for later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    public void refusedUnreachableAndBrokenReplies() {
        Command command = new Command();
        // A command the server does not know: its code and message, not success.
        assertFalse(command.doIt());
        assertEquals(205, command.getResultCode());
        assertEquals(200, command.getResponseCode());
        assertTrue(command.getResultMessage().startsWith("Unknown command"));
        // No server: both codes 0 (the tasks' "check network"), the last reply's values gone.
        command.address = "https://127.0.0.1:1/api/";
        assertFalse(command.doIt());
        assertEquals(0, command.getResultCode());
        assertEquals(0, command.getResponseCode());
        assertEquals("", command.getResultMessage());
        // A server error: no result code, the HTTP status kept.
        command.address = null;
        // Command's toString override returns this body in place of the request it would otherwise
        // build.
        command.body = "not xml";
        assertFalse(command.doIt());
        assertEquals(0, command.getResultCode());
        assertEquals(500, command.getResponseCode());
    }

    /**
     * Each override falls back to CommandXML's own value while its field is null.
     */
    private static class Command extends CommandXML {
        String address;
        String body;

        @Override
        public String getAddress() {
            return address != null ? address : super.getAddress();
        }

        @Override
        public String toString() {
            return body != null ? body : super.toString();
        }
    }
}
