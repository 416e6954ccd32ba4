/*
 * Renders each RoadSign as a row showing name, title and image, reusing row views through a holder
 * stored in the row's tag. getView inflates the row layout with the activity's inflater only when
 * no recycled row is given, caching the child views in a ViewHolder. Every call then rebinds the
 * text, starts a background image load and clears the row background.
 */
package eu.zennelia.liiklustestid.roadsign;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.zennelia.liiklustestid.R;
import eu.zennelia.utils.FileUtils;
import eu.zennelia.utils.LoadImageTask;

import java.util.ArrayList;

public class RoadSignListAdapter extends ArrayAdapter<RoadSign> {

	private static final String LOG_TAG =
            RoadSignListAdapter.class.getSimpleName();

	private int layoutResourceId;
	/**
	 * Used for the inflater and the files directory; getView casts it to Activity, so the adapter
	 * must be built with an activity context.
	 */
	private Context context;

	public RoadSignListAdapter(Context context,
                               int layoutResourceId,
                               ArrayList<RoadSign> values) {
		super(context, layoutResourceId, values);

		this.layoutResourceId = layoutResourceId;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
        final RoadSign roadSign = getItem(position);
		// convertView is null for a new row; a recycled row carries the holder set on it earlier,
		// which avoids repeating findViewById on every bind.
		if (row == null) {
			LayoutInflater inflater = 
					((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
            holder.name = row.findViewById(R.id.road_sign_name);
            holder.title = row.findViewById(R.id.road_sign_title);
            holder.roadSignImage = row
                    .findViewById(R.id.road_sign_image);
            holder.backgroundLinearLayout = row
                    .findViewById(R.id.backgroundLinearLayout);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
        holder.name.setText(roadSign.getName());
        holder.title.setText(roadSign.getTitle());

        // A load is started on every bind, recycled rows included, using getImage1 and a path
        // under the files directory named "roadSign".
        if (holder.roadSignImage != null) {
            new LoadImageTask(context, holder.roadSignImage,
                    FileUtils.fullFileName(context.getFilesDir().toString(),
                            "roadSign"), "http://img.signs.example/pdd_ru/images/road-sign/")
                    .execute(roadSign.getImage1());
        }

        // Resource id 0 removes any background from the row's container.
        holder.backgroundLinearLayout
                .setBackgroundResource(0);
		return row;
	}

	/**
	 * Filled once per inflated row and kept in the row's tag.
	 */
	private static class ViewHolder {
		TextView name;
        TextView title;
        ImageView roadSignImage;
        LinearLayout backgroundLinearLayout;
	}
}
