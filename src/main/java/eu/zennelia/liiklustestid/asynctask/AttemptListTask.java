package eu.zennelia.liiklustestid.asynctask;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.Account;
import eu.zennelia.liiklustestid.MainActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.attempt.Attempt;
import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.network.AttemptListXML;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

/**
 * Loads the attempts for the fragment's testId into its list. The list is filled, and the adapter
 * told, on the UI thread after the task finishes.
 */
public class AttemptListTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = AttemptListTask.class.getSimpleName();


    private String serverMessage = "";
    private int code = 0;

    private AttemptListActivity context = null;
    private AttemptListActivity.AttemptListFragment fragment = null;
    private ArrayList<Attempt> attempts = null;

    public AttemptListTask (AttemptListActivity context, AttemptListActivity.AttemptListFragment fragment) {
        super();
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            AttemptListXML attemptListXML = new AttemptListXML(Account.getSessionId(), fragment.testId);
            attemptListXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", attemptListXML.getResultMessage(), attemptListXML.getResultCode());

            code = attemptListXML.getResultCode();
            // Only code 1000 fills the list, in onPostExecute, and returns true. Other positive codes
            // keep the server text for the snackbar.
            if (code == 1000) {
                attempts = attemptListXML.attempts;
                return true;
            } else if (code > 0) {
                serverMessage = attemptListXML.getResultMessage();
            } else {
                // Both codes zero selects the network hint. Otherwise the generic retry text is
                // used.
                if (code == 0 && attemptListXML.getResponseCode() == 0) {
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
    protected void onPreExecute() {
        // Runs on the UI thread before the fetch, so each load replaces the previous entries
        // rather than appending to them. The list view is told at once.
        fragment.list.clear();
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        try {
            // Clearing the reference marks that no list load is pending on the fragment.
            fragment.attemptListTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            context = (AttemptListActivity) fragment.getActivity();
            if (context == null)
                return;

            context.showProgress(false);

            if (success) {
                fragment.list.addAll(attempts);
                if (fragment != null && fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }

            } else if (code == 203) {
                // Code 203 opens the login screen with the stored email.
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
        // onPostExecute is not called after cancellation, so this repeats its cleanup.
        fragment.attemptListTask = null;
        context.showProgress(false);
    }
}
