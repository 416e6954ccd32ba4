/*
 * Offers a three-choice prompt to rate the app (now, later, no) and a static helper that opens the
 * app's store page. newInstance stores the title and text in the arguments, and onCreateDialog
 * builds an AlertDialog whose body text is a format string filled in with the app name. Each of
 * the three buttons and a cancel is forwarded to the host activity through the nested listener, if
 * the host implements it. The dialog never calls rateApp itself, so the host decides when to open
 * the store.
 */
package eu.zennelia.design.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

public class DialogRateAppFragment extends DialogFragment  {

    private static final String LOG_TAG = DialogRateAppFragment.class.getSimpleName();

    public static final String TAG_DIALOG_RATE_APP = "DIALOG_RATE_APP";

    private static final String DIALOG_TITLE_KEY = "DialogRateAppFragment_TITLE";
    private static final String DIALOG_TEXT_KEY = "DialogRateAppFragment_TEXT";


    public DialogRateAppFragment() {
    }

    /**
     * Use this factory so onCreateDialog finds the title and the text format in the arguments.
     */
    public static DialogRateAppFragment newInstance(String dialogTitle, String dialogText) {
        DialogRateAppFragment f = new DialogRateAppFragment();
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_TITLE_KEY, dialogTitle);
        args.putSerializable(DIALOG_TEXT_KEY, dialogText);
        f.setArguments(args);
        return f;
    }

    public static void rateApp(Activity activity) {
        try {
            final String appPackageName = activity.getApplicationContext().getPackageName();
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store screen out of the history once the user leaves it, and
            // NEW_DOCUMENT together with MULTIPLE_TASK opens it as its own task instead of on top
            // of this app's task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } catch (Exception e) {
            // Any other failure, including the fallback start itself throwing, is logged and
            // swallowed, so the caller never sees an exception.
            ALog.e(LOG_TAG, "rateApp", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        try {
            Bundle bundle = getArguments();
            String dialogTitle = (String) bundle.getSerializable(DIALOG_TITLE_KEY);
            String dialogText = (String) bundle.getSerializable(DIALOG_TEXT_KEY);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogMessageStyle);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_message, null);
            TextView tvDialogText = dialogLayout.findViewById(R.id.dialogText);
            // dialogText is used as a format string with the app name as its first argument: a
            // text "Do you like %s?" with app name "Quiz" gives "Do you like Quiz?". Text without
            // a specifier is shown as is; a malformed specifier throws and is caught below.
            tvDialogText.setText(String.format(dialogText, getString(R.string.app_name)));

            // Unlike the plain message dialog, the title here is set as plain text and not parsed
            // as HTML.
            mBuilder.setView(dialogLayout)
                    .setTitle(dialogTitle)
                    .setNegativeButton(R.string.rate_app_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Each button resolves the host when it is pressed and calls the
                            // matching method: "no" maps to negative, "later" to neutral and "now"
                            // to positive.
                            FragmentActivity hostActivity = getActivity();
                            if (hostActivity instanceof OnNoticeDialogListener) {
                                OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
                                clickListener.onDialogNegativeClick(DialogRateAppFragment.this);
                            }
                        }
                    })
                    .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            FragmentActivity hostActivity = getActivity();
                            if (hostActivity instanceof OnNoticeDialogListener) {
                                OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
                                clickListener.onDialogNeutralClick(DialogRateAppFragment.this);
                            }
                        }
                    })
                    .setPositiveButton(R.string.rate_app_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            FragmentActivity hostActivity = getActivity();
                            if (hostActivity instanceof OnNoticeDialogListener) {
                                OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
                                clickListener.onDialogPositiveClick(DialogRateAppFragment.this);
                            }
                        }
                    });
            return mBuilder.create();
        } catch (Exception e) {
            ALog.e(LOG_TAG, "onCreateDialog", e);
            // On any exception while building, the error is logged and null is returned.
            return null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling is reported separately from the three buttons, through onDialogCancelClick.
        super.onCancel(dialog);

        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof OnNoticeDialogListener) {
            OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
            clickListener.onDialogCancelClick(DialogRateAppFragment.this);
        }
    }

    /**
     * This is a separate type from the message dialog's listener of the same name and adds
     * onDialogNeutralClick for the "later" button, so a host showing both dialogs has to implement
     * each interface.
     */
    public interface OnNoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
        void onDialogNeutralClick(DialogFragment dialog);
        void onDialogCancelClick(DialogFragment dialog);
    }


}
