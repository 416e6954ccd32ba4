/*
 * Drives the attempt screens through Robolectric against the server that the base class sets up.
 * Attempts are created by clicking through AttemptNewActivity, then listed in AttemptListActivity
 * and checked row by row through the adapter. The helpers find an attempt's position by its id, so
 * the checks hold whatever order the rows arrive in. Each test signs in first, and idle() after
 * opening a screen delivers the replies posted to the main looper before anything is read.
 */
package eu.zennelia.liiklustestid;

import static eu.zennelia.liiklustestid.QuestionJobsTest.click;
import static eu.zennelia.liiklustestid.QuestionJobsTest.color;
import static eu.zennelia.liiklustestid.QuestionJobsTest.mark;
import static eu.zennelia.liiklustestid.QuestionJobsTest.open;
import static eu.zennelia.liiklustestid.QuestionJobsTest.text;
import static eu.zennelia.liiklustestid.QuestionJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.design.picker.custom.CustomPickerFragment;
import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.attempt.AttemptNewActivity;
import eu.zennelia.liiklustestid.question.QuestionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The attempts of a test, deleting one, starting a new one. */
public class AttemptJobsTest extends AppTestCase {

    /**
     * Extra keys for the intents built here by hand; they must match the keys that the screens
     * read.
     */
    static final String TEST_ID = "eu.zennelia.liiklustestid.TEST_ID";
    static final String ATTEMPT_ID = "eu.zennelia.liiklustestid.ATTEMPT_ID";

    /** Rows show name, period, count, medal and status colour (90 % passes); a tap opens the attempt. */
    @Test
    public void attemptListShowsResults() {
        signIn(EMAIL, PASSWORD);
        // 9 of 10 right in one section, then finish on the last question: exactly 90 %.
        QuestionActivity q = open(newAttempt(1, false, 1));
        // nr runs from 1 to 9: nine answers are marked right and nine moves forward, which lands
        // on question 10 unmarked, so 9 / 10 gives the 90.0 % asserted below.
        for (int nr = 1; nr < 10; nr++) {
            mark(q, true);
            click(q, R.id.nextButton);
        }
        click(q, R.id.finishButton);
        int passed = q.getIntent().getIntExtra(ATTEMPT_ID, 0);
        // The whole test finished at once from the drawer: 0 %.
        q = open(newAttempt(1, false, 0));
        click(q, R.id.navFinishButton);
        int failed = q.getIntent().getIntExtra(ATTEMPT_ID, 0);
        // A training attempt over all sections, left unfinished, which supplies the in-progress
        // row.
        int running = newAttempt(1, true, 0).getIntExtra(ATTEMPT_ID, 0);

        AttemptListActivity list = openList(1);
        View row = row(list, passed);
        // The name joins the test and section names with a colon; the 10 questions match the one
        // section picked, while the 0 % attempt over all sections counts 30.
        assertEquals("B-kategooria teooriaeksam: Liiklusmärgid", text(row.findViewById(R.id.name)));
        // A finished attempt shows its start and end separated by " - "; the running one, checked
        // below, has no end.
        assertTrue(text(row.findViewById(R.id.period)).contains(" - "));
        assertEquals("10", text(row.findViewById(R.id.questionCount)));
        assertRow(list, row, R.string.result_accept, R.color.resultAccept, R.drawable.medal);
        assertTrue(text(row.findViewById(R.id.textResult)).contains("90.0%"));
        row = row(list, failed);
        assertEquals("30", text(row.findViewById(R.id.questionCount)));
        assertRow(list, row, R.string.result_reject, R.color.resultReject, R.drawable.medal_failed);
        row = row(list, running);
        assertRow(list, row, R.string.continue_test, R.color.continueYellow, R.drawable.medal_progress);
        assertTrue(!text(row.findViewById(R.id.period)).contains(" - "));

        ListView listView = list.findViewById(R.id.attemptListView);
        // Calls the list's item click listener with the running attempt's position, as a tap
        // would.
        listView.performItemClick(row, position(list, running), 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(running, next.getIntExtra(ATTEMPT_ID, 0));
    }

    /** A session the server no longer knows (203) sends the user to sign in with the account's email. */
    @Test
    public void staleSessionAsksToSignIn() {
        signIn(EMAIL, PASSWORD);
        // Only the session id is spoiled; the email from sign-in stays, so the login intent can
        // carry it.
        Account.setSessionId("stale");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttemptNewActivity.class).putExtra(TEST_ID, 1);
        // Both screens are built before the single idle(), so each screen's queued reply is
        // delivered in the same pass.
        Activity[] screens = { openList(1), Robolectric.buildActivity(AttemptNewActivity.class, intent).setup().get() };
        idle();
        for (Activity screen : screens) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(EMAIL, next.getStringExtra("eu.zennelia.liiklustestid.EMAIL"));
        }
    }

    /** Long press, "delete" in the context menu: the attempt leaves the list and the server. */
    @Test
    public void deleteFromContextMenu() {
        signIn(EMAIL, PASSWORD);
        int id = newAttempt(4, false, 0).getIntExtra(ATTEMPT_ID, 0);
        AttemptListActivity list = openList(4);
        ListView listView = list.findViewById(R.id.attemptListView);
        int position = position(list, id);
        // getChildAt takes an index among the views on screen, so the adapter position is shifted
        // by the first visible position.
        listView.getChildAt(position - listView.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the menu's first entry, the delete.
        menu.getListView().performItemClick(null, 0, 0);
        // Until the UI thread has the reply the rows stay as the list view was last told.
        assertEquals(listView.getCount(), listView.getAdapter().getCount());
        // After idle the row is gone from this list; a freshly opened list asks the server again,
        // so -1 there shows that the server deleted the attempt too.
        idle();
        assertEquals(-1, position(list, id));
        assertEquals(-1, position(openList(4), id));
    }

    /** The FAB opens the new attempt for this test; name, types and sections shown; start opens it. */
    @Test
    public void newAttemptFromFab() {
        signIn(EMAIL, PASSWORD);
        AttemptListActivity list = openList(1);
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AttemptNewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(TEST_ID, 0));

        AttemptNewActivity a = Robolectric.buildActivity(AttemptNewActivity.class, intent).setup().get();
        idle();
        assertEquals("B-kategooria teooriaeksam", text(a, R.id.testNameView));
        a.findViewById(R.id.trainingRadioButton).performClick();
        ListView sections = pickSection(a);
        // The picker lists the all-sections entry first and then the test's sections, so index 3
        // is the third section.
        String[] names = { a.getString(R.string.attempt_new_all_sections), "Liiklusmärgid", "Manööverdamine", "Ohutus ja esmaabi" };
        assertEquals(names.length, sections.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((CustomItem) sections.getItemAtPosition(i)).getName());
        }
        sections.performItemClick(null, 3, 3);
        idle();
        assertEquals("Ohutus ja esmaabi", text(a, R.id.sectionView));
        click(a, R.id.startButton);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), started.getComponent().getClassName());
        QuestionActivity q = open(started);
        assertEquals("Question 1 of 10", title(q));
        assertEquals(View.VISIBLE, q.findViewById(R.id.replyButton).getVisibility());

        // Back on the list, refresh shows the new attempt.
        int id = started.getIntExtra(ATTEMPT_ID, 0);
        // This list loaded before the attempt existed and has not been refreshed, so the id is
        // absent.
        assertEquals(-1, position(list, id));
        // Holding the background work lets the test look at the list between the refresh request
        // and the reply's delivery.
        holdTasks();
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        // Emptied with a notice to the list view, and not filled behind its back before the UI thread has the reply.
        ListView listView = list.findViewById(R.id.attemptListView);
        assertEquals(0, listView.getCount());
        // runHeld does the fetch on this thread, but its result stays queued on the main looper
        // until idle().
        runHeld();
        assertEquals(0, listView.getAdapter().getCount());
        idle();
        assertEquals("B-kategooria teooriaeksam: Ohutus ja esmaabi", text(row(list, id).findViewById(R.id.name)));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Starts an attempt as a user does on the new attempt screen: exam or training, all sections
     * (0) or the picker's n-th section. Returns the intent that opens it.
     */
    static Intent newAttempt(int testId, boolean training, int section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttemptNewActivity.class).putExtra(TEST_ID, testId);
        AttemptNewActivity a = Robolectric.buildActivity(AttemptNewActivity.class, intent).setup().get();
        // Lets the loaded test and its sections arrive before the radio button and the picker are
        // used.
        idle();
        if (training) {
            a.findViewById(R.id.trainingRadioButton).performClick();
        }
        // Section 0 keeps the default of all sections; n > 0 clicks picker index n, because index
        // 0 is the all-sections entry.
        if (section > 0) {
            pickSection(a).performItemClick(null, section, section);
            idle();
        }
        click(a, R.id.startButton);
        Intent started = shadowOf(a).getNextStartedActivity();
        // A missing extra reads as 0, so an id above 0 shows that the start created an attempt.
        assertTrue(started.getIntExtra(ATTEMPT_ID, 0) > 0);
        return started;
    }

    /**
     * Clicking the section view opens the picker fragment tagged CUSTOM_PICKER; its list view is
     * returned for item clicks.
     */
    private static ListView pickSection(AttemptNewActivity a) {
        click(a, R.id.sectionView);
        return ((CustomPickerFragment) a.getSupportFragmentManager().findFragmentByTag("CUSTOM_PICKER")).getCustomItemListView();
    }

    private static AttemptListActivity openList(int testId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttemptListActivity.class).putExtra(TEST_ID, testId);
        AttemptListActivity list = Robolectric.buildActivity(AttemptListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    /**
     * Linear search by attempt id over the list view's items, giving -1 when absent. row() passes
     * the result on unchecked, so it needs an id that is present.
     */
    private static int position(AttemptListActivity list, int attemptId) {
        ListView listView = list.findViewById(R.id.attemptListView);
        for (int i = 0; i < listView.getCount(); i++) {
            if (((Attempt) listView.getItemAtPosition(i)).getId() == attemptId) {
                return i;
            }
        }
        return -1;
    }

    private static View row(AttemptListActivity list, int attemptId) {
        ListView listView = list.findViewById(R.id.attemptListView);
        return listView.getAdapter().getView(position(list, attemptId), null, listView);
    }

    /**
     * Checks the status text, its colour as resolved from the colour resource, and the medal by
     * the resource id its drawable was created from.
     */
    private static void assertRow(AttemptListActivity list, View row, int status, int color, int medal) {
        TextView statusView = row.findViewById(R.id.textStatus);
        assertEquals(list.getString(status), text(statusView));
        assertEquals(color(list, color), statusView.getCurrentTextColor());
        assertEquals(medal, shadowOf(((ImageView) row.findViewById(R.id.medal)).getDrawable()).getCreatedFromResId());
    }
}
