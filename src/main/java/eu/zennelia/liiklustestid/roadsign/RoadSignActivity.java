/*
 * Shows a swipeable pager of road signs handed over by the launching intent, one page per sign,
 * opening at the chosen position. onCreate reads the position, type id and serialized sign list
 * into the final `list` field, which the inner pager adapter uses for its page count and pages. A
 * page-change listener keeps the activity title in step with the visible sign. Each page is a
 * static fragment that receives its sign through its arguments bundle and fills in title,
 * description and image, loading the image in the background with LoadImageTask.
 */
package eu.zennelia.liiklustestid.roadsign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zennelia.liiklustestid.LocalizationAppCompatActivity;
import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.FileUtils;
import eu.zennelia.utils.LoadImageTask;

import java.util.ArrayList;

public class RoadSignActivity extends LocalizationAppCompatActivity {

    private static final String LOG_TAG =
            RoadSignActivity.class.getSimpleName();

    /**
     * Filled once in onCreate from the intent; the pager adapter and updateTitle both index into
     * it, so every position they use must be below its size.
     */
    public final ArrayList<RoadSign> list = new ArrayList<>();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Stays 0 when the intent has no type id; only the value 9 changes the title prefix in
     * updateTitle.
     */
    private int typeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged rather than rethrown, so the screen can be left
        // with the pager only partly configured.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.road_sign);

            Intent intent = getIntent();
            int position = intent.getIntExtra("eu.zennelia.liiklustestid.ROAD_SIGN_POSITION", 0);
            typeId = intent.getIntExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_ID", 0);
            // Clear and addAll replace the contents in place, so the adapter created below reads
            // this same final list object.
            list.clear();
            list.addAll((ArrayList<RoadSign>) intent
                    .getSerializableExtra("eu.zennelia.liiklustestid.ROAD_SIGN_LIST"));

            mSectionsPagerAdapter =
                    new SectionsPagerAdapter(getSupportFragmentManager());

            mViewPager = findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // The listener is added only after this jump, so the title for the starting page is
            // set by the explicit updateTitle call on the next line; onPageSelected covers only
            // later page changes.
            mViewPager.setCurrentItem(position);
            updateTitle(position);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position,
                                           float positionOffset,
                                           int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    updateTitle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } catch (Exception ex) {
            ALog.e(LOG_TAG, "onCreate", ex);
        }
    }

    private void updateTitle(int position) {
        // list.get throws IndexOutOfBoundsException when position is not below list.size(); for
        // the first call this is caught by the try in onCreate.
        String name = list.get(position).getName();
        // Example: with typeId 9 and a sign named "A", the title is the road_sign9 string followed
        // by " A"; any other typeId uses the plain road_sign string.
        setTitle(getString(typeId == 9 ? R.string.title_activity_road_sign9
            : R.string.title_activity_road_sign) + " " + name);
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem is called
     * only for positions that have no fragment yet, not on every swipe.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // An empty list gives a pager with no pages.
            return list != null ? list.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(list.get(position));
        }
    }

    /**
     * Static with an empty public constructor so the system can recreate it; its data travels in
     * the arguments bundle, which is restored along with it.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_ROAD_SIGN = "road_sign";

        public PlaceholderFragment() {
        }

        /**
         * Putting the sign in the arguments rather than a field lets a recreated fragment find it
         * again in onCreateView.
         */
        public static PlaceholderFragment newInstance(RoadSign roadSign) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_ROAD_SIGN, roadSign);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_road_sign,
                                             container,
                                             false);

            TextView titleTextView = rootView
                    .findViewById(R.id.road_sign_title);

            TextView descriptionTextView = rootView
                    .findViewById(R.id.road_sign_description);

            ImageView roadSignImage = rootView
                    .findViewById(R.id.road_sign_image);

            Bundle bundle = getArguments();
            RoadSign roadSign = (RoadSign) bundle
                    .getSerializable(ARG_ROAD_SIGN);

            titleTextView.setText(roadSign.getTitle());
            // An empty description shows empty text; otherwise a period is appended, e.g. "Stop"
            // becomes "Stop.".
            descriptionTextView.setText(roadSign.getDescription().isEmpty() ? "" :
                    roadSign.getDescription() + ".");

            // The load starts only when the inflated layout contains a view with the
            // road_sign_image id.
            if (roadSignImage != null) {
                // The application context is passed so the background task holds no reference to
                // the activity; the image name comes from getImage1, with a path under the app's
                // files directory named "roadSign" and a remote base address.
                new LoadImageTask(container.getContext().getApplicationContext(),
                        roadSignImage, FileUtils.fullFileName(container.getContext()
                        .getFilesDir().toString(), "roadSign"),
                        "http://img.signs.example/pdd_ru/images/road-sign/")
                        .execute(roadSign.getImage1());
            }

            return rootView;
        }
    }
}
