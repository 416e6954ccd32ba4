/*
 * Shows a simple message dialog whose title and body text are passed in through newInstance and
 * kept in the fragment arguments, so they are still there if the fragment is recreated.
 * onCreateDialog reads them back, inflates the message layout for the body and builds an
 * AlertDialog with a single OK button. Pressing OK or cancelling the dialog is reported to the
 * host activity, but only when that activity implements the nested OnNoticeDialogListener;
 * otherwise both events are ignored.
 */
package eu.zennelia.design.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

public class DialogMessageFragment extends DialogFragment {

    private static final String LOG_TAG = DialogMessageFragment.class.getSimpleName();

    private static final String DIALOG_TITLE_KEY = "DialogMessageFragment_TITLE";
    private static final String DIALOG_TEXT_KEY = "DialogMessageFragment_TEXT";


    public DialogMessageFragment() {
    }

    /**
     * Use this factory rather than the empty constructor, because onCreateDialog reads both values
     * from the arguments set here.
     */
    public static DialogMessageFragment newInstance(String dialogTitle, String dialogText) {
        DialogMessageFragment f = new DialogMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_TITLE_KEY, dialogTitle);
        args.putSerializable(DIALOG_TEXT_KEY, dialogText);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        try {
            Bundle bundle = getArguments();
            // The casts assume both entries were stored as strings by newInstance; if the
            // arguments were never set, getArguments() is null and the resulting exception is
            // caught below.
            String dialogTitle = (String) bundle.getSerializable(DIALOG_TITLE_KEY);
            String dialogText = (String) bundle.getSerializable(DIALOG_TEXT_KEY);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogMessageStyle);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_message, null);
            TextView tvDialogText = dialogLayout.findViewById(R.id.dialogText);
            tvDialogText.setText(dialogText);

            // The title is formatted with %1$s, which yields the title text unchanged, and is then
            // parsed as HTML so any markup in it is rendered; the body text is set as plain text.
            mBuilder.setView(dialogLayout)
                    .setTitle(Html.fromHtml(String.format("%1$s", dialogTitle)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The host is looked up when the button is pressed rather than
                            // captured when the dialog is built, so the activity attached at that
                            // moment receives the event.
                            FragmentActivity hostActivity = getActivity();
                            if (hostActivity instanceof OnNoticeDialogListener) {
                                OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
                                clickListener.onDialogPositiveClick(DialogMessageFragment.this);
                            }
                        }
                    });
            return mBuilder.create();
        } catch (Exception e) {
            // Any failure while building the dialog is logged and null is returned in place of a
            // dialog.
            ALog.e(LOG_TAG, "onCreateDialog", e);
            return null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with the back button, goes through onCancel rather than the OK
        // listener, so the host receives onDialogCancelClick instead of onDialogPositiveClick.
        super.onCancel(dialog);

        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof OnNoticeDialogListener) {
            OnNoticeDialogListener clickListener = (OnNoticeDialogListener) hostActivity;
            clickListener.onDialogCancelClick(DialogMessageFragment.this);
        }
    }

    public interface OnNoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
        void onDialogCancelClick(DialogFragment dialog);
    }
}
