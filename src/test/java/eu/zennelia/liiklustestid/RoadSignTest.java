/*
 * Follows the road sign screens as a user would, from main to the type list, the sign list and the
 * swipeable sign pages. Robolectric only records started intents, so each helper builds the next
 * activity from the intent the previous screen started and then idles so its loading tasks finish.
 * The checks cover the server's data, the image cache files under the app's files directory, the
 * search filter, the list passed to the pages and the page titles.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.zennelia.liiklustestid.roadsign.RoadSign;
import eu.zennelia.liiklustestid.roadsign.RoadSignActivity;
import eu.zennelia.liiklustestid.roadsign.RoadSignListActivity;
import eu.zennelia.liiklustestid.roadsigntype.RoadSignTypeListActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Road sign types, the signs of a type and the sign pages: from main, as a user goes. */
public class RoadSignTest extends AppTestCase {

    /**
     * Extra holding the serialized list of signs handed to the pages screen.
     */
    private static final String EXTRA_LIST = "eu.zennelia.liiklustestid.ROAD_SIGN_LIST";

    /** The server's types are listed; a tap opens the signs of that type. */
    @Test
    public void typesAreListedAndOpenTheirSigns() {
        RoadSignTypeListActivity types = types();
        ListView list = types.findViewById(R.id.roadSignTypeListView);
        assertEquals(Arrays.asList("Warning signs", "Priority signs", "Additional plates"), names(list, R.id.road_sign_type_name));
        // Row 2 is the third type, which carries id 9 in the started intent.
        list.performItemClick(null, 2, 2);
        Intent signs = shadowOf(types).getNextStartedActivity();
        assertEquals(RoadSignListActivity.class.getName(), signs.getComponent().getClassName());
        assertEquals(9, signs.getIntExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_ID", 0));
        assertEquals("Additional plates", signs.getStringExtra("eu.zennelia.liiklustestid.ROAD_SIGN_TYPE_NAME"));

        // After the screen turns its rows are drawn by the new screen.
        ActivityController<RoadSignTypeListActivity> controller = Robolectric.buildActivity(RoadSignTypeListActivity.class).setup();
        RoadSignTypeListActivity turned = controller.recreate().get();
        idle();
        list = turned.findViewById(R.id.roadSignTypeListView);
        // A row built after recreation must take its context from the new activity, not from the
        // destroyed one.
        assertSame(turned, list.getAdapter().getView(0, null, list).getContext());
    }

    /** Rows with images, downloaded once and then read from the cache; the search box filters; tap opens the pages. */
    @Test
    public void signsShowImagesFromCacheAndFilter() throws Exception {
        RoadSignListActivity signs = signs(0);
        assertEquals("Warning signs", signs.getTitle().toString());
        ListView list = signs.findViewById(R.id.roadSignListView);
        assertEquals(Arrays.asList("1.1", "1.2", "1.3"), names(list, R.id.road_sign_name));
        // Sign 1.2 in row 1 is cached as sign-1-2.png once its image has loaded.
        File cached = new File(signs.getFilesDir(), "roadSign/sign-1-2.png");
        // The downloaded image is 64 pixels wide.
        assertEquals(64, rowImage(list, 1).getWidth());
        assertTrue(cached.isFile());
        // The cached file is overwritten with a 3 x 2 image, so a width of 3 proves the next load
        // read the cache instead of downloading again.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", cached);
        assertEquals("read from the cache", 3, rowImage(list, 1).getWidth());
        // Counts this process's open file descriptors through /proc, which exists only on Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            rowImage(list, 1);
        }
        // Twenty cache reads must leave fewer than 10 extra descriptors open; the margin allows
        // for unrelated files.
        assertTrue("the cached files are closed", new File("/proc/self/fd").list().length < open + 10);

        idle();
        assertNotNull(signs.searchView);
        // Passing false filters without submitting the query.
        signs.searchView.setQuery("bend", false);
        // The filter result arrives asynchronously, so the test polls up to 500 times 10 ms,
        // idling each time, until one row is left.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Arrays.asList("1.2"), names(list, R.id.road_sign_name));
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(signs).getNextStartedActivity();
        assertEquals(RoadSignActivity.class.getName(), page.getComponent().getClassName());
        // The position and the list both refer to the filtered rows: position 0 of a one-sign
        // list.
        assertEquals(0, page.getIntExtra("eu.zennelia.liiklustestid.ROAD_SIGN_POSITION", -1));
        @SuppressWarnings("unchecked")
        List<RoadSign> shown = (List<RoadSign>) page.getSerializableExtra(EXTRA_LIST);
        assertEquals("Dangerous bend", shown.get(0).getTitle());
        assertEquals(1, shown.size());
    }

    /** One page a sign with title prefix, description with a period and image; swiping changes the title. */
    @Test
    public void signPagesSwipe() {
        // Row 1 of the warning signs is sign 1.2.
        RoadSignActivity pages = page(signs(0), 1);
        assertEquals(pages.getString(R.string.title_activity_road_sign) + " 1.2", pages.getTitle().toString());
        View page = pageView(pages, 1);
        assertEquals("Dangerous bend", ((TextView) page.findViewById(R.id.road_sign_title)).getText().toString());
        assertEquals("A sharp bend in the road is ahead.", ((TextView) page.findViewById(R.id.road_sign_description)).getText().toString());
        ImageView image = page.findViewById(R.id.road_sign_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, image.getVisibility());

        ((ViewPager) pages.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        assertEquals(pages.getString(R.string.title_activity_road_sign) + " 1.3", pages.getTitle().toString());

        RoadSignActivity plates = page(signs(2), 0);
        // Signs of type 9 use their own title prefix.
        assertEquals(pages.getString(R.string.title_activity_road_sign9) + " 9.1", plates.getTitle().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static RoadSignTypeListActivity types() {
        // Each screen is entered through main's button rather than a direct intent, so the intent
        // main builds is what gets tested.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.roadSignTypeListButton).performClick();
        RoadSignTypeListActivity types = Robolectric.buildActivity(RoadSignTypeListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return types;
    }

    /** The signs screen opened by tapping the type row. */
    private static RoadSignListActivity signs(int typeRow) {
        RoadSignTypeListActivity types = types();
        ((ListView) types.findViewById(R.id.roadSignTypeListView)).performItemClick(null, typeRow, typeRow);
        RoadSignListActivity signs = Robolectric.buildActivity(RoadSignListActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        idle();
        return signs;
    }

    /** The pages screen opened by tapping the sign row. */
    private static RoadSignActivity page(RoadSignListActivity signs, int row) {
        ((ListView) signs.findViewById(R.id.roadSignListView)).performItemClick(null, row, row);
        RoadSignActivity pages = Robolectric.buildActivity(RoadSignActivity.class,
                shadowOf(signs).getNextStartedActivity()).setup().get();
        idle();
        return pages;
    }

    private static View pageView(RoadSignActivity pages, int position) {
        // FragmentPagerAdapter tags its fragments as "android:switcher:" plus the pager id and the
        // position, so a page can be found without the adapter.
        return pages.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** The row's image once LoadImageTask has shown it. */
    private static android.graphics.Bitmap rowImage(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, which starts a new image load
        // each time.
        View row = list.getAdapter().getView(position, null, list);
        // Lets LoadImageTask finish and set the bitmap before the row is read.
        idle();
        ImageView image = row.findViewById(R.id.road_sign_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static List<String> names(ListView list, int text) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh, so the texts come from the adapter's data and not from
            // views on screen.
            names.add(((TextView) adapter.getView(i, null, list).findViewById(text)).getText().toString());
        }
        return names;
    }
}
