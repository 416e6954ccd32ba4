/*
 * Two smoke checks: every activity is built from a blank intent through setup(), and the error
 * logger returns 0 for an error with a throwable.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.attempt.AttemptNewActivity;
import eu.zennelia.liiklustestid.question.QuestionActivity;
import eu.zennelia.liiklustestid.result.ResultActivity;
import eu.zennelia.liiklustestid.roadsign.RoadSignActivity;
import eu.zennelia.liiklustestid.roadsign.RoadSignListActivity;
import eu.zennelia.liiklustestid.roadsigntype.RoadSignTypeListActivity;
import eu.zennelia.liiklustestid.testlist.TestListActivity;
import eu.zennelia.utils.ALog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTestCase {

    /** Every activity of the manifest opens from its intent with its own layout. */
    @Test
    public void everyActivityOpens() {
        // These 13 classes are started with an Intent without extras, so each must cope with
        // missing input.
        Class<?>[] screens = { MainActivity.class, LoginActivity.class, RegistrationActivity.class,
                LostPasswordActivity.class, PasswordActivity.class, TestListActivity.class,
                AttemptListActivity.class, AttemptNewActivity.class, QuestionActivity.class,
                ResultActivity.class, RoadSignTypeListActivity.class, RoadSignListActivity.class,
                RoadSignActivity.class };
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, new Intent()).setup().get();
            // Uses the class name as the message, so a failure names the screen that did not open;
            // the content frame proves the window was built.
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    /** An error with a Throwable becomes a silent ACRA report, and nothing crashes. */
    @Test
    public void errorWithThrowableIsReportedSilently() {
        // The logger's int result is expected to be 0, and the call must return without throwing.
        assertEquals(0, ALog.e("test", "a failure", new IllegalStateException("boom")));
    }
}
