/*
 * Turns each Attempt into a list row showing name, period and question count, plus a status that
 * depends on the score. A null score shows the attempt as in progress with the continue colour. A
 * score of 90 or more shows an accepted medal and colour; anything lower shows a rejected medal
 * and colour. Rows are inflated once and then reused, with their child views cached in a holder
 * stored in the row's tag.
 */
package eu.zennelia.liiklustestid.attempt;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

import java.util.List;

public class AttemptListAdapter extends ArrayAdapter<Attempt> {
    private static final String LOG_TAG = AttemptListAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private int layoutResourceId;

    public AttemptListAdapter(Context context, int layoutResource, List<Attempt> objects) {
        super(context, layoutResource, objects);

        this.layoutResourceId = layoutResource;
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.inflater = ((Activity) context).getLayoutInflater();
    }

    /**
     * Looks up a drawable id by resource name in this package and returns 0 when none exists or
     * the lookup throws, logging either case.
     */
    private int getResId(String drawableName) {
        try {
            int resId = this.context.getResources().getIdentifier(drawableName, "drawable",
                    this.context.getPackageName());

            if (resId == 0) {
                ALog.d(LOG_TAG, "drawableName: " + drawableName);
            }

            return resId;
        }
        catch (Exception ex) {
            ALog.e(LOG_TAG, ex, "Failure to get '%1$s' drawable id.", drawableName);
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        Attempt currentData = getItem(position);

        ViewHolder holder;
        // A new row is inflated and its child views are found once; a recycled row gets them back
        // from its tag, which avoids repeated findViewById calls.
        if (row == null) {
            holder = new ViewHolder();
            // With attachToRoot false the parent supplies only the layout params, and the list
            // attaches the row itself.
            row = this.inflater.inflate(this.layoutResourceId, parent, false);
            holder.titleLayout = row.findViewById(R.id.titleLayout);
            holder.name = row.findViewById(R.id.name);
            holder.period = row.findViewById(R.id.period);
            holder.questionCount = row.findViewById(R.id.questionCount);
            holder.testStatus = row.findViewById(R.id.textStatus);
            holder.testResult = row.findViewById(R.id.textResult);
            holder.medal = row.findViewById(R.id.medal);
            holder.statusLayout = row.findViewById(R.id.statusLayout);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.name.setText(currentData.getName());
        holder.period.setText(currentData.getPeriod());
        // Question count must be non-null here, since toString is called on it.
        holder.questionCount.setText(currentData.getQuestionCount().toString());

        int medalId;
        int colorId;

        if (currentData.getTotal() == null) {
            medalId = R.drawable.medal_progress;
            holder.testResult.setText(this.context.getString(R.string.test_is_not_completed));
            holder.testStatus.setText(this.context.getString(R.string.continue_test));
            colorId = R.color.continueYellow;
        }
        else {
            // The result text fills the your_result string with the formatted score, such as
            // "87.5%".
            holder.testResult.setText(String.format(this.context.getString(R.string.your_result), currentData.getTotalString()));
            // The pass mark is inclusive: 90.0 is accepted and 89.9 is rejected.
            if (currentData.getTotal() >= 90) {
                medalId = R.drawable.medal;
                holder.testStatus.setText(this.context.getString(R.string.result_accept));
                colorId = R.color.resultAccept;
            }
            else {
                medalId = R.drawable.medal_failed;
                holder.testStatus.setText(this.context.getString(R.string.result_reject));
                colorId = R.color.resultReject;
            }
        }

        holder.medal.setImageDrawable(ContextCompat.getDrawable(this.context, medalId));
        // The chosen colour applies to both the status text and the title background, so the two
        // always match.
        holder.testStatus.setTextColor(ContextCompat.getColor(this.context, colorId));
        holder.titleLayout.setBackgroundColor(ContextCompat.getColor(this.context, colorId));

        return row;
    }

    private static class ViewHolder
    {
        public LinearLayout titleLayout;
        public TextView name;
        public TextView period;
        public TextView questionCount;
        public TextView testStatus;
        public TextView testResult;
        public ImageView medal;
        public LinearLayout statusLayout;
    }
}
