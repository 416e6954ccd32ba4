/*
 * Opens ResultActivity with the same extras the question screen sends and checks the donut, the
 * colours, the texts, the sound and the rate dialog. Before each test the two sound resources are
 * registered with ShadowMediaPlayer, and each player the app creates is collected into players.
 * The rating is read back both through Account.getAndroidRated and from the app's shared
 * preferences. A new sign-in resets it to the server's value.
 */
package eu.zennelia.liiklustestid;

import static eu.zennelia.liiklustestid.QuestionJobsTest.color;
import static eu.zennelia.liiklustestid.QuestionJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;

import eu.zennelia.liiklustestid.result.ResultActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The result screen, its sound and the rate dialog. */
public class ResultJobsTest extends AppTestCase {

    /**
     * A new list for each test instance, so its size counts only the players created by the
     * current test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpSounds() {
        Context app = RuntimeEnvironment.getApplication();
        for (int sound : new int[] { R.raw.victory, R.raw.failure }) {
            // ShadowMediaPlayer needs media info for each data source the app uses; 1000 is the
            // duration in ms and 0 the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The listener is static in ShadowMediaPlayer, so each @Before replaces the previous
        // test's listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** 27 of 30 is 90 %, a pass: donut, colours, sections, victory sound; the rate dialog's three answers. */
    @Test
    public void passAtNinetyOffersRating() {
        signIn(EMAIL, PASSWORD);
        ResultActivity a = result(27, "Liiklusmärgid");
        DonutProgress donut = a.findViewById(R.id.progress);
        // 27 / 30 is exactly 90, which counts as a pass.
        assertEquals(90, donut.getProgress());
        assertEquals(color(a, R.color.resultAccept), donut.getFinishedStrokeColor());
        assertEquals(a.getString(R.string.result_accept), text(a, R.id.resultTitle));
        assertEquals("27", text(a, R.id.questionCorrect));
        assertEquals("30", text(a, R.id.questionTotal));
        assertEquals("Liiklusmärgid", text(a, R.id.sectionListView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView18).getVisibility());
        // Exactly one player, the victory sound, and it has been started.
        assertEquals(1, players.size());
        assertEquals(R.raw.victory, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // "Later": closes, still not rated.
        rate(a, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
        assertEquals(0, Account.getAndroidRated());

        // "Now": rated and saved, the store opens.
        a = result(27, "Liiklusmärgid");
        rate(a, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Saved as 1 in preferences, where -1 would mean never written.
        assertEquals(1, savedRated());
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent targets the app's own package id.
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());

        // Rated: details just closes.
        a = result(30, "");
        detail(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("DIALOG_RATE_APP"));
        assertTrue(a.isFinishing());

        // "No": rated too (the next sign-in brings the server's 0 back).
        signIn(EMAIL, PASSWORD);
        a = result(27, "Liiklusmärgid");
        rate(a, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(1, savedRated());
    }

    /** 26 of 30 (87 %) fails: reject colours, no sections shown for an empty list, no sound when turned off, no dialog. */
    @Test
    public void failBelowNinety() {
        signIn(EMAIL, PASSWORD);
        // commit() writes at once, so the setting is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app.sound.failure", false).commit();
        ResultActivity a = result(26, "");
        DonutProgress donut = a.findViewById(R.id.progress);
        // 26 / 30 is 86.67, shown as 87, so the value is rounded rather than truncated.
        assertEquals(87, donut.getProgress());
        assertEquals(color(a, R.color.resultReject), donut.getFinishedStrokeColor());
        assertEquals(a.getString(R.string.result_reject), text(a, R.id.resultTitle));
        assertEquals(View.GONE, a.findViewById(R.id.textView18).getVisibility());
        // With an empty section list, both the label and the list are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.sectionListView).getVisibility());
        // With the failure sound turned off no player is created at all, not just left unstarted.
        assertTrue(players.isEmpty());
        detail(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("DIALOG_RATE_APP"));
        assertTrue(a.isFinishing());
    }

    /** The result screen as QuestionActivity opens it after the last answer of 30 questions. */
    private static ResultActivity result(int correct, String sections) {
        // The total is always 30 here, so correct alone sets the percentage.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("eu.zennelia.liiklustestid.QUESTION_CORRECT", correct)
                .putExtra("eu.zennelia.liiklustestid.QUESTION_TOTAL", 30)
                .putExtra("eu.zennelia.liiklustestid.QUESTION_SECTION_LIST", sections);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static void rate(ResultActivity a, int button) {
        detail(a);
        // Tapping details is what shows the dialog; the dialog is found by its fragment tag.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_RATE_APP");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** The details button (it has no id): found by its text. */
    private static void detail(ResultActivity a) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.result_detail), View.FIND_VIEWS_WITH_TEXT);
        // Fails with an index error if no view carries the details text.
        found.get(0).performClick();
        idle();
    }

    private static int savedRated() {
        // The default of -1 tells "never saved" apart from a saved 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LiiklusTestid", Context.MODE_PRIVATE).getInt("ratedApp", -1);
    }
}
