/*
 * Drives the account screens end to end under Robolectric: each test builds activities, types into
 * fields, clicks views and hands result intents between screens through ShadowActivity, as a user
 * would. Field checks run first, and a request starts only when they pass. After idle() each test
 * checks where the server's reply led: a field error, a message dialog, a started login screen or
 * a finished activity with RESULT_OK. registerAccount makes a fresh account per test from a
 * nanoTime-based email, and mailedPassword then gives the password to sign in with. Account holds
 * the session id statically, so changePassword swaps it out and puts it back.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eu.zennelia.design.picker.custom.CustomPickerFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Sign in, register, lost password and change password: through the app's screens. */
public class AccountJobsTest extends AppTestCase {

    /**
     * Key under which screens pass the email on to LoginActivity; the tests read it back from
     * started intents, so it must equal the key the app writes.
     */
    private static final String EXTRA_EMAIL = "eu.zennelia.liiklustestid.EMAIL";

    /** Field errors without a request, code 200 on the password, then a saved sign-in shown on main. */
    @Test
    public void signIn() throws Exception {
        // The first click with both fields empty must mark each one as required.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.emailView);
        EditText password = login.findViewById(R.id.passwordView);
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        // A malformed email and a too short password each get their own error.
        email.setText("not-an-email");
        password.setText("short");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(login.getString(R.string.error_short_password), password.getError().toString());
        // loginTask stays null only if the form was rejected before a sign-in task was created.
        assertNull("no request", login.loginTask);

        // A wrong password keeps the screen open and shows the server's message as the password
        // field's error.
        login = signIn(EMAIL, "password2");
        assertEquals("Wrong email or password", ((EditText) login.findViewById(R.id.passwordView)).getError().toString());
        assertFalse(login.isFinishing());

        // Main is kept as a controller so it can be paused and resumed later to refresh its
        // account views.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.loginButton).performClick();
        // Login is built from main's own intent so its result can be handed back to main with
        // receiveResult.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.emailView)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.passwordView)).setText(PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // idle lets the sign-in request finish before finishing and the result code are checked.
        idle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String session = Account.getSessionId();
        assertFalse(session.isEmpty());
        // The raw stored preference must differ from the in-memory id, since the session is kept
        // encrypted on disk.
        String stored = main.getSharedPreferences("LiiklusTestid", 0).getString("sessionId", "");
        assertNotEquals("kept encrypted", session, stored);
        // Clearing the in-memory id before load proves the stored value decrypts back to the same
        // session, not that the field simply kept it.
        Account.setSessionId("");
        Account.load(main);
        assertEquals(session, Account.getSessionId());
        assertEquals(EMAIL, Account.getEmail());

        // Main receives login's result, and pause then resume makes it show the signed-in name and
        // email.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        mainScreen.pause().resume();
        assertEquals("Mari Tamm", ((TextView) main.findViewById(R.id.nameView)).getText().toString());
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.emailView)).getText().toString());
    }

    /** Three steps with pickers and agreements; the server's dialog; OK opens login with the email. */
    @Test
    public void register() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.registrationButton).performClick();
        Intent toRegistration = shadowOf(main).getNextStartedActivity();
        // The nanoTime suffix gives each run an address not registered before.
        String email = "reg" + System.nanoTime() + "@example.com";
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, toRegistration).setup();
        RegistrationActivity registration = controller.get();
        fillRegistration(registration, email, 1985, 5, 20);

        // With agreement 4 still unchecked, register sets an error on that box instead of sending.
        click(registration, R.string.action_register);
        TextView box4 = registration.findViewById(R.id.agreement4CheckBox);
        assertEquals(registration.getString(R.string.error_agreement_not_confirmed), box4.getError().toString());
        idle();
        // Even after idle there is no message dialog, so no request went out.
        assertNull("no request", registration.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE"));
        registration.findViewById(R.id.agreement4CheckBox).performClick();
        // The screen turns while the request runs: the new screen shows the server's dialog.
        holdTasks();
        click(registration, R.string.action_register);
        // recreate returns a new activity instance, so the variable must be reassigned before the
        // held task runs and the dialog is looked up on it.
        registration = controller.recreate().get();
        runHeld();
        idle();

        AlertDialog dialog = messageDialog(registration);
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Registration is done"));
        assertTrue(texts.toString(), texts.contains("Your password has been sent to " + email + "."));
        // OK finishes registration; its result, passed to main, makes main start login with the
        // new email already typed in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(registration.isFinishing());

        ShadowActivity shadowMain = shadowOf(main);
        shadowMain.receiveResult(toRegistration, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        Intent toLogin = shadowMain.getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.emailView)).getText().toString());
        // A non-null value shows a password was sent for the new address.
        assertNotNull(mailedPassword(email));
    }

    /** Login's "lost password" opens the screen with the email; wrong birthday is refused; the new password signs in. */
    @Test
    public void lostPassword() throws Exception {
        String email = registerAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loginButton).performClick();
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.emailView)).setText(email);
        // The lost-password link finishes login with a result; handing it to main makes main start
        // LostPasswordActivity carrying the typed email.
        click(login, R.string.link_lost_password);
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent toLost = shadowOf(main).getNextStartedActivity();

        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class, toLost).setup().get();
        assertEquals(email, ((EditText) lost.findViewById(R.id.emailView)).getText().toString());
        // One day after the registered birthday (month 5 is June, as months are 0-based), so the
        // server refuses and its message appears as plain text on the screen, not in a dialog.
        pickDate(lost, R.id.birthdayView, 1985, 5, 21);
        lost.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        assertTrue(texts(lost.getWindow().getDecorView()).contains("No account has this email and birthday"));

        // The registered date succeeds; the dialog's OK finishes the screen, and main then starts
        // login with the email in EXTRA_EMAIL.
        pickDate(lost, R.id.birthdayView, 1985, 5, 20);
        lost.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        AlertDialog dialog = messageDialog(lost);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("A new password has been sent to " + email + "."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lost.isFinishing());
        shadowOf(main).receiveResult(toLost, shadowOf(lost).getResultCode(), shadowOf(lost).getResultIntent());
        Intent backToLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), backToLogin.getComponent().getClassName());
        assertEquals(email, backToLogin.getStringExtra(EXTRA_EMAIL));

        // mailedPassword now gives the password sent by the reset, which must sign in.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn(email, mailedPassword(email))).getResultCode());
    }

    /** Field errors, 204 on the current password, 203 to login, 1000 dialog and the new password signs in. */
    @Test
    public void changePassword() throws Exception {
        String email = registerAccount();
        // Signing in first gives the session the password change needs.
        assertTrue(signIn(email, mailedPassword(email)).isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.passwordButton).performClick();
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText now = screen.findViewById(R.id.passwordNowView);
        EditText fresh = screen.findViewById(R.id.passwordNewView);
        EditText confirm = screen.findViewById(R.id.passwordConfirmView);
        View change = screen.findViewById(R.id.passwordChangeButton);

        // With all three fields empty each one gets the required error.
        change.performClick();
        assertEquals(screen.getString(R.string.error_field_required), now.getError().toString());
        assertEquals(screen.getString(R.string.error_field_required), fresh.getError().toString());
        assertEquals(screen.getString(R.string.error_field_required), confirm.getError().toString());
        // A short current password and a confirm that differs from the new one; the confirm
        // mismatch is reported on the new password field.
        now.setText("short");
        fresh.setText("newpassword1");
        confirm.setText("newpassword2");
        change.performClick();
        assertEquals(screen.getString(R.string.error_short_password), now.getError().toString());
        assertEquals(screen.getString(R.string.error_new_password_confirm), fresh.getError().toString());
        // The form stays visible only if no request started.
        assertEquals("no request", View.VISIBLE, screen.findViewById(R.id.passwordForm).getVisibility());

        // A valid form with a wrong current password reaches the server, whose message lands on
        // the current password field.
        now.setText("wrongpassword");
        confirm.setText("newpassword1");
        change.performClick();
        idle();
        assertEquals("The current password is wrong", now.getError().toString());

        String session = Account.getSessionId();
        // An unknown session makes the server answer as signed out, and the screen starts
        // LoginActivity with the account's email; the real id is restored so the last step runs
        // signed in.
        Account.setSessionId("expired");
        change.performClick();
        idle();
        Intent toLogin = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(email, toLogin.getStringExtra(EXTRA_EMAIL));
        Account.setSessionId(session);

        // The mailed password is still the current one here, since only registration set it.
        now.setText(mailedPassword(email));
        change.performClick();
        idle();
        AlertDialog dialog = messageDialog(screen);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Your password has been changed."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn(email, "newpassword1")).getResultCode());
    }

    // ------------------------------------------------------------------ helpers

    private static void fillRegistration(RegistrationActivity registration, String email, int year, int month, int day) {
        ((EditText) registration.findViewById(R.id.firstName)).setText("Jaan");
        ((EditText) registration.findViewById(R.id.lastName)).setText("Kask");
        ((EditText) registration.findViewById(R.id.email)).setText(email);
        // Step one holds names and email; step two holds the birthday and three list pickers.
        click(registration, R.string.action_next);
        pickDate(registration, R.id.birthdayView, year, month, day);
        int[] pickers = { R.id.sex, R.id.city, R.id.school };
        for (int picker : pickers) {
            registration.findViewById(picker).performClick();
            idle();
            // The picker fragment exists only after idle has run the fragment transaction started
            // by the click.
            CustomPickerFragment fragment = (CustomPickerFragment) registration.getSupportFragmentManager().findFragmentByTag("CUSTOM_PICKER");
            ListView list = fragment.getCustomItemListView();
            // Chooses position 1 with a null view; the assert below only checks that the field
            // then shows some text.
            list.performItemClick(null, 1, list.getItemIdAtPosition(1));
            idle();
            assertFalse(((TextView) registration.findViewById(picker)).getText().toString().isEmpty());
        }
        // Step three: only agreements 1 to 3 are checked, leaving agreement 4 to the caller so
        // register can test the refusal.
        click(registration, R.string.action_next);
        int[] boxes = { R.id.agreement1CheckBox, R.id.agreement2CheckBox, R.id.agreement3CheckBox };
        for (int box : boxes) {
            registration.findViewById(box).performClick();
        }
    }

    /** Opens the date picker by its field and confirms the given date (month 0-based). */
    private static void pickDate(FragmentActivity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        idle();
        // Found by the DATE_PICKER tag after idle, then set and confirmed through its positive
        // button as a user would.
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DATE_PICKER")).getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(((TextView) activity.findViewById(field)).getText().toString().isEmpty());
    }

    /** Registers a new account through the registration screen and returns its email. */
    private static String registerAccount() {
        String email = "acc" + System.nanoTime() + "@example.com";
        // Built without an intent, unlike in register, since no result goes back to main.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(registration, email, 1985, 5, 20);
        registration.findViewById(R.id.agreement4CheckBox).performClick();
        click(registration, R.string.action_register);
        idle();
        // The message dialog is the only sign of success checked here; its text is not.
        assertNotNull(messageDialog(registration));
        return email;
    }

    /**
     * With no DIALOG_MESSAGE fragment, getDialog is called on null and the test fails with
     * NullPointerException.
     */
    private static AlertDialog messageDialog(FragmentActivity activity) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE")).getDialog();
    }

    /** Clicks the shown view whose text is the string. */
    private static void click(Activity activity, int text) {
        // Takes the first match in depth-first order; the assert message is the text itself, so a
        // failure names the missing label.
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), activity.getString(text), found);
        assertFalse(activity.getString(text), found.isEmpty());
        found.get(0).performClick();
    }

    private static void find(View view, String text, List<View> found) {
        // Only shown views match, so labels on hidden registration steps are skipped; buttons
        // match too, being TextViews.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Recurses through every child, so matches keep tree order: a parent before its
                // children.
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Unlike find, this collects text from hidden views too, so contains checks do not depend on
     * visibility.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
