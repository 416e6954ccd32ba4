/*
 * Presents a form for changing the account password. The current, new and confirmation fields are
 * validated on the main thread, connectivity is checked, and then PasswordTask sends the change in
 * the background together with the session id. passwordTask doubles as a busy flag: while it is
 * non-null, further submissions are ignored, and onPostExecute or onCancelled clears it and hides
 * the spinner. The task's result code decides between a success dialog, a redirect to login, a
 * field error or a snackbar. Confirming or cancelling the success dialog finishes the activity
 * with RESULT_OK.
 */
package eu.zennelia.liiklustestid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.zennelia.design.dialog.DialogMessageFragment;
import eu.zennelia.liiklustestid.network.PasswordChangeXML;
import eu.zennelia.utils.ALog;

/**
 * Implements the notice dialog listener so that the dialog shown by info can close this screen.
 */
public class PasswordActivity extends LocalizationAppCompatActivity implements DialogMessageFragment.OnNoticeDialogListener
{
	private static final String TAG_DIALOG_MESSAGE = "DIALOG_MESSAGE";
	private static final String LOG_TAG = PasswordActivity.class.getSimpleName();

	// UI references.
	private EditText passwordNowView;
	private EditText passwordNewView;
	private EditText passwordConfirmView;

	private View progressView;
	private View passwordForm;

	/**
	 * Null while idle and set only while a change request is running; attemptPasswordChange
	 * returns early whenever it is non-null.
	 */
	private PasswordTask passwordTask = null;
	/**
	 * Root layout, used as the anchor for every snackbar on this screen.
	 */
	private View mainView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password);

		try
		{
			mainView = findViewById(R.id.passwordLayout);

			progressView = findViewById(R.id.passwordProgress);
			passwordForm = findViewById(R.id.passwordForm);

			passwordNowView = findViewById(R.id.passwordNowView);
			passwordNewView = findViewById(R.id.passwordNewView);
			passwordConfirmView = findViewById(R.id.passwordConfirmView);

			// Submitting from the keyboard on the confirmation field triggers the same path as the
			// button, for the custom action id, IME_NULL or Done; any other action is left to the
			// default handling.
			passwordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
				{
					ALog.d(LOG_TAG, "onEditorAction: " + id + " " + R.id.actionPassword + " " + EditorInfo.IME_NULL);
					if(id == R.id.actionPassword || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE)
					{
						attemptPasswordChange();
						return true;
					}
					return false;
				}
			});

			Button mCommitPasswordButton = findViewById(R.id.passwordChangeButton);
			mCommitPasswordButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					attemptPasswordChange();
				}
			});
		}
		catch(Exception e)
		{
			ALog.e(LOG_TAG, "onCreate", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// A successful login with the TO_REGISTRATION extra set to true moves on to
			// registration; otherwise MainActivity is flagged to reload its data. Non-OK results
			// are ignored.
			case MainActivity.ACTIVITY_LOGIN_CODE:

				if(resultCode == RESULT_OK)
					try
					{
						if(data != null && data.getBooleanExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", false))
							MainActivity.startRegistrationActivity(PasswordActivity.this);
						else
							MainActivity.needReloadData = true;
					}
					catch(Exception e)
					{
						ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOGIN_CODE", e);
					}
				break;
			// After a successful registration, its result intent is handed straight to the login
			// screen.
			case MainActivity.ACTIVITY_REGISTRATION_CODE:

				if(resultCode == RESULT_OK)
					try
					{
						MainActivity.startLoginActivity(PasswordActivity.this, data);
					}
					catch(Exception e)
					{
						ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_REGISTRATION_CODE", e);
					}
				break;

			default:

				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Attempts to change the password. If there are form errors (short passwords, missing fields, etc.), the errors are presented and no actual change attempt is made.
	 */
	private void attemptPasswordChange()
	{
		// Blocks double submission while a request is still pending.
		if(passwordTask != null)
		{
			return;
		}

		// Reset errors.
		passwordNowView.setError(null);
		passwordNewView.setError(null);
		passwordConfirmView.setError(null);

		// Store values at the time of the password change attempt.
		String passwordNow = passwordNowView.getText().toString();
		String passwordNew = passwordNewView.getText().toString();
		String passwordConfirm = passwordConfirmView.getText().toString();

		// Each failing check sets cancel and overwrites focusView, so the last failing check
		// decides the focus.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid confirm password, if the user entered one.
		if(TextUtils.isEmpty(passwordConfirm))
		{
			passwordConfirmView.setError(getString(R.string.error_field_required));
			focusView = passwordConfirmView;
			cancel = true;
		}
		else if(passwordConfirm.length() < 8)
		{
			passwordConfirmView.setError(getString(R.string.error_short_password));
			focusView = passwordConfirmView;
			cancel = true;
		}

		// Check for a valid new password, if the user entered one.
		if(TextUtils.isEmpty(passwordNew))
		{
			passwordNewView.setError(getString(R.string.error_field_required));
			focusView = passwordNewView;
			cancel = true;
		}
		else if(passwordNew.length() < 8)
		{
			passwordNewView.setError(getString(R.string.error_short_password));
			focusView = passwordNewView;
			cancel = true;
		}
		else if(!passwordNew.equals(passwordConfirm))
		{
			passwordNewView.setError(getString(R.string.error_new_password_confirm));
			focusView = passwordNewView;
			cancel = true;
		}

		// Check for a valid current password, if the user entered one.
		if(TextUtils.isEmpty(passwordNow))
		{
			passwordNowView.setError(getString(R.string.error_field_required));
			focusView = passwordNowView;
			cancel = true;
		}
		else if(passwordNow.length() < 8)
		{
			passwordNowView.setError(getString(R.string.error_short_password));
			focusView = passwordNowView;
			cancel = true;
		}

		if(cancel)
		{
			// There was an error; don't attempt the change and focus the first form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Without an active connected network, only a snackbar is shown and passwordTask stays
			// null, so the user can retry at once.
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.isConnected())
			{

				// Show a progress spinner, and kick off a background task to perform the password change.
				showProgress(true);
				// Only the current and new passwords are sent; the confirmation has already been
				// proven equal to the new one.
				passwordTask = new PasswordTask(passwordNow, passwordNew);
				passwordTask.execute((Void) null);
			}
			else
			{
				Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows a message dialog under a fixed fragment tag. Nothing is shown if newInstance returns
	 * null.
	 */
	public void info(String title, String message)
	{
		DialogMessageFragment dialog = DialogMessageFragment.newInstance(title, message);

		if(dialog != null)
			dialog.show(getSupportFragmentManager(), TAG_DIALOG_MESSAGE);
	}

	/**
	 * Reports RESULT_OK with an empty intent to the caller before closing.
	 */
	private void finishActivity()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Represents an asynchronous password change task
	 */
	public class PasswordTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String passwordNow;
		private final String passwordNew;

		/**
		 * Written on the background thread in doInBackground and read in onPostExecute.
		 */
		private String serverMessage = "";
		/**
		 * Stays 0 if building or running the request throws before a result code is read.
		 */
		private int code = 0;

		private String dialogTitle = "";
		private String dialogText = "";

		PasswordTask(String passwordNow, String passwordNew)
		{
			this.passwordNow = passwordNow;
			this.passwordNew = passwordNew;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays false if anything throws, so onPostExecute takes the failure path with
			// whatever code was set before the exception and the try-again-later text.
			boolean result = false;

			try
			{
				// The change is tied to the current login session, which is why an invalid-session
				// code later redirects to login.
				PasswordChangeXML passwordChangeXML = new PasswordChangeXML(Account.getSessionId(), passwordNow, passwordNew);

				passwordChangeXML.doIt();

				ALog.d(LOG_TAG, "result: (%2$d) %1$s", passwordChangeXML.getResultMessage(), passwordChangeXML.getResultCode());

				code = passwordChangeXML.getResultCode();
				// A result code of 1000 is the only success and supplies the dialog texts. Any
				// other positive code carries the server's own message. A code of 0 with HTTP
				// response code 0 means no reply arrived, so the user is told to check the
				// network. Anything else becomes the generic try-again text.
				if(code == 1000)
				{
					result = true;
					dialogTitle = passwordChangeXML.getDialogTitle();
					dialogText = passwordChangeXML.getDialogText();
				}
				else if(code > 0)
					serverMessage = passwordChangeXML.getResultMessage();
				else
				{
					if(code == 0 && passwordChangeXML.getResponseCode() == 0)
						serverMessage = getString(R.string.check_network);
					else
						serverMessage = getString(R.string.try_again_later);
				}
			}
			catch(Exception e)
			{
				ALog.e(LOG_TAG, "doInBackground", e);
				serverMessage = getString(R.string.try_again_later);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Clears the busy flag first, so the form accepts a new attempt whatever the outcome.
			passwordTask = null;
			showProgress(false);

			if(success)
			{
				info(dialogTitle, dialogText);
			}
			else
			{
				// The server message is discarded here; the user is sent to log in again with the
				// stored email.
				if(code == 203)// INVALID_SESSION
				{
					// session invalid
					MainActivity.startLoginActivity(PasswordActivity.this, Account.getEmail());
				}
				else if(code == 204)
				{
					//setting error for UI
					passwordNowView.setError(serverMessage);
					// For code 204, the server text is shown as an inline error on the
					// current-password field instead of a snackbar.
					passwordNowView.requestFocus();
				}
				else
				{
					// Covers the other server codes, the network case and exceptions, all through
					// serverMessage.
					Snackbar.make(mainView, serverMessage, Snackbar.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			// Restores the idle state like onPostExecute but shows no message.
			passwordTask = null;
			showProgress(false);
		}
	}

	/**
	 * Shows the progress UI and hides the password form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow for very easy animations. If available, use these APIs to fade-in the progress spinner.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// Fade duration comes from the platform's short animation time.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade so the layout switches immediately. The end
			// listener reapplies the same final visibility once the alpha animation completes.
			passwordForm.setVisibility(show ? View.GONE : View.VISIBLE);
			passwordForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					passwordForm.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			// The spinner fades in the opposite direction at the same time, so one of the two
			// views is always shown.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			passwordForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Declining just dismisses the dialog and leaves the form open.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{

	}

	/**
	 * Confirming the success dialog closes the screen with RESULT_OK.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		finishActivity();
	}

	/**
	 * Cancelling the dialog also counts as done, since the password has already changed by the
	 * time it is shown.
	 */
	@Override
	public void onDialogCancelClick(DialogFragment dialog)
	{
		finishActivity();
	}
}
