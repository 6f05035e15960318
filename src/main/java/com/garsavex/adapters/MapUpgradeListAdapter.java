package com.garsavex.adapters;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An adapter for tracking location map entries available for download by the user.
 */
public class MapUpgradeListAdapter extends 
        BaseCollectionViewAdapter<LocationMapEntry, MapUpgradeListAdapter.MapEntryViewHolder>
        implements CompoundButton.OnCheckedChangeListener {

    private List<LocationMapEntry> mCheckedItems;

    private boolean mAreItemsCheckable;

    private boolean mAreAllItemsPreChecked;

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    private java.text.DateFormat mDateFormat;

    /**
     * Must be set through setListView() before any checkbox changes, because onCheckedChanged()
     * uses it without a null check.
     */
    private ListView mListView;

    public MapUpgradeListAdapter(Activity activity) {
        super(activity);
        mCheckedItems = new ArrayList<>();

        // Uses the device's short date format, read once when the adapter is created.
        mDateFormat = DateFormat.getDateFormat(getApplicationContext());
    }

    @Override
    public MapEntryViewHolder onCreateViewHolder(LocationMapEntry item, View view) {
        return new MapEntryViewHolder(view);
    }

    @Override
    public int getLayoutResId(LocationMapEntry item) {
        return R.layout.map_upgrade_list_item;
    }

    @Override
    public void onBindViewHolder(int position, LocationMapEntry item, MapEntryViewHolder holder) {
        /*
         * Set values and click listeners.
         */
        if (mAreItemsCheckable) {
            holder.checkBox.setVisibility(View.VISIBLE);

            /*
             * Before setting the checked state, disable change listeners,
             * since the view may be a reused one.
             */
            holder.checkBox.setOnCheckedChangeListener(null);
            // Relies on LocationMapEntry equality for contains(), which is also used by add() and
            // remove() below.
            holder.checkBox.setChecked(mCheckedItems.contains(item));

            /*
             * Now enable change listeners.
             */
            holder.checkBox.setOnCheckedChangeListener(this);

            /*
             * Need to know which item this is.
             */
            holder.checkBox.setTag(position);
        } else {
            // INVISIBLE rather than GONE, so the row layout doesn't shift when checkboxes are
            // hidden.
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        holder.locationName.setText(item.getName());
        holder.mapFileSize.setText(StringUtils.getReadableFileSize(item.getFileSize(), "#"));

        /*
         * If a map identified by the given ID has been downloaded previously, indicate this in
         * the row item.
         */
        if (item.getLastUpdated() != 0) {
            holder.lastUpdated.setVisibility(View.VISIBLE);

            // Add the system offset to get a local time.
            Date lastDownloadDate = new Date(item.getLastUpdated() +
                    TimeZone.getDefault().getOffset(item.getLastUpdated()));

            /*
             * Get a normalized date that accounts for the local timezone.
             */
            String downloadDateFormatted = mDateFormat.format(lastDownloadDate);
            String downloadLabel = getApplicationContext().
                    getString(R.string.data_mgmt_map_download_last_download, downloadDateFormatted);

            holder.lastUpdated.setText(downloadLabel);
        } else {
            holder.lastUpdated.setVisibility(View.GONE);
        }
    }

    public List<LocationMapEntry> getCheckedItems() {
        return mCheckedItems;
    }

    public void setItemsCheckable(boolean areItemsCheckable) {
        mAreItemsCheckable = areItemsCheckable;
    }

    public void setAllItemsPrechecked(boolean areAllItemsPreChecked) {
        mAreAllItemsPreChecked = areAllItemsPreChecked;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checkbox changes outside the visible range are ignored, which filters calls caused by
        // row recycling.
        int position = (Integer) compoundButton.getTag();

        /*
         * Only handle change notifications for items that are currently visible in the list;
         * others are treated as spurious and ignored.
         */

        if (position <= mListView.getLastVisiblePosition() &&
                position >= mListView.getFirstVisiblePosition()) {
            LocationMapEntry item = getItem(position);

            if (isChecked) {
                // Duplicates are not checked here; a re-check after prechecking adds the same
                // entry again, and remove() removes only one copy.
                mCheckedItems.add(item);
            } else {
                mCheckedItems.remove(item);
            }

            if (mCheckedChangeListener != null) {
                mCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
            }
        }
    }

    public void setListView(ListView listView) {
        this.mListView = listView;
    }

    @Override
    public void setDataSource(List<LocationMapEntry> items) {
        super.setDataSource(items);

        // Prechecking adds to the checked items and never clears them, so calling this again keeps
        // earlier entries. setAllItemsPrechecked() must be called first to have any effect.
        if (mAreAllItemsPreChecked && items != null) {
            for (LocationMapEntry item : items) {
                if (!mCheckedItems.contains(item)) {
                    mCheckedItems.add(item);
                }
            }
        }
    }

    /**
     * Provides a way to get change events for state changes in checkboxes.
     * @param checkedChangeListener The checkbox listener.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.mCheckedChangeListener = checkedChangeListener;
    }

    @Override
    public boolean isEnabled(int position) {
        // While checkboxes are shown, rows can't be clicked, so the user only works with the
        // checkboxes.
        return !mAreItemsCheckable;
    }

    static class MapEntryViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        TextView locationName;
        TextView mapFileSize;
        TextView lastUpdated;
        CheckBox checkBox;

        public MapEntryViewHolder(View rootView) {
            super(rootView);
            this.locationName = (TextView) rootView.findViewById(R.id.MapDownloadListItem_LocationName);
            this.mapFileSize = (TextView) rootView.findViewById(R.id.MapDownloadListItem_DownloadSize);
            this.lastUpdated = (TextView) rootView.findViewById(R.id.MapDownloadListItem_LastUpdated);
            this.checkBox = (CheckBox) rootView.findViewById(R.id.MapDownloadListItem_CheckBox);
        }
    }

}
