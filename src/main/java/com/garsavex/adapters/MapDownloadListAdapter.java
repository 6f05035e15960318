/*
 * Shows each location map entry as a row with its name and either a formatted last-update date
 * with a visible downloaded icon, or a readable file size with the icon hidden. Every entry uses
 * one layout, and MapViewHolder looks up the three views once per inflated row so the base adapter
 * can reuse them.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.Date;

/**
 * An adapter for tracking location map entries available for download by the user.
 */
public class MapDownloadListAdapter extends 
        BaseCollectionViewAdapter<LocationMapEntry, MapDownloadListAdapter.MapViewHolder> {

    public MapDownloadListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public MapViewHolder onCreateViewHolder(LocationMapEntry item, View view) {
        return new MapViewHolder(view);
    }

    @Override
    public int getLayoutResId(LocationMapEntry item) {
        // The same layout for every entry, so any recycled row can be rebound to any entry.
        return R.layout.map_download_item;
    }

    @Override
    public void onBindViewHolder(int position, LocationMapEntry item, MapViewHolder holder) {
        /*
         * Set values and click listeners.
         */
        holder.title.setText(item.getName());

        /*
         * If a map identified by the given ID has been downloaded previously,
         * indicate this in the map list item.
         */

        if (item.getLastUpdated() != 0) {
            // A nonzero lastUpdated is taken as the time of an earlier download in epoch
            // milliseconds; 0 takes the else branch.
            Date lastUpdateDate = new Date(item.getLastUpdated());
            String formattedDate = DateHelper.getFormattedDate(getApplicationContext(),
                    lastUpdateDate);
            // The formatted date fills the format argument of the string resource.
            String downloadLabel = getString(R.string.data_mgmt_download_last_update, formattedDate);

            holder.subtitle.setText(downloadLabel);
            holder.downloadedCheck.setVisibility(View.VISIBLE);
        } else {
            // Display the map file's size.
            String downloadSize = StringUtils.getReadableFileSize(item.getFileSize(), "#");

            holder.subtitle.setText(downloadSize);
            // INVISIBLE rather than GONE keeps the icon's space; both branches set the subtitle
            // and the icon, since the row may be reused from an entry in the other state.
            holder.downloadedCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class MapViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        TextView title;
        TextView subtitle;
        View downloadedCheck;

        public MapViewHolder(View rootView) {
            super(rootView);
            // These lookups run once per inflated row; later binds reuse the fields.
            title = (TextView) rootView.findViewById(R.id.MapDownloadItem_Title);
            subtitle = (TextView) rootView.findViewById(R.id.MapDownloadItem_Subtitle);
            downloadedCheck = rootView.findViewById(R.id.MapDownloadItem_DownloadedIcon);
        }
    }

}
