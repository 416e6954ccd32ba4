package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.zennelia.liiklustestid.attempt.AttemptListActivity;
import eu.zennelia.liiklustestid.testlist.TestListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The test list from main, as a user sees it. */
public class TestListTest extends AppTestCase {

    /** Sorted with a separator row per language (the device's language first), flags, refresh and tap. */
    @Test
    public void testListIsSortedWithSeparatorsAndFlags() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.testListButton).performClick();
        TestListActivity activity = Robolectric.buildActivity(TestListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.testListView);
        List<String> expected = Arrays.asList(activity.getString(R.string.test_list_ru), "Теория категории B",
                "Теория для мотоциклистов", activity.getString(R.string.test_list_et), "B-kategooria teooriaeksam",
                "Mootorratta teooria");
        List<Integer> flags = new ArrayList<>();
        assertEquals(expected, rows(list, flags));
        assertEquals(Arrays.asList(0, R.drawable.flag_ru, R.drawable.flag_ru, 0, R.drawable.flag_et, R.drawable.flag_et), flags);

        holdTasks();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Emptied with a notice to the list view, and not filled behind its back before the UI thread has the reply.
        assertEquals(0, list.getCount());
        runHeld();
        assertEquals(0, list.getAdapter().getCount());
        idle();
        assertEquals(expected, rows(list, null));

        list.performItemClick(null, 0, 0);
        assertNull("a separator opens nothing", shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 4, 4);
        Intent attempts = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttemptListActivity.class.getName(), attempts.getComponent().getClassName());
        assertEquals(1, attempts.getIntExtra("eu.zennelia.liiklustestid.TEST_ID", 0));
    }

    /** Tests of one language, kind and priority are equal in either order, as sorting needs. */
    @Test
    public void equalTestsCompareAsEqual() {
        eu.zennelia.liiklustestid.testlist.Test a = new eu.zennelia.liiklustestid.testlist.Test();
        eu.zennelia.liiklustestid.testlist.Test b = new eu.zennelia.liiklustestid.testlist.Test();
        a.setLang("et");
        b.setLang("et");
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
    }

    /** The row texts as the adapter draws them; with flags given, also each row's flag drawable (0: none). */
    private static List<String> rows(ListView list, List<Integer> flags) {
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            ImageView flag = row.findViewById(R.id.test_lang);
            TextView name = row.findViewById(flag == null ? R.id.separator_name : R.id.test_name);
            texts.add(name.getText().toString());
            if (flags != null) {
                flags.add(flag == null || flag.getDrawable() == null ? 0 : shadowOf(flag.getDrawable()).getCreatedFromResId());
            }
        }
        return texts;
    }
}
