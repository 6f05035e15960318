/*
 * Turns UserDevice and User data into what the account screens display. A device gets a platform
 * icon, a title that puts a capitalised label before the current device's model, and a subtitle
 * with the time since its last sync. A user's profile picture is loaded with a cache key that
 * changes on a fixed interval. The list builder applies the same three lookups to each device that
 * the single-item builder applies to one.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserDevice;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;

/*
로그인한 회원의 프로필 사진의 새로고침과 디바이스 정보의 시간을 적어주는 helper 클래스
 */
public final class UserAccountDecorationHelper
{
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is still in int range before widening to long.
     */
    public static final long USER_PROFILE_PICTURE_REFRESH_INTERVAL = 2 * 60 * 60 * 1000;//two hours in milliseconds

    public static UserDeviceListItemModel newUserDeviceListItemModel(UserDevice device, Context context)
    {
        int iconResId = getUserDevicePlatformIconResId(device);
        String title = getuserDeviceListItemTitle(device, context);
        String subtitle = getUserDeviceListItemSubtitle(device, context);

        return new UserDeviceListItemModel(iconResId, title, subtitle);
    }
    public static List<UserDeviceListItemModel> newUserDeviceListItemModels(List<UserDevice> devices, Context context)
    {
        int deviceCount = devices.size();
        List<UserDeviceListItemModel> models = new ArrayList<>(deviceCount);
        UserDevice device;

        for (int i = 0; i < deviceCount; i++)
        {
            device = devices.get(i);
            models.add(new UserDeviceListItemModel(getUserDevicePlatformIconResId(device), getuserDeviceListItemTitle(device, context), getUserDeviceListItemSubtitle(device, context)));
        }

        return models;
    }

    public static int getUserDevicePlatformIconResId(UserDevice device)
    {
        int iconResId;

        switch (device.getPlatform())
        {
            case IOS: iconResId = R.drawable.ic_platform_apple; break;
            case ANDROID: iconResId = R.drawable.ic_platform_android; break;
            case WINDOWS: iconResId = R.drawable.ic_platform_windows; break;
            // Platforms other than the three listed get an empty drawable, so the row still binds.
            default: iconResId = R.drawable.empty; break;
        }

        return iconResId;
    }

    public static String getuserDeviceListItemTitle(UserDevice device, Context context)
    {
        // A current device with model "Pixel" becomes the capitalised label, " - ", then "Pixel";
        // any other device shows the bare model.
        return device.isCurrent() ? (StringUtils.capitalize(context.getString(R.string.user_device_current_device_label)) + " - " + device.getModel()) : device.getModel();
    }

    public static String getUserDeviceListItemSubtitle(UserDevice device, Context context)
    {
        String subtitle;

        if (device.getLastSynced() == null)
        {
            subtitle = context.getString(R.string.user_device_not_synced);
        }
        else
        {
            // The millisecond difference is divided by 1000 to give seconds: a sync 90,500 ms ago
            // passes 90.
            subtitle = context.getString(R.string.user_device_last_synced_subtitle_pattern, DecorationHelper.getDurationText(context.getResources(), (System.currentTimeMillis() - device.getLastSynced().getTime())/1000, false, true));
        }

        return subtitle;
    }

    /**
     * The signature is the current time divided by the interval, so it stays the same for two
     * hours and then changes. For example, 7,200,000 and 14,399,999 ms both give "1", and
     * 14,400,000 ms gives "2". Each new value makes Glide treat the image as a new key and fetch
     * it again. The application context keeps the request from being tied to one screen.
     */
    public static void loadUserProfilePicture(User user, ImageView imageView)
    {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(user.getProfilePictureUrl())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis()/USER_PROFILE_PICTURE_REFRESH_INTERVAL)))
                .animate(R.anim.fade_in)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }
}
