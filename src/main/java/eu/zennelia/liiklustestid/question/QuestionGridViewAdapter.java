/*
 * Renders each QuestionStatus as a grid cell that shows its number. The text colour and background
 * are chosen from the status type, and an active question gets a separate background while keeping
 * its status text colour. Rows are inflated once and then reused through a ViewHolder stored in
 * the view tag.
 */
package eu.zennelia.liiklustestid.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;

import java.util.ArrayList;

public class QuestionGridViewAdapter extends ArrayAdapter<QuestionStatus> {
    private static final String LOG_TAG = QuestionGridViewAdapter.class.getSimpleName();

    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;
    private int layoutResourceId;

    static class ViewHolder {
        TextView numberView;
    }

    /**
     * The list passed in backs the adapter, and each position is read from it through getItem.
     */
    public QuestionGridViewAdapter(Context context, int layoutResourceId, ArrayList<QuestionStatus> currentQuestions) {
        super(context, layoutResourceId, currentQuestions);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // attachToRoot is false, so the parent supplies only layout parameters and the adapter
            // view adds the row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.numberView = row.findViewById(R.id.numberView);
            row.setTag(holder);
        }
        else
        {
            // Recycled rows already carry the holder that was set on their first inflation.
            holder = (ViewHolder)row.getTag();
        }

        Drawable bg;
        QuestionStatus questionStatus = getItem(position);

        holder.numberView.setText(Integer.toString(questionStatus.getNrId()));


        int colorText;
        // The default branch covers OMITTED and any other status that is not listed.
        switch (questionStatus.getStatusType()){
            case COMPLETED:
                colorText = ContextCompat.getColor(this.context, R.color.questionCompleted);
                bg = ContextCompat.getDrawable(this.context, R.drawable.nav_question_completed);
                break;
            case CORRECTLY:
                colorText = ContextCompat.getColor(this.context, R.color.questionCorrectly);
                bg = ContextCompat.getDrawable(this.context, R.drawable.nav_question_correctly);
                break;
            case INCORRECTLY:
                colorText = ContextCompat.getColor(this.context, R.color.questionIncorrectly);
                bg = ContextCompat.getDrawable(this.context, R.drawable.nav_question_incorrectly);
                break;
            default:
                colorText = ContextCompat.getColor(this.context, R.color.questionOmitted);
                bg = ContextCompat.getDrawable(this.context, R.drawable.nav_question_omitted);
                break;
        }

        // Only the background changes; for example, an active INCORRECTLY question keeps the
        // incorrect text colour but shows the active background.
        if (questionStatus.isActive()){
            bg = ContextCompat.getDrawable(this.context, R.drawable.nav_question_active);
        }

        holder.numberView.setTextColor(colorText);
        // setBackground exists only from API 16 (Jelly Bean); older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.numberView.setBackgroundDrawable(bg);
        } else {
            holder.numberView.setBackground(bg);
        }

        return row;
    }
}
