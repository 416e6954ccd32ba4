/*
 * Turns each RoadSignType in a list into a row showing its name. It inflates the row layout only
 * when no recycled row is offered, and it caches the name view in a holder kept as the row's tag.
 * The list given to the constructor is the adapter's backing data, so changes to it show once
 * notifyDataSetChanged is called.
 */
package eu.zennelia.liiklustestid.roadsigntype;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.ALog;

import java.util.List;

public class RoadSignTypeListAdapter extends ArrayAdapter<RoadSignType> {
    private static final String LOG_TAG = RoadSignTypeListAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private int layoutResourceId;
    private Context context;

    /**
     * Instantiates a new Road sign type list adapter.
     *
     * @param context          the context
     * @param layoutResourceId the layout resource id
     * @param data             the data
     */
    public RoadSignTypeListAdapter(Context context, int layoutResourceId, List<RoadSignType> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The context must be an Activity, or this cast fails; its inflater is kept for building
        // rows.
        inflater = ((Activity) context).getLayoutInflater();
    }

    /**
     * Looks up a drawable by name in this app's package. getIdentifier gives 0 when no drawable
     * matches, and that name is logged; any exception also yields 0.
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
        RoadSignType item = getItem(position);
        // A null convertView means there is no recycled row to reuse, so the layout is inflated
        // and its name view is stored in a new holder. A recycled row brings back its holder from
        // the tag, which avoids a findViewById on each call.
        if (convertView == null) {
            holder = new ViewHolder();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder.name = row.findViewById(R.id.road_sign_type_name);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        holder.name.setText(item.getName());

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class ViewHolder {
        /**
         * The Name.
         */
        public TextView name;
    }
}
