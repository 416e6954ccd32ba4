/*
 * Runs one delete request for an attempt off the UI thread and reports the outcome through a
 * boolean plus fields that the UI-thread callbacks read afterwards. doInBackground fills code,
 * serverMessage and completed. onPostExecute clears the fragment's attemptDeleteTask, takes the
 * activity again from the fragment and hides progress. It then refreshes the list on success,
 * opens the login screen for code 203, or shows serverMessage in a snackbar.
 */
package eu.zennelia.liiklustestid.asynctask;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.MainActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.network.AttemptDeleteXML;
import eu.zennelia.utils.ALog;

/**
 * Deletes one attempt on the server, then removes it from the fragment's list and refreshes the
 * adapter, both on the UI thread.
 */
public class AttemptDeleteTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = AttemptDeleteTask.class.getSimpleName();


    /**
     * Text for the failure snackbar; it stays empty after a success.
     */
    private String serverMessage = "";
    /**
     * Result code kept from the response; onPostExecute compares it with 203 to send the user to
     * log in again.
     */
    private int code = 0;

    private AttemptListActivity context = null;
    private AttemptListActivity.AttemptListFragment fragment = null;
    private Attempt attempt = null;
    /**
     * Set only when the code is 1000, from the response's completion flag; false keeps the attempt
     * in the list even though the call returns true.
     */
    private boolean completed = false;

    public AttemptDeleteTask (AttemptListActivity context, AttemptListActivity.AttemptListFragment fragment, Attempt attempt) {
        super();
        this.context = context;
        this.fragment = fragment;
        this.attempt = attempt;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            AttemptDeleteXML attemptDeleteXML = new AttemptDeleteXML(Account.getSessionId(), attempt.getId());
            attemptDeleteXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", attemptDeleteXML.getResultMessage(), attemptDeleteXML.getResultCode());

            code = attemptDeleteXML.getResultCode();
            // Only result code 1000 returns true. The attempt leaves the local list, in
            // onPostExecute, only when the response also reports completion, but the adapter is
            // refreshed either way.
            if (code == 1000) {
                completed = attemptDeleteXML.isSuccessfullyCompleted();
                return true;
            } else if (code > 0) {
                serverMessage = attemptDeleteXML.getResultMessage();
            } else {
                // A result code of 0 together with a response code of 0 selects the check-network
                // text. Any other non-positive result selects the retry text, so code -1 gives
                // try_again_later.
                if (code == 0 && attemptDeleteXML.getResponseCode() == 0) {
                    serverMessage = context.getString(R.string.check_network);
                } else {
                    serverMessage = context.getString(R.string.try_again_later);
                }
            }
        } catch (Exception e) {
            // Any exception from the request or its parsing ends with the retry text and a false
            // result, so onPostExecute shows a snackbar.
            ALog.e(LOG_TAG, "doInBackground", e);
            serverMessage = context.getString(R.string.try_again_later);
        }
        return false;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        try {
            // Cleared before the activity check, so the fragment holds no finished task even when
            // the method returns early.
            fragment.attemptDeleteTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            context = (AttemptListActivity) fragment.getActivity();
            if (context == null)
                return;

            context.showProgress(false);

            if (success) {
                if (completed) {
                    fragment.list.remove(attempt);
                }
                if (fragment != null && fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }

            } else if (code == 203) {
                // Code 203 opens the login screen with the stored email instead of showing a
                // snackbar.
                MainActivity.startLoginActivity(context, Account.getEmail());

            } else {
                Snackbar.make(context.getAttemptListView(), serverMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onPostExecute", e);
        }
    }

    @Override
    protected void onCancelled() {
        // Runs in place of onPostExecute when the task is cancelled, so the task reference and the
        // progress indicator are reset here instead.
        fragment.attemptDeleteTask = null;
        context.showProgress(false);
    }
}
