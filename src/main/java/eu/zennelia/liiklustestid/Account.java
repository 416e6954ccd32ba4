/*
 * Holds the signed-in user's profile as process-wide static fields and persists it. save writes
 * the fields to a private SharedPreferences file, encrypting the session id with TrippleDes, and
 * writes the photo string to a file named after the user id under a "photo" directory in app
 * storage. load reads the same keys and file back, with defaults for missing keys. The photo is
 * kept as a Base64 string of JPEG bytes: setPhoto(Bitmap) encodes it and getPhotoBitmap decodes
 * it. logout resets every field and saves. The language and sound settings live in the default
 * preferences, apart from the account file.
 */
package eu.zennelia.liiklustestid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import eu.zennelia.utils.ALog;
import eu.zennelia.utils.FileUtils;
import eu.zennelia.utils.TrippleDes;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Account
{
    private static final String LOG_TAG = Account.class.getSimpleName();
    /**
     * save and load use this one pattern, so a stored expiry string always parses back.
     */
    public static SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

    /**
     * Reassigned to the CONFIG_FILE preferences on every save and load.
     */
    private static SharedPreferences configSettings;

    private static int id = 0;
    private static String email = "";
    private static String sessionId = "";  // User logined sessionID
    private static String firstName = "";
    private static String lastName = "";
    private static Date packagePlusExpire = null;
    private static String photo = "";      // base64, encoded bytearray

    /**
     * Name passed to getSharedPreferences for the account data.
     */
    private static String CONFIG_FILE = "LiiklusTestid";  // LiiklusTestid.xml
    /**
     * Subdirectory of the app files directory that holds one photo file per account id.
     */
    private static String DIR_FILE = "photo";

    /**
     * These defaults match the fallbacks in load and the values logout restores.
     */
    private static int controlType = 1;
    private static int androidRated = 0;

    public Account()
    {
        ALog.d(LOG_TAG, "Account.constructor");
    }

    public static int getId() {
        return id;
    }
    public static void setId(int id) {
        Account.id = id;
    }

    public static String getSessionId() {
        return sessionId;
    }
    public static void setSessionId(String sessionId) {
        Account.sessionId = sessionId;
    }

    public static String getEmail() {
        return email;
    }
    public static void setEmail(String email) {
        Account.email = email;
    }

    public static String getFirstName() {
        return firstName;
    }
    public static void setFirstName(String firstName) {
        Account.firstName = firstName;
    }

    public static String getLastName() {
        return lastName;
    }
    public static void setLastName(String lastName) {
        Account.lastName = lastName;
    }

    public static Date getPackagePlusExpire() {
        return packagePlusExpire;
    }
    public static void setPackagePlusExpire(Date packagePlusExpire) {
        Account.packagePlusExpire = packagePlusExpire;
    }

    public static int getControlType() {
        return controlType;
    }
    public static void setControlType(int controlType) {
        Account.controlType = controlType;
    }

    public static int getAndroidRated() {
        return androidRated;
    }
    public static void setAndroidRated(int androidRated) {
        Account.androidRated = androidRated;
    }

    /**
     * Returns false if any step throws. A failure before commit leaves the preferences unchanged,
     * but the photo file may already have been written.
     */
    public static boolean save(Context context)
    {
        try {

            Account.configSettings = context.getSharedPreferences(Account.CONFIG_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = Account.configSettings.edit();
            editor.putInt("id", Account.id);
            // sessionId
            TrippleDes trippleDes = new TrippleDes();
            editor.putString("sessionId", trippleDes.encrypt(Account.sessionId));

            editor.putString("email",       Account.email);

            editor.putString("firstName",   Account.firstName);
            editor.putString("lastName",    Account.lastName);
            // A null packagePlusExpire makes format throw, so save returns false; logout sets it
            // to the current time first for that reason.
            editor.putString("packagePlusExpire",    Account.simpleDateTimeFormat.format(Account.packagePlusExpire));
            editor.putInt("controlType", Account.controlType);
            editor.putInt("ratedApp", Account.androidRated);

            // Photo-file
            String photoPath = FileUtils.fullFileName(context.getFilesDir().toString(), DIR_FILE);

            // The photo is written only if the directory exists or could be created; otherwise the
            // preferences are still committed.
            if (FileUtils.forceDirectories(photoPath)) {
                FileUtils.fileSave(photoPath, Integer.toString(Account.id), Account.photo.getBytes());
            }

            // commit writes synchronously, so the values are stored on disk before save returns
            // true.
            editor.commit();

            return true;
        }
        catch (Exception e) {
            ALog.e(LOG_TAG, "save", e);
        }
        return false;
    }

    /**
     * Reads the keys save writes. Missing keys give id 0, empty strings, controlType 1 and
     * ratedApp 0.
     */
    public static boolean load(Context context)
    {
        try {

            Account.configSettings = context.getSharedPreferences(Account.CONFIG_FILE, Context.MODE_PRIVATE);
            Account.id = Account.configSettings.getInt("id", 0);

            // sessionId
            TrippleDes trippleDes = new TrippleDes();
            // With no stored session the empty default string is what gets passed to decrypt.
            Account.sessionId = trippleDes.decrypt(Account.configSettings.getString("sessionId", ""));

            Account.email = Account.configSettings.getString("email", "");
            Account.firstName = Account.configSettings.getString("firstName", "");
            Account.lastName = Account.configSettings.getString("lastName", "");
            try {
                // A missing key defaults to the current time, formatted and then parsed. A parse
                // failure also falls back to now, so the expiry is never null past this block.
                String date = Account.configSettings.getString("packagePlusExpire", Account.simpleDateTimeFormat.format(new Date()));
                Account.packagePlusExpire = Account.simpleDateTimeFormat.parse(date);
            }
            catch (Exception e) {
                Account.packagePlusExpire = new Date();
                ALog.e(LOG_TAG, "parse packagePlusExpire", e);
            }

            Account.controlType = Account.configSettings.getInt("controlType", 1);

            Account.androidRated = Account.configSettings.getInt("ratedApp", 0);

            String fileName = FileUtils.fullFileName(context.getFilesDir().toString(), DIR_FILE);
            // Builds the same files/photo/<id> path that save writes to, using the id that was
            // just loaded.
            fileName = FileUtils.fullFileName(fileName, Integer.toString(Account.id));

            // If this read throws, load returns false, but the fields above have already been
            // overwritten.
            Account.photo = FileUtils.fileRead(fileName);

            return true;
        }
        catch (Exception e) {
            ALog.e(LOG_TAG, "load", e);
        }
        return false;
    }

    public static boolean isPhotoEmpty() {
        return (Account.photo == null) || Account.photo.isEmpty();
    }

    /**
     * Returns null for an empty photo or a decode error; BitmapFactory also returns null for bytes
     * it cannot decode.
     */
    public static Bitmap getPhotoBitmap() {

        if (Account.isPhotoEmpty()) return null;

        try {
            // The same flag as the encoding in setPhoto.
            byte[] byteArray = Base64.decode(Account.photo, Base64.DEFAULT);

            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        } catch (Exception e) {
            ALog.e(LOG_TAG, "getPhotoBitmap", e);
            return null;
        }
    }

    public static void setPhoto(Bitmap bitmap) {

        if (bitmap == null) {
            Account.photo = "";
            return;
        }

        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // JPEG at quality 90. If any step throws, the previous photo string is kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bao);

            byte[] ba = Base64.encode(bao.toByteArray(), Base64.DEFAULT);
            // Base64 output is ASCII, so reading it as UTF-8 gives the exact encoded text.
            Account.photo = new String(ba, "UTF-8");

        } catch (Exception e) {
            ALog.e(LOG_TAG, "setPhoto", e);
        }
    }

    public static void setPhoto(String photo) {

        // Null is stored as an empty string, so isPhotoEmpty works and save's getBytes call never
        // sees null.
        Account.photo = photo == null ? "" : photo;
    }

    /**
     * Clears the in-memory account and then persists the cleared state. The result is save's
     * result.
     */
    public static boolean logout(Context context)
    {
        try {
            Account.id = 0;
            Account.email = "";
            Account.sessionId = "";
            Account.firstName = "";
            Account.lastName = "";
            Account.packagePlusExpire = new Date();
            Account.controlType = 1;
            Account.androidRated = 0;
            Account.photo = "";

            // Tells MainActivity to reload its data after the account change; any Throwable here
            // is swallowed so the save still runs.
            MainActivity.needReloadData = true;  // force reload data
        }
        catch (Throwable e) {
            // ignore
        }

        return Account.save(context);
    }

    public static String getLanguageCode(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // An empty string means no language has been chosen.
        return preferences.getString("app.language.code", "");
    }

    public static void setLanguageCode(Context context, String code) {

        SharedPreferences           preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor    editor = preferences.edit();

        editor.putString("app.language.code", code);
        editor.commit();
    }

    public static Boolean getPreferencePlaySoundSuccess(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both sound preferences default to true when unset.
        return preferences.getBoolean("app.sound.success", true);
    }

    public static Boolean getPreferencePlaySoundFail(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("app.sound.failure", true);
    }
}
