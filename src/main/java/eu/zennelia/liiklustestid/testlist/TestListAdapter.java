/*
 * Builds list rows for Test entries, which come in two kinds. Separators use a header layout that
 * holds only a name, and tests use a row layout that holds a name and a flag image picked by
 * language. getItemViewType and getViewTypeCount tell the ListView about the two kinds, so it
 * offers for recycling only a row of the same kind. getView relies on this when it reuses a row's
 * holder.
 */
package eu.zennelia.liiklustestid.testlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

import java.util.List;
import java.util.Locale;

public class TestListAdapter extends ArrayAdapter<Test> {
    private static final String LOG_TAG = TestListAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private int layoutResourceId;
    private int layoutSeparatorResourceId;
    private Context context;

    /**
     * Instantiates a new Test list adapter.
     *
     * @param context                    the context
     * @param layoutResourceId           the layout resource id
     * @param layoutSeparatorResourceId  the layout separator resource id
     * @param data                       the data
     */
    public TestListAdapter(Context context, int layoutResourceId, int layoutSeparatorResourceId, List<Test> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.layoutSeparatorResourceId = layoutSeparatorResourceId;
        this.context = context;
        // The context must be an Activity for this cast; the inflater it gives builds both
        // layouts.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getItemViewType(int position) {
        // Separators are type 1 and tests are type 0; both values must stay below
        // getViewTypeCount, which returns 2.
        return getItem(position).isSeparator() ? 1 : 0;
    }

    /**
     * Finds a drawable id by name in this app's package. It returns 0 when nothing matches,
     * logging the name, and also returns 0 on any exception.
     */
    private int getResId(String drawableName) {
        try {
            int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (resId == 0) {
                ALog.d(LOG_TAG, "drawableName: " + drawableName);
            }
            return resId;
        } catch (Exception ex) {
            ALog.e(LOG_TAG, ex, "Failure to get '%1$s' drawable id.", drawableName);
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;
        Test item = getItem(position);
        // Inflates the layout that matches the item's kind. A separator holder gets only its name
        // view, so its imageView stays null.
        if (convertView == null) {
            holder = new ViewHolder();
            if (item.isSeparator()) {
                row = inflater.inflate(layoutSeparatorResourceId, parent, false);
                holder.name = row.findViewById(R.id.separator_name);
            }
            else {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder.name = row.findViewById(R.id.test_name);
                holder.imageView = row.findViewById(R.id.test_lang);
            }
            row.setTag(holder);
        } else {
            // A recycled row has the same view type as this item, so its holder fits the item's
            // layout.
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        if (!item.isSeparator()) {
            // Skips the flag when the holder has no image view, as a holder built from the
            // separator layout does.
            if (holder.imageView != null) {
                // Lowercasing with the English locale keeps the name independent of the device
                // language; lang "ET" gives "flag_et". An unknown name gives id 0.
                String drawableName = "flag_" + item.getLang().toLowerCase(Locale.ENGLISH);
                int resId = getResId(drawableName);
                holder.imageView.setImageResource(resId);
            }
        }

        holder.name.setText(item.getName());

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values that getItemViewType returns.
        return 2;
    }

    private static class ViewHolder {
        /**
         * The Name.
         */
        public TextView name;
        /**
         * The Image view.
         */
        public ImageView imageView = null;
    }
}
