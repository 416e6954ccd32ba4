/*
 * Password recovery screen that asks for an email and a birthday, then starts a LostPasswordTask
 * while a progress view replaces the form. The birthday comes from a DatePickerFragment and
 * arrives through onDateSet. The chosen Date and the date formatter are kept in a retained
 * headless LostPasswordFragment, found by tag, so they survive recreation while the views are
 * rebuilt. info shows messages in a DialogMessageFragment; its positive and cancel callbacks close
 * the screen and return the email. Navigation links return RESULT_OK with extras to the caller.
 */
package eu.zennelia.liiklustestid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import eu.zennelia.design.dialog.DialogMessageFragment;
import eu.zennelia.design.picker.date.DatePickerFragment;
import eu.zennelia.liiklustestid.asynctask.LostPasswordTask;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.text.Format;
import java.util.Date;

public class LostPasswordActivity extends LocalizationAppCompatActivity implements
    DatePickerFragment.OnDateSetListener, DialogMessageFragment.OnNoticeDialogListener {

    private static final String LOG_TAG = LostPasswordActivity.class.getSimpleName();

    /**
     * Non-null while a request is running; attemptLostPassword returns at once while it is set.
     */
    public LostPasswordTask lostPasswordTask = null;

    public View         mainView = null;

    private EditText    emailView;
    private TextView    birthdayView;

    private View    lostPasswordFormView;
    private View    progressView;

    /**
     * Retained data holder, looked up by tag or created in onCreate.
     */
    private LostPasswordFragment fragment = null;

    private static final String TAG_DIALOG_DATE_PICKER = "DATE_PICKER";
    private static final String TAG_DIALOG_MESSAGE = "DIALOG_MESSAGE";

    /**
     * setRetainInstance keeps this same instance across activity recreation, so birthday and
     * dateFormat outlive rotations.
     */
    public static class LostPasswordFragment extends Fragment {

        public Format   dateFormat = null;
        public Date     birthday = null;

        public LostPasswordTask lostPasswordTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.lost_password);

            FragmentManager fragmentManager = getFragmentManager();
            // After recreation, the retained fragment is found under this tag and reused, so a
            // chosen birthday is not lost.
            this.fragment = (LostPasswordFragment)fragmentManager.findFragmentByTag("lostPasswordActivityData");

            if (this.fragment == null) {
                try {
                    this.fragment = new LostPasswordFragment();

                    // The transaction commits later, but the fields are set on the object held
                    // here directly, so nothing waits for it.
                    fragmentManager.beginTransaction().add(this.fragment, "lostPasswordActivityData").commit();

                    // The locale date format is set only when the fragment is first created; a
                    // retained fragment keeps its earlier formatter.
                    this.fragment.dateFormat = DateFormat.getDateFormat(getApplicationContext());

                } catch (Exception e) {
                    ALog.e(LOG_TAG, "lostPasswordActivityData.create", e);
                }
            }

            this.mainView = findViewById(R.id.lostPasswordLayout);

            this.lostPasswordFormView = findViewById(R.id.lostPasswordForm);
            this.progressView = findViewById(R.id.lostPasswordProgress);

            this.emailView = findViewById(R.id.emailView);
            this.birthdayView = findViewById(R.id.birthdayView);

            Intent intent = getIntent();
            String email = intent.getStringExtra("eu.zennelia.liiklustestid.EMAIL");

            if ((email != null) && !(email.isEmpty())) {

                this.emailView.setText(email);
                this.birthdayView.requestFocus();
            }

            Button sendButton = findViewById(R.id.email_sign_in_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLostPassword();
                }
            });
        }
        catch (Exception e) {
            ALog.e(LOG_TAG, "onCreate", e);
        }
    }

    public void birthdayOnClick(View view) {
        ALog.d(LOG_TAG, "birthdayOnClick");
        // Without a chosen birthday, the picker starts on a fixed date parsed from a literal;
        // otherwise it reopens on the last choice.
        DialogFragment datePicker = DatePickerFragment.newInstance("", this.fragment.birthday == null ?
                Parser.parseDateDef("1991-01-01", null) : this.fragment.birthday);
        datePicker.show(getSupportFragmentManager(), TAG_DIALOG_DATE_PICKER);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, Date date) {
        ALog.d(LOG_TAG, "onDateSet");

        // Stored in the retained fragment because the request sends this Date, not the displayed
        // text.
        this.fragment.birthday = date;
        birthdayView.setText(this.fragment.dateFormat.format(this.fragment.birthday));
        birthdayView.setError(null);
        // Once a date is shown, the field stops taking focus and serves only as a click target for
        // the picker.
        setFocusable(birthdayView, false);
    }

    /**
     * Returns the typed email so the caller can prefill it.
     */
    private void finishActivity() {

        Intent intent = new Intent();
        intent.putExtra("eu.zennelia.liiklustestid.EMAIL", this.emailView.getText().toString());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        finishActivity();
    }

    /**
     * A negative click leaves the screen open.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogCancelClick(DialogFragment dialog) {
        finishActivity();
    }

    public void goToRegistrationOnClick(View view) {

        Intent intent = new Intent();
        // setResult keeps this intent object, so the extra added afterwards is still part of the
        // result.
        this.setResult(RESULT_OK, intent);
        intent.putExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", true);

        this.finish();
    }

    public void goToLoginOnClick(View view) {

        finishActivity();
    }

    private void setFocusable(View view, boolean enable) {

        view.setFocusable(enable);
        view.setFocusableInTouchMode(enable);
    }

    /**
     * The birthday is checked first, so when both fields fail, the email field takes focus.
     */
    private void attemptLostPassword() {
        if (this.lostPasswordTask != null) return;

        this.emailView.setError(null);
        this.birthdayView.setError(null);

        String email = this.emailView.getText().toString();
        String birthday = this.birthdayView.getText().toString();

        View focusView = null;

        // The check uses the displayed text; empty text means no date has been picked yet.
        if (birthday.isEmpty()) {
            this.birthdayView.setError(getString(R.string.error_field_required));
            focusView = this.birthdayView;
            // Focus is enabled again so requestFocus can reach the field and show its error.
            setFocusable(focusView, true);
        }

        if (email.isEmpty()) {
            this.emailView.setError(getString(R.string.error_field_required));
            focusView = this.emailView;
        }
        else if (!isEmailValid(email)) {
            this.emailView.setError(getString(R.string.error_invalid_email));
            focusView = this.emailView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }
        else {

            ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if ((networkInfo != null) && (networkInfo.isConnected())) {

                showProgress(true);

                // The request sends the retained Date, not the formatted text from the field.
                this.lostPasswordTask = new LostPasswordTask(this, email, this.fragment.birthday);
                this.lostPasswordTask.execute((Void) null);
            }
            else {
                Snackbar.make(this.mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public void info(String title, String message) {

        DialogMessageFragment dialog = DialogMessageFragment.newInstance(title, message);

        // The message is shown only when newInstance returned a dialog.
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), TAG_DIALOG_MESSAGE);
        }
    }

    private boolean isEmailValid(String email) {
        return (!TextUtils.isEmpty(email)) && (Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * Unlike the login screen, this always animates and has no API-level check.
     */
    public void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.lostPasswordFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        this.lostPasswordFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener( new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { lostPasswordFormView.setVisibility(show ? View.GONE : View.VISIBLE); }
        });

        this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        this.progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { progressView.setVisibility(show ? View.VISIBLE : View.GONE); }
        });
    }
}
