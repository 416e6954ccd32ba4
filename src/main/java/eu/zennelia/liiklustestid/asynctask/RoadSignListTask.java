/*
 * Fetches the road signs for one typeId in the background and puts them into a retained fragment's
 * list. onPreExecute empties the list on the UI thread, and doInBackground keeps the fetched list
 * and the outcome in fields. onPostExecute adds the entries and refreshes the adapter, or shows
 * serverMessage in a snackbar. The fragment's roadSignListTask reference is cleared when the task
 * finishes or is cancelled.
 */
package eu.zennelia.liiklustestid.asynctask;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.network.RoadSignListXML;
import eu.zennelia.liiklustestid.roadsign.RoadSign;
import eu.zennelia.liiklustestid.roadsign.RoadSignListActivity;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

public class RoadSignListTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = RoadSignListTask.class.getSimpleName();


    private String serverMessage = "";
    private int code = 0;
    /**
     * Passed to the request unchanged; the task itself does not check its value.
     */
    private int typeId = 0;

    private RoadSignListActivity context = null;
    private RoadSignListActivity.RoadSignListFragment fragment = null;
    /**
     * Set only on code 1000 and read in onPostExecute, so the fragment's list is changed only on
     * the UI thread.
     */
    private ArrayList<RoadSign> roadSigns = null;

    public RoadSignListTask (RoadSignListActivity context, RoadSignListActivity.RoadSignListFragment fragment, int typeId) {
        super();
        this.context = context;
        this.fragment = fragment;
        this.typeId = typeId;
    }

    @Override
    protected Boolean doInBackground ( final Void ... params ) {
        try {
            // Only the type id is sent; no session id is used, so an expired login cannot cause a
            // 203 redirect here.
            RoadSignListXML roadSignListXML = new RoadSignListXML(typeId);
            roadSignListXML.doIt();
            ALog.d(LOG_TAG, "result: (%2$d) %1$s", roadSignListXML.getResultMessage(), roadSignListXML.getResultCode());

            code = roadSignListXML.getResultCode();
            // Only code 1000 fills the list, in onPostExecute, and returns true. Other positive codes
            // keep the server text.
            if (code == 1000) {
                roadSigns = roadSignListXML.roadSigns;
                return true;
            } else if (code > 0) {
                serverMessage = roadSignListXML.getResultMessage();
            } else {
                // Code 0 with response code 0 gives the check-network text; other non-positive
                // codes give the retry text.
                if (code == 0 && roadSignListXML.getResponseCode() == 0) {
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
        // Emptied on the UI thread before the fetch, so a reload replaces the entries rather than
        // appending to them. The list view is told at once.
        fragment.list.clear();
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute ( final Boolean success ) {
        try {
            // Cleared before the activity check, so a new load can be started even when no
            // activity is attached.
            fragment.roadSignListTask = null;
            // The retained fragment is attached to the current activity, also after a rotation.
            // None is left once the screen was closed.
            context = (RoadSignListActivity) fragment.getActivity();
            if (context == null)
                return;

            context.showProgress(false);

            if (success) {
                // The list was emptied in onPreExecute, so the fetched signs replace the earlier
                // entries instead of adding to them.
                fragment.list.addAll(roadSigns);
                if (fragment != null && fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }
            } else {
                // Every failure, whatever its code, ends in this snackbar on the activity's list
                // view.
                Snackbar.make(context.getRoadSignListView(), serverMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onPostExecute", e);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation skips onPostExecute, so the list emptied in onPreExecute stays empty until
        // the next load.
        fragment.roadSignListTask = null;
        context.showProgress(false);
    }
}
