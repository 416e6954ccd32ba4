/*
 * Shows a date picker dialog that starts on a Date stored in the fragment arguments, and passes
 * the picked date to the hosting activity when that activity implements the nested
 * OnDateSetListener. Create it through newInstance so the arguments bundle holds the start date.
 * onCreateDialog reads that date, splits it into year, zero-based month and day, and builds the
 * platform dialog with this fragment as its callback. onDateSet turns the month into a one-based
 * value before building and parsing the date it forwards.
 */
package eu.zennelia.design.picker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import eu.zennelia.utils.ALog;
import eu.zennelia.utils.Parser;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String LOG_TAG = DatePickerFragment.class.getSimpleName();
    private static final String DEFAULT_DATE_KEY = "DatePickerFragment";

    public static DatePickerFragment newInstance(String title, Date defDate) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        // A null default is replaced by the current time, so onCreateDialog always finds a Date
        // under DEFAULT_DATE_KEY.
        args.putSerializable(DEFAULT_DATE_KEY, ((defDate == null) ? Calendar.getInstance().getTime() : defDate));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Date defDate = (Date) getArguments().getSerializable(DEFAULT_DATE_KEY);
        int[] ymd = ymdTripleFor(defDate);

        return new DatePickerDialog(getActivity(), this, ymd[0], ymd[1], ymd[2]);
    }

    /**
     * Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog takes, so
     * the triple is passed through unchanged.
     */
    private int[] ymdTripleFor(Date defDate) {
        Calendar defCalendar = Calendar.getInstance();

        defCalendar.setTime(defDate);

        return new int[]{
                defCalendar.get(Calendar.YEAR),
                defCalendar.get(Calendar.MONTH),
                defCalendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ALog.d(LOG_TAG, "onDismiss");
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ALog.d(LOG_TAG, "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ALog.d(LOG_TAG, "onDateSet");
        // The date is forwarded only while the picker view is displayed on screen.
        if (view.isShown()) {
            FragmentActivity parent = getActivity();
            if (parent instanceof OnDateSetListener) {
                OnDateSetListener owner = (OnDateSetListener) parent;
                // The month is shifted to one-based and nothing is zero-padded, so month index 0
                // with day 5 becomes "-1-5" after the year.
                String date = String.format("%1$d-%2$d-%3$d", year, monthOfYear + 1, dayOfMonth);
                Date selectedDate = Parser.parseDateDef(date, null);
                // Listeners get the one-based month, unlike the platform callback this method
                // overrides.
                owner.onDateSet(view, year, monthOfYear + 1, dayOfMonth, selectedDate);
            }
        }
    }

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, Date date);
    }
}
