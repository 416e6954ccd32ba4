/*
 * Starts MainActivity from the package's launcher intent, gathers the visible texts by walking the
 * view tree, prints them and renders the decor view into a PNG. collectTexts fills the list that
 * the final assertions read. Those assertions check that the signed-out main screen's entries are
 * there.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the app started from its launcher intent, as a user starts
 * it. Prints the texts that the main screen shows and writes a picture of it to
 * target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherShowsMainScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so the layout is in place
        // before the tree is walked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Main screen shows: " + texts);

        // 720x1280 pixels is the configured 360x640 dp at xhdpi (scale 2); the target directory
        // must already exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(texts.contains(activity.getString(R.string.main_nobody_signed_in)));
        assertTrue(texts.contains(activity.getString(R.string.main_test_list)));
        assertTrue(texts.contains(activity.getString(R.string.main_road_sign_type_list)));
    }

    /**
     * Depth-first, parent before children: a view that is not VISIBLE stops the walk for its whole
     * subtree, and TextViews with empty text (EditTexts included) add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
