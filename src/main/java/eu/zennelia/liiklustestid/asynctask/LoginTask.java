/*
 * Sends the entered email and password in a background request. On result code 1000 it copies the
 * returned account fields into the static Account store. onPostExecute clears the activity's
 * loginTask and hides progress. It then saves the account and finishes with RESULT_OK, marks the
 * password field with the server text for code 200, or shows that text in a snackbar.
 */
package eu.zennelia.liiklustestid.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.LoginActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.network.LoginXML;
import eu.zennelia.utils.ALog;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = LoginTask.class.getSimpleName();

    private final String mEmail;
    private final String mPassword;

    private String serverMessage = "";
    private int code = 0;

    private LoginActivity context = null;

    public LoginTask ( LoginActivity context, String email, String password) {
        super();
        this.context = context;
        this.mEmail = email;
        this.mPassword = password;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            LoginXML loginXML = new LoginXML(mEmail, mPassword);
            loginXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", loginXML.getResultMessage(), loginXML.getResultCode());

            code = loginXML.getResultCode();
            // Every account field is set from the response before true is returned, so
            // Account.save in onPostExecute writes a complete account.
            if (code == 1000) {
                Account.setId(loginXML.getAccountId());
                Account.setEmail(loginXML.getEmail());
                Account.setSessionId(loginXML.getSessionId());
                Account.setFirstName(loginXML.getFirstName());
                Account.setLastName(loginXML.getLastName());
                Account.setPhoto(loginXML.getPhoto());
                Account.setPackagePlusExpire(loginXML.getPackagePlusExpire());
                Account.setControlType(loginXML.getControlType());
                Account.setAndroidRated(loginXML.getAndroidRated());
                return true;
            } else if (code > 0) {
                serverMessage = loginXML.getResultMessage();
            } else {
                // Code 0 with response code 0 gives the check-network text; any other non-positive
                // result gives the retry text.
                if (code == 0 && loginXML.getResponseCode() == 0) {
                    serverMessage = context.getString(R.string.check_network);
                } else {
                    serverMessage = context.getString(R.string.try_again_later);
                }
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "doInBackground", e);
            // Failures inside the request or while reading the response end here with the retry
            // text and a false result.
            serverMessage = context.getString(R.string.try_again_later);
        }
        return false;
    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        context.loginTask = null;
        context.showProgress(false);

        if ( success ) {
            Account.save(context);
            // RESULT_OK with an empty intent tells the calling activity that the login succeeded.
            context.setResult(Activity.RESULT_OK, new Intent());
            context.finish();

        } else if (code == 200) {
            // Code 200 is shown as an error on the password field, which also takes focus, rather
            // than as a snackbar.
            context.passwordView.setError(serverMessage);
            context.passwordView.requestFocus();

        } else {
            Snackbar.make(context.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute on cancellation; the activity stays open and only the task
        // reference and progress are reset.
        context.loginTask = null;
        context.showProgress(false);
    }
}
