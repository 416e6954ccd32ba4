/*
 * Tests the small helpers the rest of the app uses. The tests run under Robolectric through
 * AppTestCase, so the Android context, resources and files folder can be used. Each test stands
 * alone and checks plain return values or files on disk. The file and photo tests write into the
 * app's files folder and read back what they wrote, so their steps must run in order.
 */
package eu.zennelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.liiklustestid.AppTestCase;
import eu.zennelia.liiklustestid.R;

/** The rules of the utilities that the jobs rest on. */
public class UtilsTest extends AppTestCase {

    @Test
    public void parserGivesValuesOrDefaults() {
        // Spaces around the number are accepted, but the letter in "12a" rejects the whole text,
        // so the default comes back instead of 12.
        assertEquals(12, Parser.parseIntegerDef(" 12 ", 0));
        assertEquals(7, Parser.parseIntegerDef("12a", 7));
        assertEquals(7, Parser.parseIntegerDef(null, 7));
        // A delta of 0 asks for an exact match; the null default shows parseDoubleDef works on
        // boxed values, and the empty text falls back to that null.
        assertEquals(93.5, Parser.parseDoubleDef("93.5", null), 0);
        assertNull(Parser.parseDoubleDef("", null));
        Date def = new Date(0);
        // The day-first dotted form is not read, so the epoch default comes back.
        assertEquals(def, Parser.parseDateDef("5.1.1991", def));
        assertEquals(def, Parser.parseDateTimeDef(null, def));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Single-digit month and day are read, and a date alone lands at midnight.
        assertEquals("1991-01-05 00:00:00", f.format(Parser.parseDateDef("1991-1-5", def)));
        assertEquals("2016-05-31 23:59:58", f.format(Parser.parseDateTimeDef("2016-05-31 23:59:58", def)));
    }

    @Test
    public void mathRoundKeepsDigits() {
        assertEquals(3.14, MathNew.round(3.14159, 2), 0);
        assertEquals(1234.568, MathNew.round(1234.5678, 3), 0);
        // Rounding 89.96 to one digit carries into the next unit and gives 90.0.
        assertEquals(90.0, MathNew.round(89.96, 1), 0);
        // An exact half, 2.5, goes up to 3.0, not to the even 2.0.
        assertEquals(3.0, MathNew.round(2.5, 0), 0);
    }

    @Test
    public void filesAreMadeSavedAndRead() throws Exception {
        // The name holds a further level, so forceDirectories below must make two nested folders.
        String dir = FileUtils.fullFileName(RuntimeEnvironment.getApplication().getFilesDir().toString(), "a/b");
        assertTrue(dir.endsWith(File.separator + "a/b"));
        assertTrue(FileUtils.forceDirectories(dir));
        assertTrue(FileUtils.forceDirectories(dir));
        // The flag true asks for a folder; for the saved file, true gives false while false gives
        // true.
        assertTrue(FileUtils.fileExists(dir, true));
        assertTrue(FileUtils.fileSave(dir, "7", "first, longer text".getBytes()));
        // The shorter text replaces the longer one whole, so a save truncates instead of appending
        // or keeping the old tail.
        assertTrue(FileUtils.fileSave(dir, "7", "second".getBytes()));
        String file = FileUtils.fullFileName(dir, "7");
        assertEquals("second", FileUtils.fileRead(file));
        assertTrue(FileUtils.fileExists(file, false));
        assertFalse(FileUtils.fileExists(file, true));
        // A path that is an ordinary file cannot become a folder, so this reports false.
        assertFalse(FileUtils.forceDirectories(file));
        // Two-byte characters that the 1024-byte reads split come back whole.
        String text = "a" + new String(new char[700]).replace('\0', '\u00e4');
        // In UTF-8 this is 1 + 700 * 2 = 1401 bytes; the leading "a" puts byte 1023 on the first
        // half of the 512th "ä", so the read boundary falls inside a character.
        assertTrue(FileUtils.fileSave(dir, "9", text.getBytes()));
        assertEquals(text, FileUtils.fileRead(FileUtils.fullFileName(dir, "9")));
        // A name never saved, and an empty path, both read as null.
        assertNull(FileUtils.fileRead(FileUtils.fullFileName(dir, "8")));
        assertNull(FileUtils.fileRead(""));
    }

    @Test
    public void customItemListFollowsArrays() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // Names and codes pair up by position; the item whose code equals "2" is checked, so the
        // first item, with code "1", is not.
        List<CustomItem> sex = CustomItem.getList(res, R.array.sex_name, R.array.sex_value, "2");
        assertEquals(2, sex.size());
        assertEquals("Male", sex.get(0).getName());
        assertEquals("1", sex.get(0).getCode());
        assertFalse(sex.get(0).isChecked());
        assertTrue(sex.get(1).isChecked());
        // Without a code array the codes are the positions.
        List<CustomItem> cities = CustomItem.getList(res, R.array.city_name, "4");
        // Code "4" checks the fifth item, so position codes start at 0.
        assertEquals(5, cities.size());
        assertEquals("Kohtla-Järve", cities.get(4).getName());
        assertTrue(cities.get(4).isChecked());
        // sortList false leaves the first entry out, as the code says; nothing is sorted either way.
        assertEquals("Tartu", CustomItem.getList(res, R.array.city_name, null, false).get(0).getName());
    }

    /** MainActivity's photo chain: a 200 x 200 JPEG, turned as the EXIF orientation says. */
    @Test
    public void imageManagerMakesPhotoSmallAndUpright() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getFilesDir(), "photo.jpg").getPath();
        BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] jpg = jpeg.toByteArray();
        // APP1 Exif with one IFD entry: Orientation (0x0112) = 6, turned 90 degrees.
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A JPEG opens with a two-byte start marker, and the Exif segment goes straight after
            // it as the first segment.
            out.write(jpg, 0, 2);
            out.write(exif);
            out.write(jpg, 2, jpg.length - 2);
        }
        // With crop on, the result fills the 200 x 200 box exactly; it comes back as bytes, so it
        // is decoded to measure.
        byte[] raw = new ImageManager(context, 200, 200).setIsScale(true).setIsResize(true).setIsCrop(true)
                .setUseOrientation(true).getRawFromFile(path, 90);
        Bitmap photo = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length);
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        // Without the crop the turn shows: 800 x 400 lying becomes 200 x 400 standing.
        Bitmap upright = new ImageManager(context, 200, 200).setIsScale(true).setIsResize(true)
                .setUseOrientation(true).getFromFile(path);
        // Turned, the picture is 400 x 800; halving it gives 200 x 400.
        assertEquals(200, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // Turned also without scaling: 800 x 400 lying becomes 400 x 800 standing.
        assertEquals(800, new ImageManager(context).setUseOrientation(true).getFromFile(path).getHeight());
        assertNull(new ImageManager(context, 200, 200).setIsScale(true).getRawFromFile(path + ".missing", 90));
    }

    /** An image that the server lacks hides the view, and nothing is cached. */
    @Test
    public void loadImageTaskHidesMissingImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder is made first, so the last check tests only whether a file was written.
        String dir = FileUtils.fullFileName(context.getFilesDir().toString(), "sign");
        assertTrue(FileUtils.forceDirectories(dir));
        ImageView missing = new ImageView(context);
        new LoadImageTask(context, missing, dir, "http://img.example/pdd_ru/images/road-sign/").execute("none.png");
        idle();
        assertEquals(View.GONE, missing.getVisibility());
        assertFalse(new File(dir, "none.png").exists());
    }
}
