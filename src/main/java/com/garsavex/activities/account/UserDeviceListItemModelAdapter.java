/*
 * Binds UserDeviceListItemModel items into RecyclerView rows made of an icon, a title and an
 * optional subtitle. Items come from the base adapter's getItem. Each bind registers the row root
 * with the base class's primary-action click handling. The view holder looks up its four views
 * once, so binding does no view searches.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

public final class UserDeviceListItemModelAdapter extends BaseRecyclerViewAdapter<UserDeviceListItemModel, UserDeviceListItemModelAdapter.UserDeviceListItemModelViewHolder>
{
    public UserDeviceListItemModelAdapter(Activity activity)
    {
        super(activity);
    }

    @Override
    public UserDeviceListItemModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new UserDeviceListItemModelViewHolder(getLayoutInflater().inflate(R.layout.user_device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(UserDeviceListItemModelViewHolder holder, int position)
    {
        UserDeviceListItemModel model = getItem(position);

        // Repeated on every bind, because a recycled holder may now show a different position.
        listenForItemPrimaryActionClick(holder.mRootView, holder);

        holder.mIcon.setImageResource(model.getIconResId());
        holder.mTitle.setText(model.getTitle());

        // A null or empty subtitle hides the view entirely. Visibility is set in both branches,
        // because a recycled holder keeps whatever visibility it had before.
        if (!TextUtils.isEmpty(model.getSubtitle()))
        {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(model.getSubtitle());
        }
        else
        {
            holder.mSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the views found in the item layout when the holder is created.
     */
    protected static class UserDeviceListItemModelViewHolder extends RecyclerView.ViewHolder
    {
        private final View mRootView;
        private final ImageView mIcon;
        private final TextView mTitle;
        private final TextView mSubtitle;

        public UserDeviceListItemModelViewHolder(View itemView)
        {
            super(itemView);
            mRootView = itemView.findViewById(R.id.user_device_list_item_root_view);
            mIcon = (ImageView) itemView.findViewById(R.id.user_device_list_item_icon);
            mTitle = (TextView) itemView.findViewById(R.id.user_device_list_item_title);
            mSubtitle = (TextView) itemView.findViewById(R.id.user_device_list_item_subtitle);
        }
    }

}
