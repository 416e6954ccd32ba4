/*
 * Drives QuestionActivity through whole attempts under Robolectric and checks what the result
 * screen receives. Each test opens an attempt intent from AttemptJobsTest.newAttempt, then marks
 * options through the key read from tests.xml, looked up by the question text on screen. It moves
 * between questions with the buttons or the drawer grid, and reads each question's state from the
 * grid's adapter. Every helper that starts work calls idle() afterwards, so queued tasks have
 * finished before the next assertion. holdTasks() and runHeld() keep a task pending across a
 * recreate, so that it completes on the new activity.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import eu.zennelia.liiklustestid.question.Question;
import eu.zennelia.liiklustestid.question.QuestionActivity;
import eu.zennelia.liiklustestid.question.QuestionStatus;
import eu.zennelia.liiklustestid.result.ResultActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Answering an attempt, as exam and as training, up to the result screen. */
public class QuestionJobsTest extends AppTestCase {

    /**
     * Checkbox ids in option order: index i here matches index i of the flags that key() returns,
     * and mark() and the colour loops rely on that pairing.
     */
    static final int[] ANSWERS = { R.id.answer1Color, R.id.answer2Color, R.id.answer3Color, R.id.answer4Color };
    /**
     * Filled on the first call to key() and shared by every test in the JVM, so the XML is parsed
     * only once.
     */
    private static Map<String, boolean[]> key;

    /** Exam: answers stay hidden and changeable until finish; then 27 of 30 go to the result. */
    @Test
    public void examKeepsAnswersHiddenUntilFinish() {
        signIn(EMAIL, PASSWORD);
        QuestionActivity a = open(AttemptJobsTest.newAttempt(1, false, 0));
        assertEquals("Question 1 of 30", title(a));
        // On the first question, previous does not move the screen; it only shows this warning.
        click(a, R.id.previousButton);
        assertTrue(snackbars(a).contains(a.getString(R.string.question_warning2)));

        for (int nr = 1; nr <= 30; nr++) {
            // Questions 1 to 3 get only their wrong options and 4 to 30 their right ones, so the
            // expected score is 30 - 3 = 27.
            mark(a, nr > 3);
            if (nr < 30) {
                assertEquals(View.GONE, a.findViewById(R.id.finishButton).getVisibility());
                click(a, R.id.nextButton);
            }
        }
        // In the exam form an answered question is only COMPLETED; it is not graded until finish.
        assertEquals(Question.StatusType.COMPLETED, status(a, 1));
        // Back to question 1 through the drawer grid: the marks were kept, nothing is revealed yet.
        jump(a, 1);
        assertEquals("Question 1 of 30", title(a));
        boolean[] right = key(text(a, R.id.questionView));
        for (int i = 0; i < right.length; i++) {
            // mark(false) checked exactly the options flagged wrong, so each box is checked when
            // its flag is false, and every text keeps the neutral colour.
            assertEquals(!right[i], ((CheckBox) a.findViewById(ANSWERS[i])).isChecked());
            assertEquals(color(a, R.color.questionAnswer), ((CheckBox) a.findViewById(ANSWERS[i])).getCurrentTextColor());
        }
        // The finish button shows only on the last question, so the test jumps there first.
        jump(a, 30);
        click(a, R.id.finishButton);

        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(27, result.getIntExtra("eu.zennelia.liiklustestid.QUESTION_CORRECT", 0));
        assertEquals(30, result.getIntExtra("eu.zennelia.liiklustestid.QUESTION_TOTAL", 0));
        assertEquals("Liiklusmärgid", result.getStringExtra("eu.zennelia.liiklustestid.QUESTION_SECTION_LIST"));
        // Finish grades every question: question 1 had only wrong marks and question 30 only right
        // ones.
        assertEquals(Question.StatusType.INCORRECTLY, status(a, 1));
        assertEquals(Question.StatusType.CORRECTLY, status(a, 30));
        assertEquals(View.GONE, a.findViewById(R.id.navFinishButton).getVisibility());
    }

    /** Training: warnings, each reply revealed green/red at once, comment dialog, finish on the last. */
    @Test
    public void trainingRevealsEachAnswer() {
        signIn(EMAIL, PASSWORD);
        QuestionActivity a = open(AttemptJobsTest.newAttempt(2, true, 0));
        assertEquals("Question 1 of 8", title(a));
        // Replying before any option is marked gives warning3 and reveals nothing.
        click(a, R.id.replyButton);
        assertTrue(snackbars(a).contains(a.getString(R.string.question_warning3)));
        // In training the grid does not jump ahead of the current question: warning1 is shown and
        // the title stays on question 1.
        jump(a, 3);
        assertTrue(snackbars(a).contains(a.getString(R.string.question_warning1)));
        assertEquals("Question 1 of 8", title(a));

        for (int nr = 1; nr <= 8; nr++) {
            assertEquals(View.VISIBLE, a.findViewById(R.id.replyButton).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.commentButton).getVisibility());
            // Only question 1 is answered wrong, so the result is 7 of 8.
            boolean answerRight = nr != 1;
            mark(a, answerRight);
            click(a, R.id.replyButton);
            // The reply on the last question finishes the attempt and opens the result screen, so
            // there is nothing left to check on this screen.
            if (nr == 8) {
                break;
            }
            // Revealed: the mark is locked, the key is shown green when picked, a wrong mark red.
            boolean[] right = key(text(a, R.id.questionView));
            for (int i = 0; i < right.length; i++) {
                CheckBox box = a.findViewById(ANSWERS[i]);
                // After a reply the boxes show the key whatever was marked, so question 1, marked
                // wrong, ends with its right options checked.
                assertEquals(right[i], box.isChecked());
                // Trace: on question 1 every box is red; on a right answer key options are green
                // and the rest neutral.
                int expected = !answerRight ? color(a, R.color.questionIncorrectly)
                        : right[i] ? color(a, R.color.questionCorrectly) : color(a, R.color.questionAnswer);
                assertEquals(expected, box.getCurrentTextColor());
            }
            assertEquals(answerRight ? Question.StatusType.CORRECTLY : Question.StatusType.INCORRECTLY, status(a, nr));
            assertEquals(View.GONE, a.findViewById(R.id.replyButton).getVisibility());
            // Question 6 is the one whose comment dialog is opened; its fixed text comes from the
            // data file.
            if (nr == 6) {
                click(a, R.id.commentButton);
                DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE");
                assertEquals("Pilk juhib sõidujoont.", text(dialog.getDialog().findViewById(R.id.dialogText)));
                dialog.dismiss();
            }
            click(a, R.id.nextButton);
            assertEquals("Question " + (nr + 1) + " of 8", title(a));
        }
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // 8 questions minus question 1 answered wrong gives 7.
        assertEquals(7, result.getIntExtra("eu.zennelia.liiklustestid.QUESTION_CORRECT", 0));
        assertEquals(8, result.getIntExtra("eu.zennelia.liiklustestid.QUESTION_TOTAL", 0));
    }

    /** A load and an answer still running when the screen turns end on the new screen. */
    @Test
    public void loadAndAnswerEndOnTheTurnedScreen() {
        signIn(EMAIL, PASSWORD);
        Intent attempt = AttemptJobsTest.newAttempt(1, false, 0);
        // The load task is held while the activity is built and then recreated, so it can only
        // complete on the recreated instance.
        holdTasks();
        ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class, attempt).setup();
        controller.recreate();
        runHeld();
        idle();
        assertEquals("Question 1 of 30", title(controller.get()));

        // The answer is sent by the next button while tasks are held, and it completes only after
        // the rotation.
        mark(controller.get(), true);
        holdTasks();
        controller.get().findViewById(R.id.nextButton).performClick();
        QuestionActivity turned = controller.recreate().get();
        runHeld();
        idle();
        assertEquals("Question 2 of 30", title(turned));
        // Question 1 was saved by the held task even though its activity was destroyed.
        assertEquals(Question.StatusType.COMPLETED, status(turned, 1));
    }

    // ------------------------------------------------------------------ helpers, also for the other job tests

    static QuestionActivity open(Intent intent) {
        // setup() runs create, start and resume; idle() then lets the first question load.
        QuestionActivity a = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps a number in the drawer's grid. */
    static void jump(QuestionActivity a, int nr) {
        GridView grid = a.findViewById(R.id.navQuestion);
        // Grid positions start at 0, so question nr is position nr - 1; no item view is needed for
        // the click.
        grid.performItemClick(null, nr - 1, nr - 1);
        idle();
    }

    /** Checks the right options of the question shown, or only its wrong ones. */
    static void mark(QuestionActivity a, boolean right) {
        // options[i] == right checks the right options when right is true and only the wrong ones
        // when false; every other box is unchecked.
        boolean[] options = key(text(a, R.id.questionView));
        for (int i = 0; i < options.length; i++) {
            ((CheckBox) a.findViewById(ANSWERS[i])).setChecked(options[i] == right);
        }
    }

    static String title(QuestionActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    static Question.StatusType status(QuestionActivity a, int nr) {
        // Each grid item is a QuestionStatus, at position nr - 1.
        return ((QuestionStatus) ((GridView) a.findViewById(R.id.navQuestion)).getAdapter().getItem(nr - 1)).getStatusType();
    }

    static int color(Activity a, int id) {
        return ContextCompat.getColor(a, id);
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Texts of the snackbars in the activity's window. */
    static List<String> snackbars(Activity a) {
        List<String> texts = new ArrayList<>();
        // Searches the whole window, because snackbars are attached inside the decor view rather
        // than to a known parent.
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Snackbar text is matched by the design library's own view id; the walk goes depth first
        // through all children.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(text(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The stand-in's key (stubs/data/tests.xml): question text to its options' "right" flags. */
    static boolean[] key(String question) {
        if (key == null) {
            key = new HashMap<>();
            try {
                // The data folder can be moved with a system property and defaults to stubs/data.
                File file = new File(System.getProperty("standin.data", "stubs/data"), "tests.xml");
                NodeList questions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("question");
                for (int q = 0; q < questions.getLength(); q++) {
                    Element e = (Element) questions.item(q);
                    NodeList answers = e.getElementsByTagName("answer");
                    boolean[] right = new boolean[answers.getLength()];
                    for (int i = 0; i < right.length; i++) {
                        // Only right="1" counts as right; any other value, or a missing attribute
                        // (read as an empty string), counts as wrong.
                        right[i] = "1".equals(((Element) answers.item(i)).getAttribute("right"));
                    }
                    // Keyed by the first text element's content; if two questions share a text,
                    // the later one replaces the earlier.
                    key.put(e.getElementsByTagName("text").item(0).getTextContent(), right);
                }
            } catch (Exception ex) {
                // A missing or malformed file fails the test as an assertion rather than ending it
                // with an unexpected error.
                throw new AssertionError(ex);
            }
        }
        // Returns null for a question text that is not in the file.
        return key.get(question);
    }
}
