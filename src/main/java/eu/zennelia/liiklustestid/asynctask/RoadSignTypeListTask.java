/*
 * Fetches the list of road sign types in the background and puts it into a retained fragment's
 * list. onPreExecute empties the list first. doInBackground keeps the fetched types, the result
 * code and any message in fields. onPostExecute then adds the types and refreshes the adapter, or
 * shows the message in a snackbar. The fragment's roadSignTypeListTask reference is cleared when
 * the task finishes or is cancelled, so a new load can be started.
 */
package eu.zennelia.liiklustestid.asynctask;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.network.RoadSignTypeListXML;
import eu.zennelia.liiklustestid.roadsigntype.RoadSignType;
import eu.zennelia.liiklustestid.roadsigntype.RoadSignTypeListActivity;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

public class RoadSignTypeListTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = RoadSignTypeListTask.class.getSimpleName();


    private String serverMessage = "";
    private int code = 0;

    private RoadSignTypeListActivity context = null;
    private RoadSignTypeListActivity.RoadSignTypeListFragment fragment = null;
    /**
     * Set only on code 1000 and read on the UI thread in onPostExecute; on failure it stays null
     * and is never used.
     */
    private ArrayList<RoadSignType> roadSignTypes = null;

    public RoadSignTypeListTask (RoadSignTypeListActivity context, RoadSignTypeListActivity.RoadSignTypeListFragment fragment) {
        super();
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            // The request is built with no arguments: no session id and no filter are sent.
            RoadSignTypeListXML roadSignTypeListXML = new RoadSignTypeListXML();
            roadSignTypeListXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", roadSignTypeListXML.getResultMessage(), roadSignTypeListXML.getResultCode());

            code = roadSignTypeListXML.getResultCode();
            // Only code 1000 fills the list, in onPostExecute, and returns true. Other positive codes
            // keep the server text for the snackbar.
            if (code == 1000) {
                roadSignTypes = roadSignTypeListXML.roadSignTypes;
                return true;
            } else if (code > 0) {
                serverMessage = roadSignTypeListXML.getResultMessage();
            } else {
                // Code 0 with response code 0 selects the check-network text; any other
                // non-positive code selects the retry text.
                if (code == 0 && roadSignTypeListXML.getResponseCode() == 0) {
                    serverMessage = context.getString(R.string.check_network);
                } else {
                    serverMessage = context.getString(R.string.try_again_later);
                }
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "doInBackground", e);
            // An exception during the request or parsing gives the retry text and a false result.
            serverMessage = context.getString(R.string.try_again_later);
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        // Emptied on the UI thread before the fetch, so each load replaces the previous entries.
        // The list view is told at once.
        fragment.list.clear();
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        try {
            // Cleared before the activity check, so the fragment holds no finished task even when
            // the method returns early.
            fragment.roadSignTypeListTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            context = (RoadSignTypeListActivity) fragment.getActivity();
            if (context == null)
                return;

            context.showProgress(false);

            if (success) {
                // Because onPreExecute emptied the list, the fetched types replace the old entries
                // rather than adding to them.
                fragment.list.addAll(roadSignTypes);
                if (fragment != null && fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }
            } else {
                // No result code gets special handling here; every failure is shown in this
                // snackbar.
                Snackbar.make(context.getRoadSignTypeListView(), serverMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onPostExecute", e);
        }
    }

    @Override
    protected void onCancelled() {
        fragment.roadSignTypeListTask = null;
        // Cancellation skips onPostExecute, so the list cleared in onPreExecute stays empty until
        // another load runs.
        context.showProgress(false);
    }
}
