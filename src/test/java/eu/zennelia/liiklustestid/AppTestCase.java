package eu.zennelia.liiklustestid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: the app as Robolectric starts it, its AsyncTasks run at once on the calling
 * thread, and the stand-in server (stubs/) answers. test@example.com / password1 is the stand-in's
 * ready account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String EMAIL = "test@example.com";
    public static final String PASSWORD = "password1";

    @Before
    public void setUpApp() {
        // ACRA is the default handler once the application exists; it would end the JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDownApp() {
        held.clear();
        ShadowPausedAsyncTask.reset();
    }

    private static final List<Runnable> held = new ArrayList<>();

    /** From now on the AsyncTasks' background work waits, as on a slow network, until runHeld. */
    public static void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held background work; what it posts to the main looper still waits for idle. */
    public static void runHeld() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
    }

    /** Delivers what the main looper holds, such as onPostExecute. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the login screen, as a user does. */
    public static LoginActivity signIn(String email, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.emailView)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordView)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        return activity;
    }

    /** The password that the stand-in last "mailed" to the email. */
    public static String mailedPassword(String email) {
        String password = null;
        try {
            for (String line : Files.readAllLines(new File(System.getProperty("standin.log", "target/standin/standin.log")).toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("MAIL to " + email + ": password ")) {
                    password = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return password;
    }
}
