/*
 * Shows the stored Account and links the sign-in screens with each other and with the rest of the
 * app. reloadData reads Account and decides which views and buttons appear. It runs in onCreate,
 * again from onResume when the static needReloadData flag was raised, and directly after a task of
 * this screen changes the account. onActivityResult chains the login, registration and
 * lost-password screens using the request code and boolean extras in each result Intent. Logout
 * and photo upload each run in an AsyncTask kept in a field: a non-null field blocks a second
 * start, and onPostExecute or onCancelled clears it and hides the progress view.
 */
package eu.zennelia.liiklustestid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zennelia.design.dialog.DialogMessageFragment;
import eu.zennelia.design.picker.custom.CustomItem;
import eu.zennelia.design.picker.custom.CustomPickerFragment;
import eu.zennelia.liiklustestid.network.LogoutXML;
import eu.zennelia.liiklustestid.network.UserPhotoXML;
import eu.zennelia.liiklustestid.roadsigntype.RoadSignTypeListActivity;
import eu.zennelia.liiklustestid.testlist.TestListActivity;
import eu.zennelia.utils.ALog;
import eu.zennelia.utils.ImageManager;

import java.util.List;
import java.util.Locale;

/**
 * Launcher screen. Shows who is signed in and leads to every part of the app. Its static members
 * let the other screens open login and registration for their own result (request codes 101 and
 * 102) and ask this screen to reload the account.
 */
public class MainActivity extends LocalizationAppCompatActivity implements CustomPickerFragment.OnCustomItemSetListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static final String TAG_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String TAG_DIALOG_CUSTOM_PICKER = "CUSTOM_PICKER";

    /**
     * Keys for the extras carried in the result Intents of the sign-in screens; AttemptNewActivity
     * reads the TO_REGISTRATION key as a string literal, so the two must stay equal.
     */
    private static final String EXTRA_EMAIL = "eu.zennelia.liiklustestid.EMAIL";
    private static final String EXTRA_TO_LOST_PASSWORD = "eu.zennelia.liiklustestid.TO_LOST_PASSWORD";
    private static final String EXTRA_TO_REGISTRATION = "eu.zennelia.liiklustestid.TO_REGISTRATION";

    /**
     * Public so other screens can start login or registration through the static helpers below and
     * match the same codes in their own onActivityResult.
     */
    public static final int ACTIVITY_LOGIN_CODE = 101;
    public static final int ACTIVITY_REGISTRATION_CODE = 102;
    /**
     * Only this screen starts requests with these two codes, so only its onActivityResult handles
     * them.
     */
    private static final int ACTIVITY_LOST_PASSWORD_CODE = 103;
    private static final int ACTIVITY_PICK_PHOTO_CODE = 104;

    /**
     * Passed to the picker and handed back in onCustomItemSet, which compares against it to
     * recognise the language pick.
     */
    private static final int REQ_CODE_PICK_LANGUAGE = 1;

    /** Side of the square account photo, in pixels. */
    private static final int PHOTO_SIZE = 200;

    /**
     * Set when the account changes elsewhere (login, Account.logout). onResume then shows the
     * account again.
     */
    public static boolean needReloadData = false;

    /**
     * Snackbar anchor, and also the view whose post defers recreate after a language change.
     */
    private View mainView = null;
    private View mainForm;
    private View progressView;
    private ImageView photoView;
    private TextView nameView;
    private TextView emailView;
    private View loginButton;
    private View registrationButton;
    private View logoutButton;
    private View passwordButton;
    private View photoButton;

    /**
     * A non-null task means one is running; logoutOnClick and sendPhoto return early then, so at
     * most one logout and one upload run at a time.
     */
    private LogoutTask logoutTask = null;
    private PhotoTask photoTask = null;

    /**
     * Opens the login screen for result 101 on the given activity, with the email filled in.
     */
    public static void startLoginActivity(Activity activity, String email) {
        // The result goes to the passed activity, so that activity must handle ACTIVITY_LOGIN_CODE
        // itself, as this screen and AttemptNewActivity do.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        activity.startActivityForResult(intent, ACTIVITY_LOGIN_CODE);
    }

    /**
     * Opens the login screen with the email from a result Intent (registration, lost password).
     */
    public static void startLoginActivity(Activity activity, Intent data) {
        // A null Intent gives an empty email; an Intent without the extra gives null from
        // getStringExtra, which is passed on unchanged.
        startLoginActivity(activity, data == null ? "" : data.getStringExtra(EXTRA_EMAIL));
    }

    public static void startRegistrationActivity(Activity activity) {
        // The result (102) goes to the passed activity; on RESULT_OK both shown screens go on to
        // login with the returned Intent.
        activity.startActivityForResult(new Intent(activity, RegistrationActivity.class), ACTIVITY_REGISTRATION_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // The lookups and the first reloadData are wrapped so that an exception is logged through
        // ALog instead of ending the launcher screen.
        try {
            mainView = findViewById(R.id.mainLayout);
            mainForm = findViewById(R.id.mainForm);
            progressView = findViewById(R.id.mainProgress);

            photoView = findViewById(R.id.photoView);
            nameView = findViewById(R.id.nameView);
            emailView = findViewById(R.id.emailView);

            loginButton = findViewById(R.id.loginButton);
            registrationButton = findViewById(R.id.registrationButton);
            logoutButton = findViewById(R.id.logoutButton);
            passwordButton = findViewById(R.id.passwordButton);
            photoButton = findViewById(R.id.photoButton);

            // reloadData also clears needReloadData, so the onResume that follows onCreate does
            // not redraw the same state again.
            reloadData();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onCreate", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read only when the screen comes back to the front, so a change made while this screen is
        // showing has to call reloadData directly, as LogoutTask and PhotoTask do.
        if (needReloadData) {
            reloadData();
        }
    }

    /**
     * Shows the signed-in account, or that nobody is signed in, with the buttons that fit.
     */
    private void reloadData() {
        // Cleared first, so the flag cannot trigger a second reload of the same state.
        needReloadData = false;

        // A non-empty session id is the only sign-in test; name and email are not checked.
        boolean signedIn = !TextUtils.isEmpty(Account.getSessionId());

        if (signedIn) {
            // trim removes the joining space when one name is empty, e.g. first name "X" with an
            // empty last name gives "X " and then "X".
            nameView.setText((Account.getFirstName() + " " + Account.getLastName()).trim());
            emailView.setText(Account.getEmail());
        } else {
            nameView.setText(R.string.main_nobody_signed_in);
            emailView.setText("");
        }
        emailView.setVisibility(signedIn ? View.VISIBLE : View.GONE);

        // Signed out, no photo is asked for; signed in with getPhotoBitmap returning null, the
        // ImageView is hidden rather than left as an empty frame.
        Bitmap photo = signedIn ? Account.getPhotoBitmap() : null;
        photoView.setImageBitmap(photo);
        photoView.setVisibility(photo != null ? View.VISIBLE : View.GONE);

        // The three signed-in buttons and the two signed-out buttons never show together, so each
        // handler only runs in the state it belongs to.
        loginButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        registrationButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        passwordButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        photoButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    public void loginOnClick(View view) {
        startLoginActivity(this, Account.getEmail());
    }

    public void registrationOnClick(View view) {
        startRegistrationActivity(this);
    }

    public void passwordOnClick(View view) {
        startActivity(new Intent(this, PasswordActivity.class));
    }

    public void testListOnClick(View view) {
        startActivity(new Intent(this, TestListActivity.class));
    }

    public void roadSignTypeListOnClick(View view) {
        startActivity(new Intent(this, RoadSignTypeListActivity.class));
    }

    public void photoOnClick(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, ACTIVITY_PICK_PHOTO_CODE);
        } catch (Exception e) {
            ALog.e(LOG_TAG, "photoOnClick", e);
        }
    }

    public void languageOnClick(View view) {
        // The stored code marks the current choice in the list built by CustomItem.getList from
        // the name and value arrays; with none stored, the default Locale's language is used, e.g.
        // "et" on a device set to Estonian.
        String code = Account.getLanguageCode(this);
        if (code.isEmpty()) {
            code = Locale.getDefault().getLanguage();
        }
        List<CustomItem> data = CustomItem.getList(getResources(), R.array.main_language_name, R.array.main_language_value, code);

        CustomPickerFragment customPicker = CustomPickerFragment.newInstance(getString(R.string.main_picker_title_language), data, REQ_CODE_PICK_LANGUAGE);
        customPicker.show(getSupportFragmentManager(), TAG_DIALOG_CUSTOM_PICKER);
    }

    @Override
    public void onCustomItemSet(int reqCode, String value, String title) {
        if (reqCode == REQ_CODE_PICK_LANGUAGE) {
            // The choice is stored first, because updateLanguage reads it back from Account
            // through the application context; it then changes the default Locale and these
            // Resources before recreate rebuilds the views.
            Account.setLanguageCode(this, value);
            LiiklustestidApplication.updateLanguage(getResources());
            // Posted, so the picker dismisses itself before the screen is rebuilt in the new
            // language.
            mainView.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    public void logoutOnClick(View view) {
        // Taps during a running logout are ignored.
        if (logoutTask != null) return;

        // Connectivity is checked first, so an offline tap only shows the no_network Snackbar and
        // no request is made.
        if (isConnected()) {
            showProgress(true);
            // The session id is captured now on the UI thread, so the task ends the session that
            // was current at the tap.
            logoutTask = new LogoutTask(Account.getSessionId());
            logoutTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private void sendPhoto(Uri uri) {
        if (photoTask != null) return;

        if (isConnected()) {
            showProgress(true);
            // Only the Uri string goes to the task; reading and scaling the image happen in
            // doInBackground, off the UI thread.
            photoTask = new PhotoTask(uri.toString(), Account.getSessionId());
            photoTask.execute((Void) null);
        } else {
            Snackbar.make(mainView, R.string.no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The login screen can ask to go on to lost password or to registration
                        // through boolean extras; only a plain OK means a login happened, and the
                        // redraw then waits for onResume through the flag.
                        if (data != null && data.getBooleanExtra(EXTRA_TO_LOST_PASSWORD, false)) {
                            Intent intent = new Intent(this, LostPasswordActivity.class);
                            // The email from the login result is carried into the lost-password
                            // screen.
                            intent.putExtra(EXTRA_EMAIL, data.getStringExtra(EXTRA_EMAIL));
                            startActivityForResult(intent, ACTIVITY_LOST_PASSWORD_CODE);
                        } else if (data != null && data.getBooleanExtra(EXTRA_TO_REGISTRATION, false)) {
                            startRegistrationActivity(this);
                        } else {
                            needReloadData = true;
                        }
                    } catch (Exception e) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOGIN_CODE", e);
                    }
                }
                break;
            case ACTIVITY_REGISTRATION_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // After registration, login opens with the email from the registration
                        // result.
                        startLoginActivity(this, data);
                    } catch (Exception e) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_REGISTRATION_CODE", e);
                    }
                }
                break;
            case ACTIVITY_LOST_PASSWORD_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        // Lost password leads either to registration or back to login with the
                        // email it returns.
                        if (data != null && data.getBooleanExtra(EXTRA_TO_REGISTRATION, false)) {
                            startRegistrationActivity(this);
                        } else {
                            startLoginActivity(this, data);
                        }
                    } catch (Exception e) {
                        ALog.e(LOG_TAG, "onActivityResult.ACTIVITY_LOST_PASSWORD_CODE", e);
                    }
                }
                break;
            case ACTIVITY_PICK_PHOTO_CODE:
                // A cancelled pick, or a result without a Uri, does nothing.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    sendPhoto(data.getData());
                }
                break;
            default:
                // Request codes this screen did not start go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which gives false.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    public void info(String title, String text) {
        DialogMessageFragment dialog = DialogMessageFragment.newInstance(title, text);
        // newInstance can return null, and then no dialog is shown.
        if (dialog != null) dialog.show(getSupportFragmentManager(), TAG_DIALOG_MESSAGE);
    }

    private void showProgress(final boolean show) {
        // Swaps form and spinner with no animation; each task's onPostExecute and onCancelled turn
        // it off again.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills serverMessage for a failed command the way the other screens do.
     */
    private String failMessage(int code, int responseCode, String resultMessage) {
        // A positive result code brings the server's own text; code 0 with response code 0 means
        // no answer arrived, so the network hint is shown; anything else, e.g. code 0 with
        // response code 500 or a negative code, gets the generic retry text.
        if (code > 0) {
            return resultMessage;
        } else if (code == 0 && responseCode == 0) {
            return getString(R.string.check_network);
        } else {
            return getString(R.string.try_again_later);
        }
    }

    /**
     * Ends the session on the server, then clears the account here. A 203 means the server no
     * longer knows the session, so the account is cleared then too.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        private final String sessionId;

        private String serverMessage = "";
        /**
         * Stays 0 when doIt throws, which makes the task report failure.
         */
        private int code = 0;

        LogoutTask(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LogoutXML logoutXML = new LogoutXML(sessionId);
                logoutXML.doIt();
                // Positional format: the code (argument 2) prints before the message (argument 1),
                // e.g. "result: (1000) OK".
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", logoutXML.getResultMessage(), logoutXML.getResultCode());

                code = logoutXML.getResultCode();
                // 1000 and 203 both return true, so onPostExecute clears the local account in
                // either case.
                if (code == 1000 || code == 203) {
                    return true;
                }
                // Runs on the background thread, but failMessage only reads string resources.
                serverMessage = failMessage(code, logoutXML.getResponseCode(), logoutXML.getResultMessage());
            } catch (Exception e) {
                ALog.e(LOG_TAG, "LogoutTask.doInBackground", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Cleared first, so a new logout can start even if the rest of this method throws.
                logoutTask = null;
                showProgress(false);

                if (success) {
                    Account.logout(MainActivity.this);
                    // Called directly because onResume does not run while this screen stays in
                    // front.
                    reloadData();
                } else {
                    Snackbar.make(mainView, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ALog.e(LOG_TAG, "LogoutTask.onPostExecute", e);
            }
        }

        @Override
        protected void onCancelled() {
            logoutTask = null;
            showProgress(false);
        }
    }

    /**
     * Makes the picked image a small square JPEG, sends it to the server and, once the server has
     * it, keeps it in the account.
     */
    public class PhotoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The picked Uri as a string, read by ImageManager.getRawFromFile.
         */
        private final String imageName;
        private final String sessionId;

        /**
         * The Base64 JPEG kept from doInBackground, so onPostExecute stores exactly what the
         * server accepted.
         */
        private String photo = "";
        private String serverMessage = "";
        /**
         * Stays 0 when reading or sending throws, so onPostExecute does not take an exception for
         * a 203 and open login.
         */
        private int code = 0;
        /**
         * Filled from the server's answer only on success and shown in the dialog afterwards.
         */
        private String dialogTitle = "";
        private String dialogText = "";

        PhotoTask(String imageName, String sessionId) {
            this.imageName = imageName;
            this.sessionId = sessionId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Uses PHOTO_SIZE for both sides; decoding and scaling a full-size picture happen
                // here on the background thread.
                byte[] raw = new ImageManager(MainActivity.this, PHOTO_SIZE, PHOTO_SIZE)
                        .setIsScale(true)
                        .setIsResize(true)
                        .setIsCrop(true)
                        .setUseOrientation(true)
                        .getRawFromFile(imageName, 90);
                // A null result means the image could not be read; nothing is sent, the message
                // explains it, and code stays 0.
                if (raw == null) {
                    serverMessage = getString(R.string.main_photo_not_read);
                    return false;
                }
                // The same form as Account.setPhoto(Bitmap) keeps: Base64 of the JPEG bytes.
                photo = Base64.encodeToString(raw, Base64.DEFAULT);

                UserPhotoXML userPhotoXML = new UserPhotoXML(sessionId, photo);
                userPhotoXML.doIt();
                ALog.d(LOG_TAG, "result: (%2$d) %1$s", userPhotoXML.getResultMessage(), userPhotoXML.getResultCode());

                code = userPhotoXML.getResultCode();
                // Only 1000 counts as success; unlike logout, 203 is a failure here, and
                // onPostExecute opens login for it.
                if (code == 1000) {
                    dialogTitle = userPhotoXML.getDialogTitle();
                    dialogText = userPhotoXML.getDialogText();
                    return true;
                }
                serverMessage = failMessage(code, userPhotoXML.getResponseCode(), userPhotoXML.getResultMessage());
            } catch (Exception e) {
                ALog.e(LOG_TAG, "PhotoTask.doInBackground", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                photoTask = null;
                showProgress(false);

                if (success) {
                    // The account keeps the photo only after the server accepted it, then it is
                    // saved, the same store that the application loads at each start.
                    Account.setPhoto(photo);
                    Account.save(MainActivity.this);
                    reloadData();
                    info(dialogTitle, dialogText);
                } else if (code == 203) {
                    // The server no longer holds the session, so login opens with the stored email
                    // and its result comes back to this screen's onActivityResult.
                    startLoginActivity(MainActivity.this, Account.getEmail());
                } else {
                    Snackbar.make(mainView, serverMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                ALog.e(LOG_TAG, "PhotoTask.onPostExecute", e);
            }
        }

        @Override
        protected void onCancelled() {
            photoTask = null;
            showProgress(false);
        }
    }
}
