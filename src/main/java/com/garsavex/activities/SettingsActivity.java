/*
 * Lists three on/off settings, and each is written straight to the user preferences when it is
 * toggled. The fragment builds one row per setting from a shared layout and seeds each toggle with
 * the stored value. Each row's listener maps the setting id to the matching preference setter.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.UserSharedPreferences;

/**
 * User settings: notifications, tour recommendations and the unit system.
 */
public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nav_drawer_settings);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return SettingsFragment.class;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.SETTINGS;
    }

    /**
     * Public and static with the default constructor, because SingleFragmentActivity creates it
     * with Class.newInstance and the framework recreates fragments the same way.
     */
    public static class SettingsFragment extends AbstractFragment {

        /**
         * Setting ids captured by each row's listener to choose which preference to write.
         */
        private static final int NOTIFICATIONS = 0;
        private static final int TOUR_RECOMMENDATIONS = 1;
        private static final int METRIC_SYSTEM = 2;

        @Override
        protected int getContentViewResourceId() {
            return R.layout.fragment_settings;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            ViewGroup list = (ViewGroup) findViewById(R.id.settings_fragment_list);
            // Rows are added in call order and start from the stored values.
            UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
            addSetting(list, NOTIFICATIONS, R.string.settings_notifications_title,
                    R.string.settings_notifications_subtitle, preferences.areNotificationsEnabled());
            addSetting(list, TOUR_RECOMMENDATIONS, R.string.settings_tour_recommendations_title,
                    R.string.settings_tour_recommendations_subtitle, preferences.areTourRecommendationsEnabled());
            addSetting(list, METRIC_SYSTEM, R.string.settings_metric_system_title,
                    R.string.settings_metric_system_subtitle, preferences.shouldUseMetricSystem());

            return mContentView;
        }

        /**
         * Sets the checked state before the listener is attached, so seeding the toggle does not
         * write the same value back to the preferences.
         */
        private void addSetting(ViewGroup list, final int setting, int titleResId, int subtitleResId, boolean checked) {
            View item = inflate(getLayoutInflater(), R.layout.setting_list_item, list);
            ((TextView) item.findViewById(R.id.SettingListItem_Title)).setText(titleResId);
            ((TextView) item.findViewById(R.id.SettingListItem_Subtitle)).setText(subtitleResId);

            // Final so that both anonymous listeners can use it.
            final CompoundButton toggle = (CompoundButton) item.findViewById(R.id.SettingListItem_Toggle);
            toggle.setChecked(checked);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Looked up again on each change rather than kept from onCreateView.
                    UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
                    // An id outside the three constants writes nothing.
                    switch (setting) {
                        case NOTIFICATIONS:
                            preferences.setNotificationsEnabled(isChecked);
                            break;
                        case TOUR_RECOMMENDATIONS:
                            preferences.setTourRecommendationsEnabled(isChecked);
                            break;
                        case METRIC_SYSTEM:
                            preferences.setUseMetricSystem(isChecked);
                            break;
                    }
                }
            });
            // A tap anywhere on the row flips the toggle.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle() fires the checked-change listener, so a tap on the row saves the
                    // preference just like a tap on the switch.
                    toggle.toggle();
                }
            });

            // The order of the addSetting calls sets the row order.
            list.addView(item);
        }
    }
}
