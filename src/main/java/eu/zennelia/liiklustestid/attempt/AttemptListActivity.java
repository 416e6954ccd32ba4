/*
 * Lists the attempts for one test and lets the user start a new attempt with the floating button,
 * open an attempt by tapping it, delete one from its long-press menu, or reload from the refresh
 * menu. The list contents, the test id and the running background tasks live in a retained
 * headless fragment, so they survive the activity being recreated. Loading runs on every resume
 * and on refresh through getAttemptList, and deletion through attemptDelete. Each starts its task
 * only when no task of that kind is stored in the fragment and a network is connected, and swaps
 * the list for a spinner with showProgress. The task gets both the activity and the fragment so it
 * can work on the shared list.
 */
package eu.zennelia.liiklustestid.attempt;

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
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.MainActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.liiklustestid.asynctask.AttemptDeleteTask;
import eu.zennelia.liiklustestid.asynctask.AttemptListTask;
import eu.zennelia.liiklustestid.question.QuestionActivity;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

public class AttemptListActivity extends LocalizationAppCompatActivity {
    private static final String LOG_TAG = AttemptListActivity.class.getSimpleName();

    private View progressView;
    private ListView attemptListView;
    /**
     * Set in onCreate and used by every handler afterwards, so the handlers expect onCreate to
     * have found or created it.
     */
    private AttemptListFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attempt_list);

        FragmentManager fm = getFragmentManager();
        // The retained fragment outlives configuration changes, so a recreated activity finds it
        // by tag. It keeps the list, test id and running tasks instead of rebuilding them.
        fragment = (AttemptListFragment) fm.findFragmentByTag("attemptListActivityData");
        if (fragment == null) {
            try {
                fragment = new AttemptListFragment();
                // The commit only schedules the add, but the fields below are set on the object
                // directly, so they can be used at once, before the transaction runs.
                fm.beginTransaction().add(fragment, "attemptListActivityData").commit();

                // testId is set only when the fragment is first created. After recreation, the
                // retained value is reused.
                Intent intent = getIntent();
                // Falls back to 0 when the launching intent has no test id extra.
                fragment.testId = intent.getIntExtra("eu.zennelia.liiklustestid.TEST_ID", 0);
            } catch(Exception ex) {
                ALog.e(LOG_TAG, "AttemptListActivityData.create", ex);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AttemptListActivity.this, AttemptNewActivity.class);
                // Reads the id from the fragment, not the intent, so it stays the same after the
                // activity is recreated.
                intent.putExtra("eu.zennelia.liiklustestid.TEST_ID", fragment.testId);
                startActivity(intent);
            }
        });

        try {
            progressView = findViewById(R.id.attemptListProgress);
            this.attemptListView = this.findViewById(R.id.attemptListView);
            // Registering makes a long press on a row call onCreateContextMenu with that row's
            // position in the menu info.
            registerForContextMenu(this.attemptListView);
            // The adapter wraps fragment.list, so tasks must change that same list in place for
            // rows to appear. Each activity builds its own adapter over the retained list, so a
            // recreated one does not keep the destroyed activity.
            fragment.adapter = new AttemptListAdapter(this, R.layout.attempt_row, fragment.list);
            this.attemptListView.setAdapter(fragment.adapter);
            this.attemptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ALog.d(LOG_TAG, "setOnItemClickListener");

                    // The adapter's item at the tapped position supplies the id that the question
                    // screen receives as its attempt extra.
                    Attempt item = (Attempt) attemptListView.getItemAtPosition(position);
                    Intent intent = new Intent(AttemptListActivity.this, QuestionActivity.class);
                    intent.putExtra("eu.zennelia.liiklustestid.ATTEMPT_ID", item.getId());
                    startActivity(intent);
                }
            });
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
    }

    public ListView getAttemptListView() {
        return attemptListView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Uses the same guarded path as onResume, so pressing refresh during a load does
            // nothing.
            this.getAttemptList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the attempt list gets the delete menu; other views get only what the superclass
        // adds.
        if (v.getId() == R.id.attemptListView) {
            getMenuInflater().inflate(R.menu.attempt_list_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // For a menu opened on the list, the info is an AdapterContextMenuInfo whose position
            // points into the adapter.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            if (item.getItemId() == R.id.menu_attempt_delete) {
                ALog.d(LOG_TAG, "Menu click on delete attempt");

                Attempt del = (Attempt) this.attemptListView.getItemAtPosition(info.position);
                this.attemptDelete(del);

                return true;
            }

            return super.onContextItemSelected(item);
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, "onContextItemSelected", ex);
            // Even after a failure the item is reported as handled, so the selection is not passed
            // on.
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Reloads each time the screen comes back into view, for example after the new-attempt
            // or question screen closes.
            this.getAttemptList();
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, "onResume", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case MainActivity.ACTIVITY_LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // A successful login with no data, or without the registration flag, only
                        // marks data for reload in MainActivity; with the flag set, registration
                        // opens instead.
                        if (data == null || !data.getBooleanExtra("eu.zennelia.liiklustestid.TO_REGISTRATION", false)) {
                            MainActivity.needReloadData = true;
                        } else {
                            MainActivity.startRegistrationActivity(this);
                        }
                    } catch (Exception ex) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOGIN_CODE", ex);
                    }
                }
                break;
            case MainActivity.ACTIVITY_REGISTRATION_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // After a successful registration, its result data is forwarded to the
                        // login screen.
                        MainActivity.startLoginActivity(this, data);
                    } catch (Exception ex) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_REGISTRATION_CODE", ex);
                    }
                }
                break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void getAttemptList() {
        // A non-null task field marks a load as running, so at most one list load is started at a
        // time.
        if (this.fragment.attemptListTask != null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without a connected active network nothing is started, and a long snackbar anchored on
        // the list reports it.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Getting Attempt list
            showProgress(true);
            // The task is stored before it runs, so later calls hit the guard above while it is
            // stored.
            this.fragment.attemptListTask = new AttemptListTask(this, this.fragment);
            this.fragment.attemptListTask.execute((Void) null);
        }
        else {
            Snackbar.make(this.attemptListView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private void attemptDelete(Attempt del) {
        ALog.d(LOG_TAG, "delete attempt id: " + del.getId());

        // The log line above runs even when a delete is already running and this request is
        // dropped.
        if (this.fragment.attemptDeleteTask != null) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Deleting Attempt
            showProgress(true);
            // The attempt to delete goes to the task together with the fragment whose list the
            // adapter shows.
            this.fragment.attemptDeleteTask = new AttemptDeleteTask(this, this.fragment, del);
            this.fragment.attemptDeleteTask.execute((Void) null);
        }
        else {
            Snackbar.make(this.attemptListView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    public void showProgress(final boolean show) {
        // Where the ViewPropertyAnimator APIs are available, fade the
        // progress spinner and the list in and out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and again when it ends, so each view finishes
            // in the state that show asks for.
            this.attemptListView.setVisibility(show ? View.GONE : View.VISIBLE);
            this.attemptListView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    attemptListView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.attemptListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Has no view; setRetainInstance keeps this instance across configuration changes, so the
     * list, test id, adapter and task references held here outlive a single activity.
     */
    public static class AttemptListFragment extends Fragment {

        /**
         * Final, so the fragment and each adapter built over it always share the same list object.
         */
        public final ArrayList<Attempt> list = new ArrayList<Attempt>();
        public int testId;
        public AttemptListTask attemptListTask = null;
        public AttemptDeleteTask attemptDeleteTask = null;
        public AttemptListAdapter adapter = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
