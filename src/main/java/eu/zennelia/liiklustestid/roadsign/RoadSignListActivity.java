/*
 * Lists the road signs of one type named in the intent, with search filtering, manual refresh and
 * a progress indicator while loading. A retained headless fragment keeps the sign list and the
 * RoadSignListTask across activity recreation, while each new activity wraps that list in a fresh
 * adapter. getRoadSignList starts the task only when the fragment holds none and a network is
 * connected, switching the screen to the progress view first. Tapping a row copies the rows
 * currently shown into a new list and opens RoadSignActivity at the tapped position with the type
 * id. Search text from the action bar is fed to the adapter's filter on every change.
 */
package eu.zennelia.liiklustestid.roadsign;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.asynctask.RoadSignListTask;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

public class RoadSignListActivity extends LocalizationAppCompatActivity {
    
	private static final String LOG_TAG =
        RoadSignListActivity.class.getSimpleName();

    /**
     * Holds the last text passed to setFilter, updated on every query change.
     */
    public String search = "";
    /**
     * Both this and searchView stay null until onCreateOptionsMenu has run.
     */
    public MenuItem searchItem = null;
    public SearchView searchView = null;
	
	private ListView roadSignListView;
	private View progressView;
    
    /**
     * A headless retained fragment holds the list, the current activity's adapter and the running
     * task. A configuration change therefore neither restarts the load nor loses data.
     */
    public static class RoadSignListFragment extends Fragment {

        public final ArrayList<RoadSign> list = new ArrayList<>();
        public RoadSignListAdapter adapter = null;
        public RoadSignListTask roadSignListTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    /**
     * Looked up or created at the start of onCreate; getRoadSignList dereferences it, so it must
     * be set before that call.
     */
    private RoadSignListFragment fragment = null;
    /**
     * Stays 0 when the intent has no type id; it is passed both to the load task and to
     * RoadSignActivity.
     */
    private int typeId = 0;
    private String typeName = "";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.road_sign_list);

        FragmentManager fm = getFragmentManager();
        // The tag must match the one used in add(). After recreation the retained list and task
        // are found and reused.
        fragment = (RoadSignListFragment) fm
                .findFragmentByTag("roadSignListActivityData");
        // commit() is asynchronous, so the fragment's own onCreate and setRetainInstance run
        // later; its fields are already initialised, so the code below can use them at once.
        if (fragment == null) {
            try {
                fragment = new RoadSignListFragment();
                fm.beginTransaction().add(fragment,
                        "roadSignListActivityData").commit();
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "RoadSignListActivityData.create", ex);
            }
        }

        try {
	        Intent intent = getIntent();
	        typeId = intent.getIntExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_ID", 0);
            typeName = intent.getStringExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_NAME");
            setTitle(typeName);
            progressView = findViewById(R.id.roadSignListProgress);
	        roadSignListView = findViewById(R.id.roadSignListView);
            // Each activity builds its own adapter over the retained list, so a recreated one does
            // not keep the destroyed activity.
            fragment.adapter = new RoadSignListAdapter(this,
                    R.layout.road_sign_row_data, fragment.list);
	        roadSignListView.setAdapter(fragment.adapter);
	        
            roadSignListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	ALog.d(LOG_TAG, "setOnItemClickListener");
                	// Rows are read through getItemAtPosition up to the adapter's count, so under
                	// an active filter the list holds only the visible rows and position indexes
                	// into it; e.g. if a filter leaves 3 of 20 signs and the second is tapped, a
                	// 3-item list with position 1 is sent.
                	ArrayList<RoadSign> list = new ArrayList<>();
                	for (int i = 0; i < parent.getAdapter().getCount(); i++) {
                		list.add((RoadSign) roadSignListView.getItemAtPosition(i));
					}
                    Intent intent = new Intent(RoadSignListActivity.this,
                            RoadSignActivity.class);
                    intent.putExtra("eu.zennelia.liiklustestid.ROAD_SIGN_POSITION", position);
                    // The ArrayList goes through the Serializable putExtra overload, so each
                    // RoadSign must be serializable for the extra to be written.
                    intent.putExtra("eu.zennelia.liiklustestid.ROAD_SIGN_LIST", list);
                    intent.putExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_ID", typeId);
                    startActivity(intent);
                }
            });

            getRoadSignList();
        } catch(Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
	}

    public ListView getRoadSignListView() {
        return roadSignListView;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		searchItem = menu.findItem(R.id.action_search);
		// The menu's action_search item must declare the support SearchView as its action view for
		// this cast to succeed.
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(
		        new SearchView.OnQueryTextListener() {
		            @Override
		            public boolean onQueryTextChange(String newText) {
		            	setFilter(newText);
		                // Returning true marks each text change as handled; submit returns false
		                // so the SearchView's default submit handling runs.
		                return true;
		            }
		            @Override
		            public boolean onQueryTextSubmit(String query) {
		                return false;
		            }
		        });
		return true;
	}

	/**
	 * ArrayAdapter filters off the UI thread and then replaces the displayed rows; an empty string
	 * restores the full list.
	 */
	private void setFilter(String search) {
		this.search = search;
        ((RoadSignListAdapter) roadSignListView.getAdapter())
                .getFilter().filter(search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Refresh goes through the same guard, so it does nothing while the fragment still
            // holds a task.
            case R.id.action_refresh:
                getRoadSignList();
                return true;
            // Consuming the click leaves expanding the search field to the action view itself.
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getRoadSignList() {
        // The guard also covers recreation: onCreate calls this method again, but the retained
        // fragment still holds the earlier task, so no second load starts.
        if (fragment.roadSignListTask != null) {
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; in that case, or
        // when not connected, only a Snackbar is shown and the list is left unchanged.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
        	showProgress(true);
            // The task receives this activity, the retained fragment holding list and adapter, and
            // the type id.
            fragment.roadSignListTask = new RoadSignListTask(this, fragment,
                    typeId);
            fragment.roadSignListTask.execute((Void) null);
        } else {
            Snackbar.make(roadSignListView,
                    R.string.no_network,
                    Snackbar.LENGTH_LONG).show();
        }
    }

	/**
	 * Cross-fades between the list and the progress view; visibility is set immediately and again
	 * when each fade ends, so the final state matches `show` wherever the animation stops.
	 */
	public void showProgress(final boolean show) {
        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        roadSignListView.setVisibility(show
                ? View.GONE : View.VISIBLE);
        roadSignListView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    	roadSignListView.setVisibility(
                    			show ? View.GONE : View.VISIBLE);
                    }
                });

        progressView.setVisibility(show ?
                View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    	progressView.setVisibility(
                    			show ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
