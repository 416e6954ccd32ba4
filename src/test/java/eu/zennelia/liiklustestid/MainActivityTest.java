/*
 * Runs MainActivity's jobs end to end under Robolectric against the tests' server. It covers
 * showing the signed-in account, routing between the login, registration and lost-password
 * screens, signing out, setting a photo and choosing a language. Screen changes are followed by
 * hand: opened builds the activity that main last started for result. back first hands a finished
 * screen's result to main, as the framework would, so main's result handling decides what opens
 * next. Account state is static, so the language test puts the stored code and Locale back in
 * finally.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.design.picker.custom.CustomPickerFragment;
import eu.zennelia.liiklustestid.network.CommandXML;
import eu.zennelia.liiklustestid.network.LogoutXML;
import eu.zennelia.liiklustestid.network.RegistrationXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The main screen's jobs (start, account screens' routing, sign out, photo, language), run from MainActivity against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestCase {

    /** A signed-in account is shown with name, email and photo, with sign out instead of sign in. */
    @Test
    public void startShowsSignedInAccount() {
        signIn(EMAIL, PASSWORD);
        // A 40x40 bitmap set on Account just before main starts: its width shows that main
        // displays the stored photo.
        Account.setPhoto(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Mari Tamm", text(main, R.id.nameView));
        assertEquals(EMAIL, text(main, R.id.emailView));
        assertEquals(40, photoWidth(main));
        assertEquals(View.GONE, main.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logoutButton).getVisibility());
    }

    /**
     * Routing: login's "register" and "lost password", registration's and lost password's
     * results each open the next screen with the email; a sign-in makes main show the account.
     */
    @Test
    public void loginRegistrationAndLostPasswordLeadOnWithEmail() {
        // The controller is kept so that main can be paused and resumed after the sign-in result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        String email = "route@example.com";

        main.findViewById(R.id.loginButton).performClick();
        // Every hop goes through main: a screen finishes with a result, main receives it and
        // starts the next screen, which the helper then builds.
        LoginActivity login = opened(main, LoginActivity.class, MainActivity.ACTIVITY_LOGIN_CODE);
        login.goToRegistrationOnClick(null);
        RegistrationActivity registration = back(main, login, RegistrationActivity.class, MainActivity.ACTIVITY_REGISTRATION_CODE);
        ((EditText) registration.findViewById(R.id.email)).setText(email);
        // The email typed on registration must reach login, then lost password and back again, as
        // the assertion after each hop checks.
        registration.goToLoginOnClick(null);
        login = back(main, registration, LoginActivity.class, MainActivity.ACTIVITY_LOGIN_CODE);
        assertEquals(email, text(login, R.id.emailView));

        login.goToLostPasswordOnClick(null);
        LostPasswordActivity lost = back(main, login, LostPasswordActivity.class, 0);
        assertEquals(email, text(lost, R.id.emailView));
        lost.goToLoginOnClick(null);
        login = back(main, lost, LoginActivity.class, MainActivity.ACTIVITY_LOGIN_CODE);
        assertEquals(email, text(login, R.id.emailView));
        login.goToLostPasswordOnClick(null);
        lost = back(main, login, LostPasswordActivity.class, 0);
        lost.goToRegistrationOnClick(null);
        back(main, lost, RegistrationActivity.class, MainActivity.ACTIVITY_REGISTRATION_CODE);

        main.findViewById(R.id.loginButton).performClick();
        login = opened(main, LoginActivity.class, MainActivity.ACTIVITY_LOGIN_CODE);
        ((EditText) login.findViewById(R.id.emailView)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.passwordView)).setText(PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        // login was built apart from main, so its result is handed over by hand; pause and resume
        // then let main show the signed-in account.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.pause().resume();
        assertEquals("Mari Tamm", text(main, R.id.nameView));
        assertEquals(EMAIL, text(main, R.id.emailView));
    }

    /** Sign out ends the server session (its id then gets 203) and main shows nobody. */
    @Test
    public void signOutEndsServerSession() {
        signIn(EMAIL, PASSWORD);
        String session = Account.getSessionId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.logoutButton).performClick();
        idle();

        assertEquals(main.getString(R.string.main_nobody_signed_in), text(main, R.id.nameView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
        assertEquals("", Account.getSessionId());
        // A second logout with the saved id checks the server side of the session.
        LogoutXML again = new LogoutXML(session);
        again.doIt();
        assertEquals(203, again.getResultCode());
    }

    /**
     * A picked image becomes a 200x200 photo that main shows, the account keeps, the server
     * confirms in a dialog and returns at the next login.
     */
    @Test
    public void pickedPhotoIsShownKeptAndReturnedByNextLogin() throws Exception {
        // nanoTime gives a new email on each run, so the account starts without a photo, as the
        // GONE check below confirms.
        String email = "photo" + System.nanoTime() + "@example.com";
        assertTrue(new RegistrationXML("Foto", "Test", email, new Date(0), "1", "1", "1", "1", "1", "1", "1").doIt());
        // The password is read from the server's mail log by the base class helper.
        String password = mailedPassword(email);
        signIn(email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.photoView).getVisibility());

        // A 400x300 red PNG, served through a content URI registered on the shadow resolver, is
        // the image that the picker returns.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://eu.zennelia.test.images/1");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        main.findViewById(R.id.photoButton).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // RESULT_OK with the URI plays the picker's reply; idle then delivers the save's reply and
        // the dialog.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // The 400x300 image comes back 200 wide, the photo size asserted here.
        assertEquals(200, photoWidth(main));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE");
        assertEquals("Your photo has been saved.", ((TextView) dialog.getDialog().findViewById(R.id.dialogText)).getText().toString());
        // Clearing the photo in memory and reloading shows that load restores it from what Account
        // stored.
        Account.setPhoto("");
        Account.load(main);
        assertFalse(Account.isPhotoEmpty());

        // A fresh sign-in after logout, then a new main screen, checks that the photo comes back
        // with the login.
        Account.logout(main);
        signIn(email, password);
        assertEquals(200, photoWidth(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * "et" from the picker is kept, becomes the default Locale (so the et server address and
     * lang), and a later start applies it again.
     */
    @Test
    public void chosenLanguageIsKeptAndAppliedAtStart() {
        Locale before = Locale.getDefault();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.languageButton).performClick();
            idle();
            ListView list = ((CustomPickerFragment) main.getSupportFragmentManager().findFragmentByTag("CUSTOM_PICKER")).getCustomItemListView();
            // Item 0 must be et, since that is the item clicked below.
            assertEquals("et", ((CustomItem) list.getItemAtPosition(0)).getCode());
            list.performItemClick(null, 0, 0);
            idle();

            assertEquals("et", Account.getLanguageCode(main));
            assertEquals("et", Locale.getDefault().getLanguage());
            CommandXML command = new CommandXML();
            assertEquals("https://www.api-two.example/api/", command.getAddress());
            assertEquals("et", command.getLang());

            // English is forced first, so et afterwards can come only from main's start reading
            // the stored code.
            Locale.setDefault(Locale.ENGLISH);
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("et", Locale.getDefault().getLanguage());
        } finally {
            // Both the stored code and the default Locale are put back, so that no later test
            // starts in et.
            Account.setLanguageCode(RuntimeEnvironment.getApplication(), "");
            Locale.setDefault(before);
        }
    }

    /** The screen main started last for result, opened from that intent; asserts its class and request code (0: any). */
    private static <T extends Activity> T opened(MainActivity main, Class<T> screen, int requestCode) {
        // Reading the next started intent takes it off the shadow's list, so each call sees the
        // following screen.
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        if (requestCode != 0) assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    /** Main receives what the finished screen returned, then the screen it opened is given back. */
    private static <T extends Activity> T back(MainActivity main, Activity finished, Class<T> screen, int requestCode) {
        // isFinishing confirms that the screen closed itself before its result is delivered.
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return opened(main, screen, requestCode);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the photo view is visible, then returns the bitmap's width, which tells the 40
     * and 200 px photos apart; the drawable must be a BitmapDrawable.
     */
    private static int photoWidth(MainActivity main) {
        ImageView photo = main.findViewById(R.id.photoView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }
}
