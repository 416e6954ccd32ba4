/*
 * Runs a three-step sign-up form in one activity and sends the entered data to a registration
 * service in the background. Step one checks names and email, step two requires a birthday and
 * three values chosen in picker dialogs, and step three requires all four agreement boxes to be
 * ticked before attemptRegistration starts a RegistrationTask. A retained headless
 * RegistrationFragment holds the picked values, the date format and the running task, so they
 * survive when the activity is recreated. The task's result is shown either as a message dialog or
 * as a Snackbar. Closing the dialog with its positive or cancel action ends the activity and
 * returns the typed email.
 */
package eu.zennelia.liiklustestid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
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
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import eu.zennelia.design.dialog.DialogMessageFragment;
import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.design.picker.custom.CustomPickerFragment;
import eu.zennelia.design.picker.date.DatePickerFragment;
import eu.zennelia.liiklustestid.network.RegistrationXML;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.text.Format;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The three listener interfaces are how the dialogs report back: the date picker calls onDateSet,
 * the custom picker calls onCustomItemSet with its request code, and the message dialog calls the
 * onDialog*Click methods.
 */
public class RegistrationActivity extends LocalizationAppCompatActivity implements
    DatePickerFragment.OnDateSetListener,
    CustomPickerFragment.OnCustomItemSetListener,
    DialogMessageFragment.OnNoticeDialogListener
{
    private static final String LOG_TAG = RegistrationActivity.class.getSimpleName();
    private static final String TAG_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String TAG_DIALOG_DATE_PICKER = "DATE_PICKER";
    /**
     * The sex, city and school pickers all share this one tag, so only one of them is shown at a
     * time under it.
     */
    private static final String TAG_DIALOG_CUSTOM_PICKER = "CUSTOM_PICKER";

    /**
     * Request codes are handed to CustomPickerFragment.newInstance and come back in
     * onCustomItemSet, where they decide which field receives the chosen value.
     */
    private static final int REQ_CODE_PICK_SEX = 1;
    private static final int REQ_CODE_PICK_CITY = 2;
    private static final int REQ_CODE_PICK_SCHOOL = 3;

    /**
     * Set in onCreate and dereferenced without a null check by the picker handlers, onDateSet,
     * attemptRegistration and the task.
     */
    private RegistrationFragment fragment = null;

    private View mainView = null;
    private View registrationFormView;
    private View progressView;
    private View form1View;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private View form2View;
    private TextView birthdayView;
    private TextView sex;
    private TextView city;
    private TextView school;
    private View form3View;

    private CheckBox agreement1CheckBox;
    private CheckBox agreement2CheckBox;
    private CheckBox agreement3CheckBox;
    private CheckBox agreement4CheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        try {
            FragmentManager fm = getFragmentManager();
            // After a configuration change this lookup returns the retained instance with its
            // birthday, codes and running task, so a new fragment is only created on the first
            // launch.
            fragment = (RegistrationFragment) fm.findFragmentByTag("registrationActivityData");
            if( fragment == null ) {
                try {
                    fragment = new RegistrationFragment();
                    fm.beginTransaction().add(fragment, "registrationActivityData").commit();
                    // The date format is fetched only when the fragment is created; a retained
                    // instance keeps the format it got then.
                    fragment.dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                } catch( Exception e ) {
                    ALog.e(LOG_TAG, "registrationActivityData.create", e);
                }
            }

            mainView = findViewById(R.id.registrationLayout);

            registrationFormView = findViewById(R.id.registration_form);
            progressView = findViewById(R.id.registration_progress);

            form1View = findViewById(R.id.form1);
            firstName = findViewById(R.id.firstName);
            lastName = findViewById(R.id.lastName);
            email = findViewById(R.id.email);
            // Pressing Enter (IME_NULL), Done or the custom email action on the keyboard runs the
            // same validation as the step-one Next button, and returning true consumes the key
            // event.
            email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == R.id.actionEmail || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                        next1OnClick(textView);
                        return true;
                    }
                    return false;
                }
            });

            form2View = findViewById(R.id.form2);
            birthdayView = findViewById(R.id.birthdayView);
            sex = findViewById(R.id.sex);
            city = findViewById(R.id.city);
            school = findViewById(R.id.school);

            form3View = findViewById(R.id.form3);
            agreement1CheckBox = findViewById(R.id.agreement1CheckBox);
            agreement2CheckBox = findViewById(R.id.agreement2CheckBox);
            agreement3CheckBox = findViewById(R.id.agreement3CheckBox);
            agreement4CheckBox = findViewById(R.id.agreement4CheckBox);

        } catch( Exception  e ) {
            ALog.e(LOG_TAG, "onCreate", e);
        }
    }

    /**
     * Validates step one and moves to step two. The fields are checked from bottom to top (email,
     * last name, first name), so focusView ends on the topmost invalid field. For example, first
     * name "A" together with an empty email marks both fields, and focus goes to firstName.
     */
    public void next1OnClick(View v){
        try {
            // Reset errors.
            firstName.setError(null);
            lastName.setError(null);
            email.setError(null);
            View focusView = null;

            // Store values at the time of the attempt.
            String firstNameStr = firstName.getText().toString();
            String lastNameStr = lastName.getText().toString();
            String emailStr = email.getText().toString();

            // The empty check comes first so that an empty field shows the "required" message
            // instead of the "invalid" one.
            if( emailStr.isEmpty() ) {
                email.setError(getString(R.string.error_field_required));
                focusView = email;
            } else if (!isEmailValid(emailStr)) {
                email.setError(getString(R.string.error_invalid_email));
                focusView = email;
            }

            if( lastNameStr.isEmpty() ) {
                lastName.setError(getString(R.string.error_field_required));
                focusView = lastName;
            } else if( lastNameStr.length() < 2 ) {
                lastName.setError(getString(R.string.error_short_last_name));
                focusView = lastName;
            }
            if( firstNameStr.isEmpty() ) {
                firstName.setError(getString(R.string.error_field_required));
                focusView = firstName;
            } else if( firstNameStr.length() < 2 ) {
                firstName.setError(getString(R.string.error_short_first_name));
                focusView = firstName;
            }
            if( focusView != null ) {
                focusView.requestFocus();
            } else {
                // v is the clicked button or, from the editor listener, the email field; its
                // window token is what hideSoftInputFromWindow needs to close the keyboard.
                if( v != null ) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Only one of the three step containers is visible at a time; every navigation
                // handler sets all three.
                form1View.setVisibility(View.GONE);
                form2View.setVisibility(View.VISIBLE);
                form3View.setVisibility(View.GONE);
            }
        } catch( Exception e ){
            ALog.e(LOG_TAG, "next1OnClick", e);
        }
    }

    public void back1OnClick(View v){
        form1View.setVisibility(View.VISIBLE);
        form2View.setVisibility(View.GONE);
        form3View.setVisibility(View.GONE);
    }

    public void birthdayOnClick(View v){
        ALog.d(LOG_TAG, "birthdayOnClick");
        // The picker opens on the stored birthday, or on a fixed default date when none has been
        // chosen yet.
        DatePickerFragment datePicker = DatePickerFragment.newInstance("", (fragment.birthday==null) ? Parser.parseDateDef("1991-01-01", null) : fragment.birthday);
        datePicker.show(getSupportFragmentManager(), TAG_DIALOG_DATE_PICKER);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day, Date selectedDate) {
        ALog.d(LOG_TAG, "onDateSet");

        fragment.birthday = selectedDate;
        birthdayView.setText(fragment.dateFormat.format(selectedDate));
        birthdayView.setError(null);
        setFocusable(birthdayView, false);
    }

    public void sexOnClick(View v){
        // The list is built from two resource arrays of names and values, together with the
        // currently stored code. Only this list is sorted; the city and school lists keep resource
        // order.
        List<CustomItem> data = CustomItem.getList(getResources(), R.array.sex_name, R.array.sex_value, fragment.sexCode);
        Collections.sort(data);

        CustomPickerFragment customPicker = CustomPickerFragment.newInstance(getResources().getString(R.string.picker_title_sex), data, REQ_CODE_PICK_SEX, false);
        customPicker.show(getSupportFragmentManager(), TAG_DIALOG_CUSTOM_PICKER);
    }

    public void cityOnClick(View v){
        List<CustomItem> data = CustomItem.getList(getResources(), R.array.city_name, R.array.city_value, fragment.cityCode);

        CustomPickerFragment customPicker = CustomPickerFragment.newInstance(getResources().getString(R.string.picker_title_city), data, REQ_CODE_PICK_CITY, false);
        customPicker.show(getSupportFragmentManager(), TAG_DIALOG_CUSTOM_PICKER);
    }

    public void schoolOnClick(View v){
        List<CustomItem> data = CustomItem.getList(getResources(), R.array.school_name, R.array.school_value, fragment.schoolCode);

        CustomPickerFragment customPicker = CustomPickerFragment.newInstance(getResources().getString(R.string.picker_title_school), data, REQ_CODE_PICK_SCHOOL, false);
        customPicker.show(getSupportFragmentManager(), TAG_DIALOG_CUSTOM_PICKER);
    }

    @Override
    public void onCustomItemSet(int reqCode, String value, String title) {
        switch (reqCode) {
            case REQ_CODE_PICK_SEX:
                sex.setText(title);
                fragment.sexCode = value;
                sex.setError(null);
                setFocusable(sex, false);
                break;
            case REQ_CODE_PICK_CITY:
                city.setText(title);
                fragment.cityCode = value;
                city.setError(null);
                setFocusable(city, false);
                break;
            case REQ_CODE_PICK_SCHOOL:
                school.setText(title);
                fragment.schoolCode = value;
                school.setError(null);
                setFocusable(school, false);
                break;
        }
    }

    /**
     * requestFocus does nothing on a view that cannot take focus, so validation switches focus on
     * for invalid picker fields and checkboxes. Switching it off again means a tap goes straight
     * to the click handler instead of first moving focus.
     */
    private void setFocusable(View view, boolean focusable) {
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
    }

    /**
     * Validates step two from bottom to top, like step one, so focus lands on the topmost empty
     * field. It checks only the displayed texts, not the codes stored in the fragment.
     */
    public void next2OnClick(View v){
        try {
            // Reset errors.
            birthdayView.setError(null);
            sex.setError(null);
            city.setError(null);
            school.setError(null);
            View focusView = null;

            // Store values at the time of the attempt.
            String birthdayStr = birthdayView.getText().toString();
            String sexStr = sex.getText().toString();
            String cityStr = city.getText().toString();
            String schoolStr = school.getText().toString();

            if( schoolStr.isEmpty() ) {
                school.setError(getString(R.string.error_field_required));
                focusView = school;
                setFocusable(school, true);
            }
            if( cityStr.isEmpty() ) {
                city.setError(getString(R.string.error_field_required));
                focusView = city;
                setFocusable(city, true);
            }
            if( sexStr.isEmpty() ) {
                sex.setError(getString(R.string.error_field_required));
                focusView = sex;
                setFocusable(sex, true);
            }
            if( birthdayStr.isEmpty() ) {
                birthdayView.setError(getString(R.string.error_field_required));
                focusView = birthdayView;
                setFocusable(birthdayView, true);
            }

            if( focusView != null ) {
                focusView.requestFocus();
            } else {
                form1View.setVisibility(View.GONE);
                form2View.setVisibility(View.GONE);
                form3View.setVisibility(View.VISIBLE);
            }
        } catch( Exception e ){
            ALog.e(LOG_TAG, "next2OnClick", e);
        }
    }

    public void back2OnClick(View v){
        form1View.setVisibility(View.GONE);
        form2View.setVisibility(View.VISIBLE);
        form3View.setVisibility(View.GONE);
    }

    /**
     * Ticking a box clears its error straight away. Unticking it adds no error until next3OnClick
     * runs again.
     */
    public void checkBoxOnClick(View v){
        try {
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    cb.setError(null);
                    setFocusable(cb, false);
                }
            }
        } catch( Exception e ){
            ALog.e(LOG_TAG, "checkBoxOnClick", e);
        }
    }

    public void next3OnClick(View v){
        try {
            // The boxes are listed from 4 down to 1, so the last unticked one found in the loop is
            // the lowest-numbered, and that box gets focus.
            CheckBox conf[] = {agreement4CheckBox, agreement3CheckBox, agreement2CheckBox, agreement1CheckBox};
            View focusView = null;

            // The first pass clears every box, so a box ticked since the last attempt loses its
            // old error before the boxes are checked again.
            for (CheckBox checkBox : conf) {
                checkBox.setError(null);
                setFocusable(checkBox, false);
            }
            for (CheckBox checkBox : conf) {
                if (!checkBox.isChecked()) {
                    checkBox.setError(getString(R.string.error_agreement_not_confirmed));
                    focusView = checkBox;
                    setFocusable(checkBox, true);
                }
            }

            if( focusView != null ) {
                focusView.requestFocus();
            } else {
                // The form is reset to step one before the request starts; showProgress then hides
                // the whole form behind the spinner.
                form1View.setVisibility(View.VISIBLE);
                form2View.setVisibility(View.GONE);
                form3View.setVisibility(View.GONE);
                attemptRegistration();
            }
        } catch( Exception e ){
            ALog.e(LOG_TAG, "next3OnClick", e);
        }
    }

    /**
     * A non-null registrationTask means a request is still pending, so repeated taps start no
     * second one. Without an active connected network, a Snackbar is shown and no task is created.
     */
    private void attemptRegistration() {
        if (fragment.registrationTask != null)  return;

        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        if( info != null && info.isConnected() ) {
            // Show a progress spinner, and kick off a background task to perform the user registration attempt.
            showProgress(true);
            // The agreements are sent as "1" or "0". Along the next3OnClick path all four are
            // ticked at this point, so all four are "1".
            fragment.registrationTask = new RegistrationTask(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(),
                fragment.birthday, fragment.sexCode, fragment.cityCode, fragment.schoolCode,
                agreement1CheckBox.isChecked() ? "1" : "0",
                agreement2CheckBox.isChecked() ? "1" : "0",
                agreement3CheckBox.isChecked() ? "1" : "0",
                agreement4CheckBox.isChecked() ? "1" : "0"
            );
            fragment.registrationTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private boolean isEmailValid(String emailStr) {
        // TextUtils.isEmpty rejects null as well as "", and the Android EMAIL_ADDRESS pattern must
        // match the whole string.
        return !TextUtils.isEmpty(emailStr) && Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
    }

    public void info(String title, String text) {
        DialogMessageFragment dm = DialogMessageFragment.newInstance(title, text);
        // The dialog is shown only if newInstance returned one.
        if( dm != null) dm.show(getSupportFragmentManager(), TAG_DIALOG_MESSAGE);
    }

    /**
     * Returns whatever is in the email field as the result extra under RESULT_OK. The dialog's
     * positive and cancel actions and goToLoginOnClick all end the activity this way.
     */
    private void finishActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("eu.zennelia.liiklustestid.EMAIL", email.getText().toString());
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    /**
     * @param show Show the progress UI and hide the registration form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            registrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            registrationFormView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        registrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            registrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        finishActivity();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        finishActivity();
    }

    public void goToLoginOnClick(View view) {
        finishActivity();
    }

    /**
     * A headless fragment kept across configuration changes by setRetainInstance(true). Its public
     * fields are read and written directly by the activity and the task, and an empty string means
     * no code has been picked yet.
     */
    public static class RegistrationFragment extends Fragment {
        public Format dateFormat = null;
        public Date birthday = null;
        public String sexCode = "";
        public String cityCode = "";
        public String schoolCode = "";

        /**
         * Non-null from the moment attemptRegistration creates the task until onPostExecute or
         * onCancelled clears it.
         */
        public RegistrationTask registrationTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }


    /**
     * Represents an asynchronous registration task used to register the user.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

        private final String firstName;
        private final String lastName;
        private final String email;
        private final Date birthday;
        private final String sexCode;
        private final String cityCode;
        private final String schoolCode;
        private final String agreement1;
        private final String agreement2;
        private final String agreement3;
        private final String agreement4;

        /**
         * Filled in by doInBackground and read in onPostExecute; AsyncTask passes them from the
         * worker thread to the main thread in that order.
         */
        private String serverMessage = "";
        private int code = 0;
        private String dialogTitle = "";
        private String dialogText = "";

        RegistrationTask(String firstName, String lastName, String email, Date birthday, String sexCode, String cityCode, String schoolCode,
                         String agreement1, String agreement2, String agreement3, String agreement4) {

            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.birthday = birthday;
            this.sexCode = sexCode;
            this.cityCode = cityCode;
            this.schoolCode = schoolCode;
            this.agreement1 = agreement1;
            this.agreement2 = agreement2;
            this.agreement3 = agreement3;
            this.agreement4 = agreement4;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            try {
                RegistrationXML registration = new RegistrationXML(firstName, lastName, email, birthday, sexCode, cityCode, schoolCode,
                    agreement1, agreement2, agreement3, agreement4);

                registration.doIt();
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", registration.getResultMessage(), registration.getResultCode());

                code = registration.getResultCode();
                if (code == 1000) {
                    dialogTitle = registration.getDialogTitle();
                    dialogText = registration.getDialogText();
                    ret = true;
                } else {
                    if (code > 0) {
                        serverMessage = registration.getResultMessage();
                    } else if( code == 0 && registration.getResponseCode() == 0 ) {
                        // getString runs on the activity instance that created the task, on the
                        // worker thread.
                        serverMessage = getString(R.string.check_network);
                    } else {
                        serverMessage = getString(R.string.try_again_later);
                    }
                }
            } catch( Exception e ) {
                ALog.e(LOG_TAG, "doInBackground", e);
                serverMessage = getString(R.string.try_again_later);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the activity check, so a later attempt can start even when no
            // activity is attached.
            fragment.registrationTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            RegistrationActivity activity = (RegistrationActivity) fragment.getActivity();
            if (activity == null)
                return;
            activity.showProgress(false);

            // On success steps one and two are hidden too (step three already was), so only the
            // message dialog remains, and closing it ends the activity.
            if (success) {
                activity.form1View.setVisibility(View.GONE);
                activity.form2View.setVisibility(View.GONE);
                activity.info(dialogTitle, dialogText);
            } else {
                // Failures leave the form visible at step one with the message in a Snackbar.
                Snackbar.make(activity.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the pending marker so a new attempt can start, then hides the progress
            // spinner.
            fragment.registrationTask = null;
            showProgress(false);
        }
    }

}
