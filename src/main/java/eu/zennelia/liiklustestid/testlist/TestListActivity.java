package eu.zennelia.liiklustestid.testlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.network.TestListXML;
import eu.zennelia.utils.ALog;

import java.util.ArrayList;

/**
 * Lists tests grouped under separator headers. Tapping a non-separator row opens
 * AttemptListActivity for that test.
 */
public class TestListActivity extends LocalizationAppCompatActivity {
    private static final String LOG_TAG = TestListActivity.class.getSimpleName();

    private View progressView;
    private ListView testListView;
    private TestListFragment fragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_list);
        FragmentManager fm = getFragmentManager();
        // This tag must match the one used in add() below. An existing fragment means recreation,
        // so its list and running task are reused.
        fragment = (TestListFragment) fm.findFragmentByTag("testListActivityData");
        if (fragment == null) {
            try {
                fragment = new TestListFragment();
                fm.beginTransaction().add(fragment, "testListActivityData").commit();
            }
            catch (Exception ex) {
                ALog.e(LOG_TAG, "TestListActivityData.create", ex);
            }
        }
        try {
            progressView = findViewById(R.id.testListProgress);

            testListView = findViewById(R.id.testListView);
            // Test rows and separator headers use different layouts. Each activity builds its own
            // adapter over the retained list, so a recreated one does not keep the destroyed
            // activity.
            fragment.adapter = new TestListAdapter(this, R.layout.test_row_data, R.layout.test_row_header, fragment.list);
            testListView.setAdapter(fragment.adapter);
            // SET ON ITEM CLICK
            testListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    ALog.d(LOG_TAG, "setOnItemClickListener");
                    Test test = (Test)testListView.getItemAtPosition(position);
                    // Separator rows are headers and open nothing.
                    if (test.isSeparator()) {
                        return;
                    }
                    Intent intent = new Intent(TestListActivity.this, AttemptListActivity.class);
                    intent.putExtra("eu.zennelia.liiklustestid.TEST_ID", test.getId());
                    startActivity(intent);
                }
            });

            // The guard in getTestList keeps a task still running from before a recreation from
            // being started twice.
            getTestList();
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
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
            getTestList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getTestList() {
        // A non-null task means a load is in progress, so refresh taps are ignored until
        // onPostExecute or onCancelled clears it.
        if (fragment.testListTask != null) {
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no active network, and then only a
        // Snackbar is shown.
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            // display progress so user knows what is happening
            showProgress(true);
            // The task is kept in the retained fragment so the guard above still sees it after
            // recreation.
            fragment.testListTask = new TestListTask();
            fragment.testListTask.execute((Void) null);
        }
        else {
            // display error
            Snackbar.make(testListView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            testListView.setVisibility(show ? View.GONE : View.VISIBLE);
            testListView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    testListView.setVisibility(show ? View.GONE : View.VISIBLE);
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
            testListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asynchronous task that loads the test list from the server.
     */
    public class TestListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set on every failure; an exception gives the try-again-later text.
         */
        private String serverMessage = "";
        private int code = 0;
        private ArrayList<Test> tests = null;

        TestListTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TestListXML packet = new TestListXML(TestListActivity.this);
                packet.doIt();
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", packet.getResultMessage(), packet.getResultCode());
                code = packet.getResultCode();
                // Only code 1000 counts as success. Other positive codes carry a server message
                // that is shown as is. Code 0 with response code 0 asks the user to check the
                // network; anything else says try again later.
                if (code == 1000) {
                    // Tests are kept here, then appended and the adapter notified in onPostExecute
                    // on the UI thread.
                    tests = packet.tests;
                    return true;
                }
                else if (code > 0) {
                    // from server
                    serverMessage = packet.getResultMessage();
                }
                else if (code == 0 && packet.getResponseCode() == 0) {
                    serverMessage = getString(R.string.check_network);
                }
                else {
                    serverMessage = getString(R.string.try_again_later);
                }
            } catch (Exception ex) {
                ALog.e(LOG_TAG, "doInBackground", ex);
                serverMessage = getString(R.string.try_again_later);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // The list is cleared before each fetch, so a refresh replaces the rows instead of
            // appending to them. The list view is told at once.
            fragment.list.clear();
            fragment.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // The task is cleared first so a later refresh can still start if the code below
                // throws.
                fragment.testListTask = null;
                // The retained fragment is attached to the current activity, also after a rotation.
                // None is left once the screen was closed.
                TestListActivity activity = (TestListActivity) fragment.getActivity();
                if (activity == null)
                    return;
                activity.showProgress(false);
                if (success) {
                    fragment.list.addAll(tests);
                    if (fragment != null && fragment.adapter != null) {
                        fragment.adapter.notifyDataSetChanged();
                    }
                } else {
                    Snackbar.make(activity.testListView, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                ALog.e(LOG_TAG, "onPostExecute", ex);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets this call instead of onPostExecute, so it must also release
            // the guard and hide the progress view.
            fragment.testListTask = null;
            showProgress(false);
        }
    }

    /**
     * The type Test list fragment.
     */
    public static class TestListFragment extends Fragment {
        /**
         * The List.
         */
        public final ArrayList<Test> list = new ArrayList<>();
        /**
         * The Adapter.
         */
        public TestListAdapter adapter = null;
        /**
         * The Test list task.
         */
        private TestListTask testListTask = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this UI-less fragment, with the list and task reference, across activity
            // recreation.
            setRetainInstance(true);
        }

    }


}
