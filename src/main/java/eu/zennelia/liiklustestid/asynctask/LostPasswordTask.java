/*
 * Sends an email and a birthday in a background password-reset request and shows the outcome on
 * the UI thread. On code 1000, doInBackground keeps the dialog title and text from the response,
 * and onPostExecute passes them to the activity's info method. Any other outcome sends the stored
 * serverMessage to a snackbar. Both callbacks first clear the activity's lostPasswordTask
 * reference and hide progress.
 */
package eu.zennelia.liiklustestid.asynctask;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.LostPasswordActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.network.LostPasswordXML;
import eu.zennelia.utils.ALog;

import java.util.Date;

public class LostPasswordTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = LostPasswordTask.class.getSimpleName();

    private final String email;
    private final Date birthday;

    private String serverMessage = "";
    private int code = 0;
    /**
     * Filled only on code 1000; on any other result they stay empty and are never shown.
     */
    private String dialogTitle = "";
    private String dialogText = "";

    private LostPasswordActivity context = null;

    public LostPasswordTask ( LostPasswordActivity context, String email, Date birthday) {
        super();
        this.context = context;
        this.email = email;
        this.birthday = birthday;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            LostPasswordXML lostPasswordXML = new LostPasswordXML(email, birthday);
            lostPasswordXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", lostPasswordXML.getResultMessage(), lostPasswordXML.getResultCode());

            code = lostPasswordXML.getResultCode();
            if ( code == 1000) {
                dialogTitle = lostPasswordXML.getDialogTitle();
                dialogText = lostPasswordXML.getDialogText();
                return true;
            } else if (code > 0) {
                serverMessage = lostPasswordXML.getResultMessage();
            } else {
                // Code 0 with response code 0 selects the check-network text; other non-positive
                // codes, like exceptions below, select the retry text.
                if (code == 0 && lostPasswordXML.getResponseCode() == 0) {
                    serverMessage = context.getString(R.string.check_network);
                } else {
                    serverMessage = context.getString(R.string.try_again_later);
                }
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "doInBackground", e);
            serverMessage = context.getString(R.string.try_again_later);
        }
        return false;
    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        context.lostPasswordTask = null;
        context.showProgress(false);

        if ( success ) {
            context.info(dialogTitle, dialogText);

        } else {
            // No code gets special handling here, not even 200 or 203; every failure ends in this
            // snackbar.
            Snackbar.make(context.mainView, serverMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        // On cancellation neither a dialog nor a snackbar appears; only the task reference and
        // progress are reset.
        context.lostPasswordTask = null;
        context.showProgress(false);
    }
}
