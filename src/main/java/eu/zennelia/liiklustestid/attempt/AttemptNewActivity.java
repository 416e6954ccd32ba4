/*
 * Loads one test's info over the network, lets the user choose exam or training and a section,
 * then asks the server for a new attempt. Everything that must outlive a recreation (testId, the
 * loaded TestInfo, the chosen section and both running tasks) lives in AttemptNewFragment, a
 * retained fragment found by tag in onCreate; the activity keeps only views. TestInfoTask runs on
 * first creation, after a new login, and when Start is tapped before the info is there;
 * AttemptNewTask runs on Start. In onPostExecute both tasks reach the current activity through the
 * fragment, and a 203 result opens login, whose result loads the info again.
 */
package eu.zennelia.liiklustestid.attempt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.design.picker.custom.CustomPickerFragment;
import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.MainActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.network.AttemptNewXML;
import eu.zennelia.liiklustestid.network.TestInfoXML;
import eu.zennelia.liiklustestid.question.QuestionActivity;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one test's info and starts a new attempt on it: type exam (1) or training (2), the whole
 * test or one section. The new attempt opens in QuestionActivity.
 */
public class AttemptNewActivity extends LocalizationAppCompatActivity implements CustomPickerFragment.OnCustomItemSetListener {
    private static final String LOG_TAG = AttemptNewActivity.class.getSimpleName();
    private static final String TAG_DIALOG_CUSTOM_PICKER = "CUSTOM_PICKER";

    /**
     * onCustomItemSet compares against it to recognise the section pick.
     */
    private static final int REQ_CODE_PICK_SECTION = 1;

    /**
     * Holds all state across recreation and is found again under the tag "attemptNewActivityData".
     */
    private AttemptNewFragment fragment = null;

    private View mainView;
    private View progressView;
    private View formView;
    private TextView testNameView;
    private RadioButton trainingRadioButton;
    private TextView sectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attempt_new);

        FragmentManager fm = getFragmentManager();
        // A retained fragment keeps the test info, the picked section and running tasks across
        // activity recreation.
        fragment = (AttemptNewFragment) fm.findFragmentByTag("attemptNewActivityData");
        // Tells a first start, which loads the test info, from a recreation, which only redraws
        // what the fragment already holds.
        boolean created = false;
        if (fragment == null) {
            try {
                fragment = new AttemptNewFragment();
                // commit runs later, but the fields are set on the object itself, so they are
                // there at once.
                fm.beginTransaction().add(fragment, "attemptNewActivityData").commit();

                Intent intent = getIntent();
                // With no TEST_ID extra, testId is 0.
                fragment.testId = intent.getIntExtra("eu.zennelia.liiklustestid.TEST_ID", 0);
                created = true;
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "AttemptNewActivityData.create", ex);
            }
        }

        try {
            mainView = findViewById(R.id.attemptNewLayout);
            progressView = findViewById(R.id.attemptNewProgress);
            formView = findViewById(R.id.attemptNewForm);
            testNameView = findViewById(R.id.testNameView);
            trainingRadioButton = findViewById(R.id.trainingRadioButton);
            sectionView = findViewById(R.id.sectionView);

            if (created) {
                getTestInfo();
            } else {
                showTestInfo();
                // A task still running from before the recreation keeps the progress view up; its
                // onPostExecute hides it through the fragment's new activity.
                if (fragment.testInfoTask != null || fragment.attemptNewTask != null) {
                    showProgress(true);
                }
            }
        } catch (Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.ACTIVITY_LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // A null Intent or one without the flag counts as a finished login; the
                        // key equals MainActivity's EXTRA_TO_REGISTRATION value.
                        if (data == null || !data.getBooleanExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", false)) {
                            // Signed in again: the test info is loaded with the new session.
                            MainActivity.needReloadData = true;
                            getTestInfo();
                        } else {
                            MainActivity.startRegistrationActivity(this);
                        }
                    } catch (Exception ex) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOGIN_CODE", ex);
                    }
                }
                break;
            case MainActivity.ACTIVITY_REGISTRATION_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Login opens with the email from the registration result; its result
                        // comes back here as ACTIVITY_LOGIN_CODE.
                        MainActivity.startLoginActivity(this, data);
                    } catch (Exception ex) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_REGISTRATION_CODE", ex);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void sectionOnClick(View v) {
        // Until the test info has loaded there are no sections to offer.
        if (fragment.testInfo == null) {
            return;
        }

        // The first item is the whole test (code 0), then each section of the test in its order.
        List<CustomItem> data = new ArrayList<CustomItem>();
        data.add(new CustomItem("0", getString(R.string.attempt_new_all_sections)));
        for (Section section : fragment.testInfo.getSections()) {
            data.add(new CustomItem(Integer.toString(section.getId()), section.getName()));
        }
        // The current choice is found by comparing codes as strings, e.g. sectionId 0 checks the
        // whole-test item "0".
        String checkedCode = Integer.toString(fragment.sectionId);
        for (CustomItem item : data) {
            item.setChecked(item.getCode().equals(checkedCode));
        }

        CustomPickerFragment customPicker = CustomPickerFragment.newInstance(getString(R.string.attempt_new_section), data, REQ_CODE_PICK_SECTION, false);
        customPicker.show(getSupportFragmentManager(), TAG_DIALOG_CUSTOM_PICKER);
    }

    @Override
    public void onCustomItemSet(int reqCode, String value, String title) {
        switch (reqCode) {
            case REQ_CODE_PICK_SECTION:
                // value is a code built in sectionOnClick, always "0" or Integer.toString of a
                // section id, so parseInt succeeds; the title is kept so showTestInfo can show it
                // again after recreation.
                fragment.sectionId = Integer.parseInt(value);
                fragment.sectionName = title;
                sectionView.setText(title);
                break;
        }
    }

    public void startOnClick(View v) {
        // Without the test info there is nothing to start: it is loaded again instead.
        if (fragment.testInfo == null) {
            getTestInfo();
            return;
        }

        // Taps while either task runs are ignored, so no attempt starts twice or while the info is
        // still loading.
        if (fragment.attemptNewTask != null || fragment.testInfoTask != null) {
            return;
        }

        AttemptProperty property = new AttemptProperty();
        property.setTestId(fragment.testId);
        // A whole-test choice (sectionId 0) sends method 1, one section sends method 2; e.g.
        // section 7 with training checked gives method 2, type 2, section id 7.
        property.setTestMethod(fragment.sectionId == 0 ? 1 : 2);
        property.setTestType(trainingRadioButton.isChecked() ? 2 : 1);
        // The test's full question quantity is sent even when one section is chosen.
        property.setTestQuestionQuantity(fragment.testInfo.getQuantity());
        property.setTestSectionId(fragment.sectionId);
        // testSelectId and testTicketId stay 0: the app offers neither.

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            showProgress(true);
            // Kept in the fragment, so a rotation during the request does not lose it.
            fragment.attemptNewTask = new AttemptNewTask(property);
            fragment.attemptNewTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private void getTestInfo() {
        // One load at a time; Start taps during a running load also end here.
        if (fragment.testInfoTask != null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            showProgress(true);
            fragment.testInfoTask = new TestInfoTask();
            fragment.testInfoTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private void showTestInfo() {
        // Until the first load succeeds the views keep their layout contents.
        if (fragment.testInfo == null) {
            return;
        }
        testNameView.setText(fragment.testInfo.getName());
        // A null sectionName means the whole test, which is also the starting choice.
        sectionView.setText(fragment.sectionName != null ? fragment.sectionName : getString(R.string.attempt_new_all_sections));
    }

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {
        // HONEYCOMB_MR2 is API 13; from there form and spinner cross-fade, and on older versions
        // visibility simply switches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both at the start and at the end of each fade, so the final state
            // matches show.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads the test's name, question quantity and sections. The package-plus expiry read with
     * them goes into Account.
     */
    public class TestInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String serverMessage = "";
        /**
         * Stays 0 when doIt throws, so an exception never opens login.
         */
        private int code = 0;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Account is read here on the background thread when the task runs, so a load
                // after a new login uses the new session.
                TestInfoXML testInfoXML = new TestInfoXML(Account.getSessionId(), fragment.testId);
                testInfoXML.doIt();
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", testInfoXML.getResultMessage(), testInfoXML.getResultCode());

                code = testInfoXML.getResultCode();
                if (code == 1000) {
                    // Stored in the retained fragment, so the result survives a rotation that
                    // happens during the request.
                    fragment.testInfo = testInfoXML.getTestInfo();
                    Account.setPackagePlusExpire(testInfoXML.packagePlusExpire);
                    // Saved at once, so the stored account keeps the value read with the test
                    // info.
                    Account.save(AttemptNewActivity.this);
                    return true;
                } else if (code > 0) {
                    serverMessage = testInfoXML.getResultMessage();
                } else if (code == 0 && testInfoXML.getResponseCode() == 0) {
                    serverMessage = getString(R.string.check_network);
                } else {
                    serverMessage = getString(R.string.try_again_later);
                }
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "TestInfoTask.doInBackground", ex);
                serverMessage = getString(R.string.try_again_later);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Cleared before the activity check, so a new load can start even if this screen
                // is gone.
                fragment.testInfoTask = null;
                // The retained fragment is attached to the current activity, also after a rotation.
                // None is left once the screen was closed.
                AttemptNewActivity activity = (AttemptNewActivity) fragment.getActivity();
                if (activity == null)
                    return;
                activity.showProgress(false);

                if (success) {
                    activity.showTestInfo();
                } else if (code == 203) {
                    // Login's result comes back to this activity's onActivityResult, which then
                    // loads the info again.
                    MainActivity.startLoginActivity(activity, Account.getEmail());
                } else {
                    Snackbar.make(activity.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "TestInfoTask.onPostExecute", ex);
            }
        }

        @Override
        protected void onCancelled() {
            fragment.testInfoTask = null;
            showProgress(false);
        }
    }

    /**
     * Sends the new attempt and, once the server gives its id, opens it in QuestionActivity.
     */
    public class AttemptNewTask extends AsyncTask<Void, Void, Boolean> {

        private final AttemptProperty property;

        private String serverMessage = "";
        private int code = 0;
        /**
         * Set only on code 1000 and passed to QuestionActivity as ATTEMPT_ID.
         */
        private int attemptId = 0;

        AttemptNewTask(AttemptProperty property) {
            this.property = property;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The session is read at run time, as in TestInfoTask.
                AttemptNewXML attemptNewXML = new AttemptNewXML(Account.getSessionId(), property);
                attemptNewXML.doIt();
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", attemptNewXML.getResultMessage(), attemptNewXML.getResultCode());

                code = attemptNewXML.getResultCode();
                if (code == 1000) {
                    attemptId = attemptNewXML.getAttemptId();
                    return true;
                } else if (code > 0) {
                    serverMessage = attemptNewXML.getResultMessage();
                } else if (code == 0 && attemptNewXML.getResponseCode() == 0) {
                    serverMessage = getString(R.string.check_network);
                } else {
                    serverMessage = getString(R.string.try_again_later);
                }
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "AttemptNewTask.doInBackground", ex);
                serverMessage = getString(R.string.try_again_later);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                fragment.attemptNewTask = null;
                // The retained fragment is attached to the current activity, also after a rotation.
                // None is left once the screen was closed.
                AttemptNewActivity activity = (AttemptNewActivity) fragment.getActivity();
                if (activity == null)
                    return;
                activity.showProgress(false);

                if (success) {
                    Intent intent = new Intent(activity, QuestionActivity.class);
                    intent.putExtra("eu.zennelia.liiklustestid.ATTEMPT_ID", attemptId);
                    activity.startActivity(intent);
                    // This screen is finished, so Back from the questions does not return to it.
                    activity.finish();
                } else if (code == 203) {
                    // The session is no longer valid; after a new login the info reloads, and
                    // Start has to be tapped again.
                    MainActivity.startLoginActivity(activity, Account.getEmail());
                } else {
                    Snackbar.make(activity.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "AttemptNewTask.onPostExecute", ex);
            }
        }

        @Override
        protected void onCancelled() {
            fragment.attemptNewTask = null;
            showProgress(false);
        }
    }

    /**
     * Has no view; setRetainInstance keeps this instance, and with it its fields and tasks, when
     * the activity is recreated for a configuration change.
     */
    public static class AttemptNewFragment extends Fragment {
        /**
         * Read once from the starting Intent on first creation.
         */
        public int testId;
        public TestInfo testInfo = null;
        /**
         * 0 is the whole test, otherwise the id of the picked section.
         */
        public int sectionId = 0;
        /**
         * Null means the whole test.
         */
        public String sectionName = null;
        /**
         * Non-null while its task runs; onPostExecute and onCancelled set it back to null.
         */
        public TestInfoTask testInfoTask = null;
        public AttemptNewTask attemptNewTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
