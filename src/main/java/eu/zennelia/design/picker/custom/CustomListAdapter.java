package eu.zennelia.design.picker.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;

import java.util.List;

/**
 * picker rows: each item's name, and in the "with radio" row layout a radio button that is
 * checked for the selected item.
 */
public class CustomListAdapter extends ArrayAdapter<CustomItem> {

    private static final String LOG_TAG = CustomListAdapter.class.getSimpleName();

    private int layoutResourceId;
    private Context context;

    /**
     * context must be an Activity, because getView casts it to get the inflater.
     */
    public CustomListAdapter(Context context, int layoutResourceId, List<CustomItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        CustomItem item = getItem(position);

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.name = row.findViewById(R.id.custom_item_name);
            // Null in the row layout without radio.
            holder.radio = row.findViewById(R.id.custom_item_radio);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.name.setText(item.getName());
        if (holder.radio != null) {
            holder.radio.setChecked(item.isChecked());
        }

        return row;
    }

    private static class ViewHolder {
        TextView name;
        RadioButton radio;
    }
}
