/*
 * Login screen that checks the email and password fields, makes sure a network is connected, and
 * then starts a LoginTask while a progress view replaces the form. The loginTask field acts as a
 * guard: while it is set, further login attempts are ignored. loginTask, mainView, passwordView
 * and showProgress are public, so the task can reach them. The links to lost password and
 * registration start no activity; they return RESULT_OK with flag extras and let the caller choose
 * the next screen.
 */
package eu.zennelia.liiklustestid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.zennelia.liiklustestid.asynctask.LoginTask;
import eu.zennelia.utils.ALog;

public class LoginActivity extends LocalizationAppCompatActivity  {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();

    /**
     * Non-null while a login request is running; attemptLogin returns at once while it is set.
     */
    public LoginTask loginTask = null;

    public View       mainView = null;
    private EditText  emailView;
    public EditText   passwordView;
    private View      loginFormView;
    private View      progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        this.mainView = findViewById(R.id.loginLayout);

        this.loginFormView = findViewById(R.id.loginForm);
        this.progressView = findViewById(R.id.loginProgress);

        this.emailView = findViewById(R.id.emailView);
        this.passwordView = findViewById(R.id.passwordView);

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                ALog.d(LOG_TAG, "onEditorAction: " + actionId + " " + R.id.actionLogin + " " + EditorInfo.IME_NULL);
                // IME_NULL covers a hardware Enter key. Returning true consumes the action so the
                // keyboard does not handle it again.
                if (actionId == R.id.actionLogin || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {

                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        // When the caller passes an email, it is filled in and focus moves straight to the
        // password field.
        String email = intent.getStringExtra("eu.zennelia.liiklustestid.EMAIL");

        if ((email != null) && !(email.isEmpty())) {

            this.emailView.setText(email);
            this.passwordView.requestFocus();
        }

        Button signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * Returns the typed email and a lost-password flag to the caller, which can prefill the next
     * screen.
     */
    public void goToLostPasswordOnClick(View view) {

        try {
            Intent intent = new Intent();

            // return the entered email
            intent.putExtra("eu.zennelia.liiklustestid.EMAIL", this.emailView.getText().toString());
            intent.putExtra("eu.zennelia.liiklustestid.TO_LOST_PASSWORD", true);

            setResult(RESULT_OK, intent);
            finish();
        }
        catch(Exception e) {

            ALog.e(LOG_TAG, "goToLostPasswordOnClick", e);
        }
    }

    public void goToRegistrationOnClick(View view) {

        Intent intent = new Intent();
        intent.putExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", true);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The password is checked before the email, so when both are invalid the email field takes
     * focus. Example: an empty email and a 5-character password show both errors, with focus on
     * the email.
     */
    private void attemptLogin() {
        if (this.loginTask != null) return;

        this.emailView.setError(null);
        this.passwordView.setError(null);

        String email = this.emailView.getText().toString();
        String password = this.passwordView.getText().toString();

        View focusView = null;

        if (password.isEmpty()) {
            this.passwordView.setError(getString(R.string.error_field_required));
            focusView = this.passwordView;
        }
        else if (password.length() < 8) {
            this.passwordView.setError(getString(R.string.error_short_password));
            focusView = this.passwordView;
        }

        if (email.isEmpty()) {
            this.emailView.setError(getString(R.string.error_field_required));
            focusView = this.emailView;
        }
        else if (!isEmailValid(email)) {
            this.emailView.setError(getString(R.string.error_invalid_email));
            focusView = this.emailView;
        }

        // A network request starts only when every check has passed.
        if (focusView != null) {
            focusView.requestFocus();
        }
        else {

            ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when no network is active, so both checks are
            // needed.
            if ((networkInfo != null) && (networkInfo.isConnected())) {

                showProgress(true);

                this.loginTask = new LoginTask(this, email, password);
                // The null Void argument fills AsyncTask's varargs parameter.
                this.loginTask.execute((Void) null);
            }
            else {
                Snackbar.make(this.mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Empty input fails; anything else must match the platform email-address pattern.
     */
    private boolean isEmailValid(String email) {
        return (!TextUtils.isEmpty(email)) && (Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * On API 13 and later the form and the progress view cross-fade. Each view's visibility is set
     * before the fade and set again when the fade ends.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            this.loginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener( new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { loginFormView.setVisibility(show ? View.GONE : View.VISIBLE); }
            });
            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { progressView.setVisibility(show ? View.VISIBLE : View.GONE); }
            });
        }
        else {
            // On older releases the two views are swapped without animation.
            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
