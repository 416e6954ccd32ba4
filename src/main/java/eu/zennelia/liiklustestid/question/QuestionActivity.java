/*
 * Shows one question of a test attempt at a time, lets the user tick answers and move between
 * questions, and keeps the screen in step with a server that owns the attempt. Every move goes
 * through setAttemptAnswer, which starts an AnswerTask carrying the ticked answers and the wanted
 * next question number. Its reply replaces the attempt, the per-question statuses and the shown
 * question, and the screen is then redrawn through updateStatus, initQuestion and initButtons, in
 * that order. The first load goes through QuestionTask, which also rebuilds the grid list. All
 * this state lives in a retained headless fragment, so a task started before a rotation delivers
 * its result to the new activity.
 */
package eu.zennelia.liiklustestid.question;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zennelia.design.dialog.DialogMessageFragment;
import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.MainActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.liiklustestid.network.AttemptAnswerXML;
import eu.zennelia.liiklustestid.network.AttemptDataXML;
import eu.zennelia.liiklustestid.result.ResultActivity;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.FileUtils;
import eu.zennelia.utils.LoadImageTask;

import java.util.ArrayList;

/**
 * Receives the comment dialog's button callbacks; all three handlers do nothing, so the dialog
 * only shows text.
 */
public class QuestionActivity extends LocalizationAppCompatActivity implements DialogMessageFragment.OnNoticeDialogListener {

    /**
     * Fragment tag under which the comment dialog is shown.
     */
    private static final String TAG_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String LOG_TAG = QuestionActivity.class.getSimpleName();

    /**
     * Headless fragment that holds the attempt state and any running request; onCreate finds it
     * again by tag. list has one QuestionStatus per question, numbered from 1, and is the grid's
     * data. statusList is the server's status list, whose entries are copied onto list by
     * updateStatus.
     */
    public static class AttemptFragment extends Fragment {
        /**
         * Read from the launch intent on each onCreate, with 0 when the extra is absent, and sent
         * with every request.
         */
        public int attemptId;

        private Attempt attempt;
        private ArrayList<QuestionStatus> statusList;
        private Question question;

        /**
         * Final so that the adapter of each new activity can wrap this same object; it is only
         * cleared and refilled, never replaced.
         */
        public final ArrayList<QuestionStatus> list = new ArrayList<QuestionStatus>();

        public ArrayAdapter adapter;

        /**
         * Non-null while a request runs. Each task sets its own field back to null when it
         * finishes or is cancelled, and these fields are the only guard against starting a second
         * request.
         */
        public QuestionTask questionTask = null;
        public AnswerTask answerTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps attempt, list and the task fields across configuration
            // changes.
            this.setRetainInstance(true);
        }

    }

    /**
     * Set in onCreate before any task can start; every handler and task reads the shared state
     * through it.
     */
    private AttemptFragment fragment = null;

    /**
     * Answer text colors, resolved once in onCreate. Once a question is answered, green and red
     * mark the right and wrong choices; black is the neutral color.
     */
    private int colorBlack;
    private int colorGreen;
    private int colorRed;

    private GridView gridView = null;
    private DrawerLayout drawer;

    private View mainView = null;
    private View answer1Layout = null;
    private View answer2Layout = null;
    private View answer3Layout = null;
    private View answer4Layout = null;

    private ImageView questionImage = null;
    private TextView questionView = null;

    /**
     * Checkboxes the user ticks. Their checked state is what AnswerTask sends, and after answering
     * they show whether each choice was right.
     */
    private CheckBox answer1Color = null;
    private CheckBox answer2Color = null;
    private CheckBox answer3Color = null;
    private CheckBox answer4Color = null;

    /**
     * Visible only after a question is answered; they then show the stored choice.
     */
    private CheckBox answer1Grey = null;
    private CheckBox answer2Grey = null;
    private CheckBox answer3Grey = null;
    private CheckBox answer4Grey = null;

    private Button previousButton;
    private Button nextButton;
    private Button replyButton;
    private Button finishButton;
    private Button commentButton;
    private Button navFinishButton;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);

        // Any failure while building the screen is only logged, which leaves a partly set up
        // activity.
        try {
            FragmentManager fm = getFragmentManager();
            // After a rotation the retained fragment is found again by this tag, together with its
            // data and running tasks; a new one is added only when none exists.
            fragment = (AttemptFragment) fm.findFragmentByTag("questionActivityData");
            if (fragment == null) {
                try {
                    fragment = new AttemptFragment();
                    fm.beginTransaction().add(fragment, "questionActivityData").commit();
                } catch (Exception e) {
                    ALog.e(LOG_TAG, "QuestionActivity.create", e);
                }
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("");

            Intent intent = getIntent();
            fragment.attemptId = intent.getIntExtra("eu.zennelia.liiklustestid.ATTEMPT_ID", 0);

            progressView = findViewById(R.id.questionProgress);
            mainView = findViewById(R.id.questionLayout);

            answer1Layout = findViewById(R.id.answer1Layout);
            answer2Layout = findViewById(R.id.answer2Layout);
            answer3Layout = findViewById(R.id.answer3Layout);
            answer4Layout = findViewById(R.id.answer4Layout);

            questionView = findViewById(R.id.questionView);
            questionImage = findViewById(R.id.questionImage);

            answer1Grey = findViewById(R.id.answer1Grey);
            answer2Grey = findViewById(R.id.answer2Grey);
            answer3Grey = findViewById(R.id.answer3Grey);
            answer4Grey = findViewById(R.id.answer4Grey);

            answer1Color = findViewById(R.id.answer1Color);
            answer2Color = findViewById(R.id.answer2Color);
            answer3Color = findViewById(R.id.answer3Color);
            answer4Color = findViewById(R.id.answer4Color);

            previousButton = findViewById(R.id.previousButton);
            nextButton = findViewById(R.id.nextButton);
            replyButton = findViewById(R.id.replyButton);
            navFinishButton = findViewById(R.id.navFinishButton);
            finishButton = findViewById(R.id.finishButton);
            commentButton = findViewById(R.id.commentButton);



            drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            gridView = findViewById(R.id.navQuestion);
            // Each activity builds its own adapter over the retained list, so a recreated one does
            // not keep the destroyed activity.
            fragment.adapter = new QuestionGridViewAdapter(this, R.layout.question_unit, fragment.list);
            gridView.setAdapter(fragment.adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    // The grid item carries the question number that is used as the jump target.
                    QuestionStatus status = (QuestionStatus) gridView.getItemAtPosition(position);

                    // For test type 2, while the attempt is not completed, jumping from the grid
                    // is refused with a warning. Otherwise the jump is sent like a next press, so
                    // it also carries the current ticks for the question being left.
                    if (fragment.attempt.getTestType() == 2 && !fragment.attempt.isCompleted()) {
                        Snackbar.make(mainView, R.string.question_warning1, Snackbar.LENGTH_LONG).show();
                    } else {
                        setAttemptAnswer(status.getNrId(), "");
                    }
                }
            });

            // Resolved here because initQuestion needs them before it can colour any answer text.
            colorGreen = ContextCompat.getColor(this, R.color.questionCorrectly);
            colorRed = ContextCompat.getColor(this, R.color.questionIncorrectly);
            colorBlack = ContextCompat.getColor(this, R.color.questionAnswer);

            // Called last so that mainView and progressView are already found when the load shows
            // progress or a snackbar.
            getAttemptData();

        } catch (Exception e) {
            ALog.e(LOG_TAG, "onCreate", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        // A successful registration continues to login.
        switch (requestCode) {
            case MainActivity.ACTIVITY_REGISTRATION_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        MainActivity.startLoginActivity(this, data);
                    } catch (Exception e) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_REGISTRATION_CODE", e);
                    }

                }
                break;
            case MainActivity.ACTIVITY_LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // A missing result intent counts as no request to switch to registration.
                        boolean toRegistration = data == null ? false : data.getBooleanExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", false);
                        if (toRegistration) {
                            MainActivity.startRegistrationActivity(this);
                        } else {
                            // After a normal login, MainActivity is flagged to reload and this
                            // attempt is fetched again.
                            MainActivity.needReloadData = true;

                            getAttemptData();
                        }
                    } catch (Exception e) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOGIN_CODE", e);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open question drawer and leaves the screen only on a second press.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getAttemptData() {
        // Only one QuestionTask may run at a time, and none while an answer, whose reply brings
        // the same data, is on its way. Without a connection no request is made and only a
        // snackbar is shown.
        if (fragment.questionTask != null || fragment.answerTask != null) {
            return;
        }

        ConnectivityManager cm =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected) {
            showProgress(true);

            fragment.questionTask = new QuestionTask();
            fragment.questionTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    public void previousButtonOnClick(View view) {
        // Question numbers start at 1, so on the first question the user only gets a warning and
        // no request is sent.
        if (fragment.attempt.getQuestionActive() > 1) {
            setAttemptAnswer(fragment.attempt.getQuestionActive() - 1, "");
        } else {
            Snackbar.make(mainView, R.string.question_warning2, Snackbar.LENGTH_SHORT).show();
        }
    }

    public void commentButtonOnClick(View view) {
        // Uses the comment of the question last received. initQuestion shows this button only when
        // that comment is non-empty.
        DialogMessageFragment dialog = DialogMessageFragment.newInstance(getResources().getString(R.string.question_button_comment), fragment.question.getComment());
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), TAG_DIALOG_MESSAGE);
        }
    }

    public void replyButtonOnClick(View view) {
        // At least one of the four answer boxes must be ticked; the submission itself is the same
        // request as a next press.
        if (!(answer1Color.isChecked() || answer2Color.isChecked() || answer3Color.isChecked() || answer4Color.isChecked())) {
            Snackbar.make(mainView, R.string.question_warning3, Snackbar.LENGTH_LONG).show();
        } else {
            nextButtonOnClick(view);
        }
    }

    public void finishButtonOnClick(View view) {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        // Stays on the current question and sends action "finish". Whether the attempt really ends
        // is read from the reply's finish flag in AnswerTask.
        setAttemptAnswer(fragment.attempt.getQuestionActive(), "finish");
    }

    public void nextButtonOnClick(View view) {
        // With 20 questions, active 5 asks for 6. Active 20 asks for 20 again, so the last
        // question's answers are still sent without moving.
        if (fragment.attempt.getQuestionActive() < fragment.attempt.getQuestionCount()) {
            setAttemptAnswer(fragment.attempt.getQuestionActive() + 1, "");
        } else {
            setAttemptAnswer(fragment.attempt.getQuestionActive(), "");
        }
    }

    /**
     * Every navigation path ends here. A call made while an answer is still on its way is dropped,
     * so a double tap sends a single request. questionNext is the number to show after the reply;
     * action is empty for a plain move and "finish" from the finish button.
     */
    private void setAttemptAnswer(Integer questionNext, String action) {
        if (fragment.answerTask != null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected) {
            showProgress(true);

            fragment.answerTask = new AnswerTask(questionNext);
            // The action string becomes actions[0] in doInBackground.
            fragment.answerTask.execute(action);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // User touched the dialog's positive button
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // User touched the dialog's negative button
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        // User touched the dialog's cancel button
    }


    /**
     * Loads the whole attempt for attemptId. On success it stores the attempt, statuses and
     * current question in the fragment, rebuilds the grid list and redraws the screen.
     */
    public class QuestionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Message shown on failure, filled in on the worker thread and read in onPostExecute.
         */
        private String serverMessage = "";
        /**
         * Result code of the last request; it stays 0 when the request throws.
         */
        private int code = 0;

        QuestionTask() {
        }

        @Override
        protected void onPreExecute() {
            ALog.d(LOG_TAG, "QuestionTask.onPreExecute");
            // The list is emptied before the fetch, with the grid told at once, and rebuilt only on
            // success. After a failed load it stays empty.
            fragment.list.clear();
            fragment.adapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The session id of the logged-in account goes with each request.
                AttemptDataXML request = new AttemptDataXML(Account.getSessionId(), fragment.attemptId);

                request.doIt();

                ALog.d(LOG_TAG, "result: (%2$d) %1$s", request.getResultMessage(), request.getResultCode());

                code = request.getResultCode();

                // 1000 is the only result code treated as success. The fragment fields are written
                // here on the worker thread; AsyncTask makes them visible to onPostExecute, which
                // reads them on the main thread.
                if (code == 1000) {
                    fragment.attempt = request.attempt;
                    fragment.statusList = request.statusList;
                    fragment.question = request.question;

                    return true;
                }

                // A positive server code shows the server's own message. A code of 0 together with
                // a response code of 0 asks the user to check the network. Anything else, or a
                // thrown exception, gives a generic try-later message.
                if (code > 0) {
                    serverMessage = request.getResultMessage();
                } else if (code == 0 && request.getResponseCode() == 0) {
                    serverMessage = getString(R.string.check_network);
                } else {
                    serverMessage = getString(R.string.try_again_later);
                }

            } catch (Exception e) {
                ALog.e(LOG_TAG, "doInBackground", e);
                serverMessage = getString(R.string.try_again_later);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ALog.d(LOG_TAG, "onPostExecute");

            // Cleared before the activity check, so the guard in getAttemptData is released even
            // when no activity is attached.
            fragment.questionTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            QuestionActivity activity = (QuestionActivity) fragment.getActivity();
            if (activity == null)
                return;

            activity.showProgress(false);

            if (success) {
                // Adds one entry per question, numbered 1 to the count; 20 questions give 20
                // entries. updateStatus indexes the list by number minus 1, so the list must be
                // filled before it runs.
                for (int i = 1; i <= fragment.attempt.getQuestionCount(); i++) {
                    fragment.list.add(new QuestionStatus(i));
                }

                activity.updateStatus();
                activity.initQuestion();
                activity.initButtons();

            } else if (code == 203) {
                MainActivity.startLoginActivity(activity, Account.getEmail());
            } else {
                Snackbar.make(activity.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard and hides progress on the activity that created this task.
            fragment.questionTask = null;

            showProgress(false);
        }

    }

    /**
     * Sends the ticked answers for the active question together with the next question number and
     * an action. On success it replaces the attempt, the statuses and the question, then redraws
     * the screen. When the server reports the attempt as finished, it opens the result screen.
     */
    public class AnswerTask extends AsyncTask<String, Void, Boolean> {

        private String serverMessage = "";
        private int code = 0;
        /**
         * Question the server is asked to show after this answer.
         */
        private int questionNext;
        /**
         * Question that was active when the task started. Its grid cell is unmarked on success,
         * because the reply may make another question active.
         */
        private int questionActive;
        /**
         * Stays four empty strings unless onPreExecute reads the ticks, so an already answered
         * question is sent with empty answers.
         */
        private String[] answers = {"", "", "", ""};
        /**
         * Copied from the reply; true opens the result screen.
         */
        private boolean finish = false;

        AnswerTask(int questionNext) {
            this.questionNext = questionNext;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so the checkboxes are read there rather than on the worker
            // thread.
            questionActive = fragment.attempt.getQuestionActive();

            if (!fragment.question.isAnswered()) {
                // Each ticked box is sent as "+" and each unticked one as "". Ticks on boxes 1 and
                // 3 give {"+", "", "+", ""}.
                answers = new String[]{(answer1Color.isChecked() ? "+" : ""),
                        (answer2Color.isChecked() ? "+" : ""),
                        (answer3Color.isChecked() ? "+" : ""),
                        (answer4Color.isChecked() ? "+" : "")};
            }

        }

        @Override
        protected Boolean doInBackground(String... actions) {
            try {
                AttemptAnswerXML request = new AttemptAnswerXML(Account.getSessionId(), fragment.attemptId);
                // The answers belong to the question that is active on the server's last reply;
                // questionNext tells the server where to go.
                request.setQuestionNr(fragment.attempt.getQuestionActive());
                request.setAnswers(answers);
                request.setQuestionNext(questionNext);

                request.setAction(actions[0]);
                request.doIt();

                ALog.d(LOG_TAG, "result: (%2$d) %1$s", request.getResultMessage(), request.getResultCode());

                code = request.getResultCode();

                if (code == 1000) {
                    fragment.attempt = request.attempt;

                    // The old list is emptied and then replaced by the reply's list, which
                    // updateStatus copies onto the grid.
                    fragment.statusList.clear();
                    fragment.statusList = request.statusList;

                    fragment.question = request.question;

                    finish = request.finish;

                    return true;
                }

                // Errors are mapped to messages the same way as in QuestionTask.
                if (code > 0) {
                    serverMessage = request.getResultMessage();
                } else if (code == 0 && request.getResponseCode() == 0) {
                    serverMessage = getString(R.string.check_network);
                } else {
                    serverMessage = getString(R.string.try_again_later);
                }

            } catch (Exception e) {
                ALog.e(LOG_TAG, "doInBackground", e);
                serverMessage = getString(R.string.try_again_later);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            ALog.d(LOG_TAG, "onPostExecute");

            // Released before the activity check, so a later tap can send a new request even if
            // this result finds no screen.
            fragment.answerTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            QuestionActivity activity = (QuestionActivity) fragment.getActivity();
            if (activity == null)
                return;

            activity.showProgress(false);

            if (success) {
                // Unmarks the cell that was active before the request, and updateStatus marks the
                // new one. Going from 5 to 6 clears index 4 and sets index 5; without this step
                // both cells would stay marked.
                QuestionStatus questionStatus = fragment.list.get(questionActive - 1);
                questionStatus.setActive(false);

                activity.updateStatus();
                activity.initQuestion();
                activity.initButtons();

                if (finish) {
                    Intent intent = new Intent(activity, ResultActivity.class);

                    // Correct answers are the count minus the wrong ones: 20 questions with 3
                    // wrong give 17.
                    intent.putExtra("eu.zennelia.liiklustestid.QUESTION_CORRECT", fragment.attempt.getQuestionCount() - fragment.attempt.getQuestionWrong());
                    intent.putExtra("eu.zennelia.liiklustestid.QUESTION_TOTAL", fragment.attempt.getQuestionCount());
                    intent.putExtra("eu.zennelia.liiklustestid.QUESTION_SECTION_LIST", fragment.attempt.getSectionList());

                    activity.startActivity(intent);
                }

            } else if (code == 203) {
                // Same login redirect for result code 203 as in QuestionTask.
                MainActivity.startLoginActivity(activity, Account.getEmail());
            } else {
                Snackbar.make(activity.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            fragment.answerTask = null;

            // Uses the activity that created the task, as QuestionTask does.
            showProgress(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so each view ends in the
            // shown or hidden state even when the animation is cut short.
            mainView.setVisibility(show ? View.GONE : View.VISIBLE);
            mainView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mainView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Copies each server status onto the grid entry with the same number, marks the active
     * question and refreshes the grid. A number outside 1 to the list size throws, and that
     * exception is only logged.
     */
    private void updateStatus() {
        try {
            for (QuestionStatus status : fragment.statusList) {
                fragment.list.get(status.getNrId() - 1).setStatusType(status.getStatusType());
            }

            // Only the active flag is set here; clearing the previous one is done by AnswerTask
            // before this call.
            fragment.list.get(fragment.attempt.getQuestionActive() - 1).setActive(true);

            if (fragment != null && fragment.adapter != null) {
                fragment.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "updateStatus", e);
        }


    }

    private void initQuestion() {

        try {
            // Title shows the active number and the total count, for example 5 and 20.
            getSupportActionBar().setTitle(String.format(getResources().getString(R.string.title_activity_question), fragment.attempt.getQuestionActive(), fragment.attempt.getQuestionCount()));
            questionView.setText(fragment.question.getQuestion());

            // The image is hidden first, so a question without an image link never shows the
            // previous picture. A load task is started only for a non-empty link, and it caches
            // into the app's files folder under "question".
            questionImage.setVisibility(View.GONE);
            if (!fragment.question.getImageLink().isEmpty()) {
                (new LoadImageTask(this, questionImage, FileUtils.fullFileName(getFilesDir().toString(), "question"), "http://img.example/pdd_ru/data/"))
                        .execute(fragment.question.getImageLink());
            }

            // Once answered, a question is read-only, with coloured results and its comment;
            // before that, the stored ticks are shown and can still be changed.
            boolean isAnswered = fragment.question.isAnswered();

            // An empty answer text hides its whole row, so questions with fewer than four answers
            // show fewer rows.
            setAnswerVisibility(answer1Layout, answer1Grey, answer1Color, fragment.question.getAnswer1().isEmpty(), isAnswered, fragment.question.isValue1(), fragment.question.isCorrect1());
            setAnswerVisibility(answer2Layout, answer2Grey, answer2Color, fragment.question.getAnswer2().isEmpty(), isAnswered, fragment.question.isValue2(), fragment.question.isCorrect2());
            setAnswerVisibility(answer3Layout, answer3Grey, answer3Color, fragment.question.getAnswer3().isEmpty(), isAnswered, fragment.question.isValue3(), fragment.question.isCorrect3());
            setAnswerVisibility(answer4Layout, answer4Grey, answer4Color, fragment.question.getAnswer4().isEmpty(), isAnswered, fragment.question.isValue4(), fragment.question.isCorrect4());

            answer1Color.setText(fragment.question.getAnswer1());
            answer2Color.setText(fragment.question.getAnswer2());
            answer3Color.setText(fragment.question.getAnswer3());
            answer4Color.setText(fragment.question.getAnswer4());

            if (isAnswered) {
                // If isCorrect is false the text is red. If it is true, the text is green when
                // isValue is also true and black when it is not.
                answer1Color.setTextColor(fragment.question.isCorrect1() ? (fragment.question.isValue1() ? colorGreen : colorBlack) : colorRed);
                answer2Color.setTextColor(fragment.question.isCorrect2() ? (fragment.question.isValue2() ? colorGreen : colorBlack) : colorRed);
                answer3Color.setTextColor(fragment.question.isCorrect3() ? (fragment.question.isValue3() ? colorGreen : colorBlack) : colorRed);
                answer4Color.setTextColor(fragment.question.isCorrect4() ? (fragment.question.isValue4() ? colorGreen : colorBlack) : colorRed);

                // The comment button shows only for a revealed answer that has a comment.
                commentButton.setVisibility(fragment.question.getComment().isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                answer1Color.setTextColor(colorBlack);
                answer2Color.setTextColor(colorBlack);
                answer3Color.setTextColor(colorBlack);
                answer4Color.setTextColor(colorBlack);
                commentButton.setVisibility(View.GONE);
            }

            // Ticks cannot be changed after a question is answered.
            answer1Color.setClickable(!isAnswered);
            answer2Color.setClickable(!isAnswered);
            answer3Color.setClickable(!isAnswered);
            answer4Color.setClickable(!isAnswered);
        } catch (Exception e) {
            ALog.e(LOG_TAG, "initQuestion", e);
        }

    }

    /**
     * Sets the navigation buttons from the attempt state. Completed attempts and test type 1 allow
     * free moves with previous and next. Other types force answering first: reply shows alone
     * until the question is answered, then next shows alone.
     */
    private void initButtons() {
        // The drawer's finish button stays available until the attempt is completed.
        navFinishButton.setVisibility(fragment.attempt.isCompleted() ? View.GONE : View.VISIBLE);
        // The inline finish button appears only for test type 1, on an uncompleted attempt, when
        // the active question is the last one; at 20 of 20 it shows while next hides.
        finishButton.setVisibility(!fragment.attempt.isCompleted() && fragment.attempt.getQuestionActive() >= fragment.attempt.getQuestionCount() && fragment.attempt.getTestType() == 1 ? View.VISIBLE : View.GONE);

        if (fragment.attempt.isCompleted() || fragment.attempt.getTestType() == 1) {
            replyButton.setVisibility(View.GONE);
            // In free navigation, previous hides on question 1 and next hides on the last
            // question.
            previousButton.setVisibility(fragment.attempt.getQuestionActive() > 1 ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(fragment.attempt.getQuestionActive() >= fragment.attempt.getQuestionCount() ? View.GONE : View.VISIBLE);
        } else {
            if (fragment.question.isAnswered()) {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.GONE);
            } else {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                replyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets up one answer row. isEmpty hides the row and both boxes. Before answering, the grey box
     * is hidden and unchecked and the colour box shows the stored choice isValue. After answering,
     * the grey box shows isValue.
     */
    private void setAnswerVisibility(View layout, CheckBox grey, CheckBox color, boolean isEmpty, boolean isAnswered, boolean isValue, boolean isCorrectAnswer) {
        layout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        grey.setVisibility(isEmpty || !isAnswered ? View.GONE : View.VISIBLE);
        color.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (isAnswered) {
            grey.setChecked(isValue);
            // The colour box is checked when isValue matches isCorrectAnswer. isValue true with
            // isCorrectAnswer false leaves it unchecked, and false with false checks it.
            color.setChecked(isCorrectAnswer ? isValue : !isValue);
        } else {
            grey.setChecked(false);
            color.setChecked(isValue);
        }
    }

}
