package eu.zennelia.liiklustestid.roadsigntype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.asynctask.RoadSignTypeListTask;
import eu.zennelia.liiklustestid.roadsign.RoadSignListActivity;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

/**
 * Lists road sign types; tapping a row opens RoadSignListActivity for that type. The list and
 * running load task live in a retained fragment, so they survive activity recreation.
 */
public class RoadSignTypeListActivity extends LocalizationAppCompatActivity {
    private static final String LOG_TAG = RoadSignTypeListActivity.class.getSimpleName();

    private View progressView;
    private ListView roadSignTypeListView;
    private RoadSignTypeListFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.road_sign_type_list);
        FragmentManager fm = getFragmentManager();
        // This tag must match the one used in add() below. Finding an existing fragment means the
        // activity was recreated, and its list and any running task are reused.
        fragment = (RoadSignTypeListFragment) fm.findFragmentByTag("roadSignTypeListActivityData");
        if (fragment == null) {
            try {
                fragment = new RoadSignTypeListFragment();
                fm.beginTransaction().add(fragment, "roadSignTypeListActivityData").commit();
            }
            catch (Exception ex) {
                ALog.e(LOG_TAG, "RoadSignTypeListActivityData" + ".create", ex);
            }
        }
        try {
            progressView = findViewById(R.id.roadSignTypeListProgress);

            roadSignTypeListView = findViewById(R.id.roadSignTypeListView);
            // The adapter wraps fragment.list itself, so filling that list and calling
            // notifyDataSetChanged updates the rows. Each activity builds its own adapter over the
            // retained list, so a recreated one does not keep the destroyed activity.
            fragment.adapter = new RoadSignTypeListAdapter(this, R.layout.road_sign_type_row_data, fragment.list);
            roadSignTypeListView.setAdapter(fragment.adapter);
            // SET ON ITEM CLICK
            roadSignTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    ALog.d(LOG_TAG, "setOnItemClickListener");
                    RoadSignType roadSignType = (RoadSignType)roadSignTypeListView.getItemAtPosition(position);
                    Intent intent = new Intent(RoadSignTypeListActivity.this, RoadSignListActivity.class);
                    // RoadSignListActivity receives the chosen type's id and name under these two
                    // keys.
                    intent.putExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_ID", roadSignType.getId());
                    intent.putExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_NAME", roadSignType.getName());
                    startActivity(intent);
                }
            });

            // This runs on every onCreate, but getRoadSignTypeList returns early while a retained
            // task is still running, so a rotation mid-load does not start a second request.
            getRoadSignTypeList();
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
    }

    public ListView getRoadSignTypeListView() {
        return roadSignTypeListView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            getRoadSignTypeList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only one load runs at a time: a non-null task in the fragment means a load is in progress,
     * and refresh taps are ignored until then.
     */
    private void getRoadSignTypeList() {
        if (fragment.roadSignTypeListTask != null) {
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network. Without a connection
        // only a Snackbar is shown, and the progress view is not touched.
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            // display progress so user knows what is happening
            showProgress(true);
            fragment.roadSignTypeListTask = new RoadSignTypeListTask(this, fragment);
            fragment.roadSignTypeListTask.execute((Void) null);
        }
        else {
            // display error
            Snackbar.make(roadSignTypeListView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and set again in onAnimationEnd, so the final
            // state holds even when the animation is cut short by another call.
            roadSignTypeListView.setVisibility(show ? View.GONE : View.VISIBLE);
            roadSignTypeListView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    roadSignTypeListView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            roadSignTypeListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The type Road sign type list fragment.
     */
    public static class RoadSignTypeListFragment extends Fragment {
        /**
         * The List.
         */
        public final ArrayList<RoadSignType> list = new ArrayList<>();
        /**
         * The Adapter.
         */
        public RoadSignTypeListAdapter adapter = null;
        /**
         * The Road sign type list task.
         */
        public RoadSignTypeListTask roadSignTypeListTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this UI-less fragment, with the list and task reference, across activity
            // recreation.
            setRetainInstance(true);
        }

    }


}
