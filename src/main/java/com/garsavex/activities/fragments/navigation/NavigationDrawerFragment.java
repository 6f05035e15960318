/*
 * Builds and drives the app's side navigation list. On each onStart, and whenever a
 * developer-options change event arrives, getNavigationDrawerConfig turns an optional string-array
 * resource of NavigationItem names and "---" markers into three things: the item list, the divider
 * indices and a flag for the account header. updateViews then pushes these into the adapter and
 * the header. The fragment registers with the default EventBus in onCreateView and unregisters in
 * onDestroyView, which also drops all view references so the next view creation rebuilds the
 * header. Row clicks and header clicks both lead to handleNavigationItemClick, which maps the item
 * to an Intent or a dialog, notifies the optional listener, starts the activity with CLEAR_TOP,
 * and calls finish() when a selected item is set.
 */
package com.garsavex.activities.fragments.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AboutUsActivity;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.SettingsActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.UserAccountDecorationHelper;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.NavigationDrawerAdapter;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NavigationDrawerFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Marker entry in the override array that records a section break instead of naming an item;
     * it never becomes a list row.
     */
    private static final String NAVIGATION_DRAWER_SECTION_DIVIDER = "---";

    private ListView mListView;
    private NavigationDrawerAdapter mAdapter;

    /**
     * Account header views
     */
    private View mAccountHeader;
    private ImageView mProfileImage;
    private View mAccountInfoContainer;
    private View mLoggedOutMessage;
    private TextView mAccountName;
    private TextView mAccountEmail;

    /**
     * Item for the screen hosting the drawer; when set, clicking it again does nothing, and
     * launching any other item ends with finish().
     */
    private NavigationItem mSelectedItem;
    /**
     * Optional callback, notified only when a click produces an Intent, just before that Intent is
     * started.
     */
    private OnNavigationItemClickListener mOnItemClickListener;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.nav_drawer_fragment;
    }

    public void setOnItemClickListener(OnNavigationItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Needs mListView, so it may only be called between onCreateView and onDestroyView; null
     * clears any checked row, otherwise the item's row is checked at the position from
     * getSelectedItemPosition.
     */
    public void setSelectedItem(NavigationItem selectedItem) {
        mSelectedItem = selectedItem;
        if (mSelectedItem == null) {
            mListView.clearChoices();
        } else {
            setSelectedItemChecked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance and survives view destruction; only the
        // views are rebuilt.
        mAdapter = new NavigationDrawerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mListView.setOnItemClickListener(this);

        // Registration here is matched by unregister in onDestroyView, so events reach this
        // fragment only while its view exists.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateViews();
    }

    private void updateViews() {
        NavigationDrawerConfig config = getNavigationDrawerConfig();
        // The header is inflated and added only once per view, since mAccountHeader is reset only
        // in onDestroyView. It carries NavigationItem.LOGIN as its data and is not selectable, so
        // taps on it arrive through onClick rather than onItemClick.
        if (config.hasAccountSection() && mAccountHeader == null) {
            initializeAccountHeader();

            mListView.addHeaderView(mAccountHeader, NavigationItem.LOGIN, false);
        }

        // without an account header, pad the list below the status bar on Lollipop and above
        if (!config.hasAccountSection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setPadding(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
        }

        // The header is added above before the adapter is attached, which older platform versions
        // require for addHeaderView; the adapter itself is attached only on the first pass for
        // this ListView.
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }

        // Dividers and items are replaced together on every pass, so developer-option or sign-in
        // changes take effect in the existing list.
        mAdapter.setSectionDividerIndices(config.getSectionDividerIndices());
        mAdapter.setDataSource(config.getNavigationItems());
        mAdapter.notifyDataSetChanged();

        updateAccountHeader();
    }

    private void initializeAccountHeader() {
        mAccountHeader = getActivity().getLayoutInflater().inflate(R.layout.nav_drawer_account_header, mListView, false);
        mProfileImage = (ImageView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_ProfileImage);
        mAccountInfoContainer = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_AccountInfoContainer);
        mLoggedOutMessage = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage);
        mAccountName = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Name);
        mAccountEmail = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Email);
        // The header root listens for clicks itself; onClick dispatches on its view id.
        mAccountHeader.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Nulling every view reference here makes the next updateViews inflate a fresh header for
        // the new ListView instead of reusing one attached to the old list.
        EventBus.getDefault().unregister(this);
        mListView = null;
        mAccountHeader = null;
        mProfileImage = null;
        mAccountInfoContainer = null;
        mAccountName = null;
        mAccountEmail = null;
        mLoggedOutMessage = null;
        super.onDestroyView();
    }

    /**
     * Called by EventBus on the main thread, so views can be touched directly.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(OnDeveloperOptionsStateChangedTask.DeveloperOptionsStateChangedEvent event) {
        // reinitialize the data source
        updateViews();
    }

    /**
     * With a non-empty override array, entries are read in order: "---" records a divider, LOGIN
     * only turns on the account header, unknown names are logged and skipped, and every other name
     * is added as an item. With an empty array every enum constant, LOGIN included, becomes a
     * plain row and there is no header.
     */
    private NavigationDrawerConfig getNavigationDrawerConfig() {
        List<NavigationItem> enabledItems = null;
        List<Integer> sectionDividerIndices = new ArrayList<>();
        boolean hasAccountControl = false;

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        final String[] navigationItemsOverride = getResources().getStringArray(R.array.override_top_level_navigation_drawer_items);
        if (navigationItemsOverride != null && navigationItemsOverride.length > 0) {
            enabledItems = new ArrayList<>(navigationItemsOverride.length + 1);
            NavigationItem item = null;
            for (int i = 0, length = navigationItemsOverride.length; i < length; ++i) {
                final String overrideItem = navigationItemsOverride[i];
                if (NAVIGATION_DRAWER_SECTION_DIVIDER.equals(overrideItem)) {
                    // The divider index is the marker's position in the array, less one once a
                    // LOGIN entry has come before it. Example: LOGIN, SETTINGS, ---, HELP records
                    // 2 - 1 = 1, the index of HELP among the items. Earlier markers and skipped
                    // names still count toward the position.
                    sectionDividerIndices.add(hasAccountControl ? i - 1 : i);
                    continue;
                }
                try {
                    item = NavigationItem.valueOf(overrideItem);
                } catch (IllegalArgumentException e) {
                    TwLog.e(getClass(),
                            "Invalid override item specified for the top level navigation drawer items: " + overrideItem +
                                    "\nCheck the override_top_level_navigation_drawer_items array in config common and make sure that the entries " +
                                    "match the members of the NavigationItem enum!"
                    );
                    continue;
                }
                if (item == NavigationItem.LOGIN) {
                    hasAccountControl = true;
                } else {
                    enabledItems.add(item);
                }
            }
        } else {
            enabledItems = new ArrayList<>(Arrays.asList(NavigationItem.values()));
        }
        // Removing an absent RATE_THE_APP is harmless, as List.remove just returns false.
        if (new AppPrompter((AbstractFragmentActivity) getActivity()).isDeviceBlackListedFromRating()) {
            enabledItems.remove(NavigationItem.RATE_THE_APP);
        }
        // The DEVELOPER_OPTIONS entry follows the preference whether or not the override lists it.
        // It is appended at the end when enabled and missing, and removed when disabled.
        if (preferences.areDeveloperOptionsEnabled() && !enabledItems.contains(NavigationItem.DEVELOPER_OPTIONS)) {
            enabledItems.add(NavigationItem.DEVELOPER_OPTIONS);
        } else if (!preferences.areDeveloperOptionsEnabled()) {
            enabledItems.remove(NavigationItem.DEVELOPER_OPTIONS);
        }

        // no account section while inside the account screens
        return new NavigationDrawerConfig(enabledItems, sectionDividerIndices, hasAccountControl && !isInAccountScreenHierarchy());
    }

    /**
     * True only when the fragment is added and its activity's class sits in a package whose name
     * contains ".account"; a detached fragment or a class with no package yields false.
     */
    private boolean isInAccountScreenHierarchy() {
        boolean inHierarchy = false;
        if (isAdded()) {
            final Activity activity = getActivity();
            if (activity != null) {
                final Package pack = activity.getClass().getPackage();
                String packageString = null;
                if (pack != null) {
                    packageString = pack.getName();
                }
                if (packageString != null && packageString.contains(".account")) {
                    inHierarchy = true;
                }
            }
        }
        return inHierarchy;
    }

    /**
     * Does nothing without a header. With no signed-in user only the logged-out message shows;
     * otherwise the name and email are filled and the profile picture is loaded into the image
     * view.
     */
    private void updateAccountHeader() {
        if (mAccountHeader != null) {
            final User user = UserAccountManager.getInstance().getSignedInUser();
            if (user == null) {
                mAccountInfoContainer.setVisibility(View.GONE);
                mProfileImage.setVisibility(View.GONE);
                mLoggedOutMessage.setVisibility(View.VISIBLE);
            } else {
                mAccountInfoContainer.setVisibility(View.VISIBLE);
                mProfileImage.setVisibility(View.VISIBLE);
                mLoggedOutMessage.setVisibility(View.GONE);

                mAccountName.setText(user.getUsername());
                mAccountEmail.setText(user.getEmail());

                UserAccountDecorationHelper.loadUserProfilePicture(user, mProfileImage);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header rows, so the header count is subtracted to get the
        // adapter index; with one header, row 3 maps to item 2.
        position -= mListView.getHeaderViewsCount();
        if (mSelectedItem != null) {
            // ignore clicks on the already selected item
            if (mSelectedItem == mAdapter.getItem(position)) {
                return;
            }
            // A different row was tapped, so the check mark is put back on the hosting screen's
            // row before navigating.
            setSelectedItemChecked();
        } else {
            // if there's no selected item, uncheck the clicked one
            mListView.setItemChecked(position, false);
        }

        handleNavigationItemClick(mAdapter.getItem(position));
    }

    /**
     * Only the account header registers this listener; its click is handled as a LOGIN item.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.NavigationDrawerAccountHeader:
                handleNavigationItemClick(NavigationItem.LOGIN);
                break;
        }
    }

    private void handleNavigationItemClick(NavigationItem navigationItem) {
        Intent intent = null;
        // Each branch either sets intent or handles the item itself; leaving intent null skips the
        // listener, the start and finish() below.
        switch (navigationItem) {
            case LOGIN:
                intent = new Intent(getActivity(), AccountActivity.class);
                break;
            case RESTORE_PURCHASES:
                intent = RestorePurchasesActivity.newIntent(true, getActivity());
                break;
            // RATE_THE_APP never sets intent. With enhanced rating enabled in the server config it
            // shows the app's rating dialog; otherwise, including when no server config is loaded,
            // it opens the Play Store directly.
            case RATE_THE_APP:
                final ServerConfig serverConfig = ((AppState) getActivity().getApplication()).getServerConfig();
                if (serverConfig != null && serverConfig.isEnhancedRatingEnabled()) {
                    new AppPrompter(((AbstractFragmentActivity) getActivity())).handleGeneralRateDialog();
                } else {
                    startActivity(ActivityHelper.createPlayStoreIntent(getActivity()));
                }
                break;
            case SETTINGS:
                intent = new Intent(getActivity(), SettingsActivity.class);
                break;
            // HELP, FEEDBACK, ABOUT_US and GARSAVEX_BLOG need a CONNECTED network status;
            // otherwise an info dialog is shown and intent stays null.
            case HELP:
                // check if we have internet connection
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    break;
                }
                intent = ActivityHelper.getHelpIntent(getActivity());
                break;
            case FEEDBACK:
                // check if we have internet connection
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    break;
                }
                intent = ActivityHelper.getSendFeedbackIntent(getActivity());
                break;
            case ABOUT_US:
                // The override URL resource is read before the connectivity check; a non-empty
                // value opens that URL externally in place of AboutUsActivity.
                final String overrideUrl = getString(R.string.network_about_us_override_url);
                // check if we have internet connection
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    break;
                }
                if (!overrideUrl.isEmpty()) {
                    intent = ActivityHelper.createExternalUrlIntent(overrideUrl);
                } else {
                    intent = new Intent(getActivity(), AboutUsActivity.class);
                }
                break;
            case GARSAVEX_BLOG:
                // check if we have internet connection
                if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    break;
                }

                final ServerConfig appConfig = AppState.getInstance().getServerConfig();

                // The server config's blog URL is used first. When the config is missing or its
                // URL is null or empty, the URL is built from a template filled with the current
                // app language key, followed by a tracking suffix.
                String baseUrl = appConfig != null ? appConfig.getBlogUrl() : null;
                if (TextUtils.isEmpty(baseUrl)) {
                    baseUrl = getString(R.string.garsavex_blog_url_template, LanguageManager.getInstance().getAppLanguage().getKey()) +
                            // append UTM campaign tracking info
                            getString(R.string.garsavex_blog_utm_tracking_nav_drawer);
                }
                intent = ActivityHelper.createExternalUrlIntent(baseUrl);
                break;
            // Unlike the other web entries, this one opens its URL without checking connectivity.
            case FOR_BUSINESSES:
                intent = ActivityHelper.createExternalUrlIntent(getString(R.string.business_contact_url));
                break;
            // Last case, so it needs no break.
            case DEVELOPER_OPTIONS:
                intent = new Intent(getActivity(), DeveloperOptionsActivity.class);
        }

        if (intent != null) {
            // CLEAR_TOP is added to whatever flags the helper intents already carry, so activities
            // above an existing instance of the target in the task are cleared.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //callback
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(navigationItem);
            }
            // Any failure to start, such as no app handling an external URL, becomes a generic
            // error toast rather than a crash.
            try {
                startActivity(intent);
            } catch (Exception e) {
                showGenericErrorToast();
            }

            // finish() runs only when this drawer belongs to a screen with a selected item, and it
            // runs even if the start failed.
            if (mSelectedItem != null) {
                finish();
            }
        }
    }

    private void setSelectedItemChecked() {
        final int newSelectedPosition = getSelectedItemPosition();
        mListView.setItemChecked(newSelectedPosition, true);
    }

    /**
     * Returns the ListView row, not the adapter index: the item's index in the data set plus the
     * header rows, or -1 with no selection. Example: items SETTINGS, HELP, FEEDBACK with one
     * header and HELP selected give 1 + 1 = 2; an item absent from the data set gives -1 + 1 = 0.
     */
    public int getSelectedItemPosition() {
        return mSelectedItem == null ? -1 : mAdapter.getDataSet().indexOf(mSelectedItem) + mListView.getHeaderViewsCount();
    }

    /**
     * Snapshot produced by getNavigationDrawerConfig for one updateViews pass; null arguments fall
     * back to every enum constant and to no dividers.
     */
    private static final class NavigationDrawerConfig {
        private List<NavigationItem> mNavigationItems;
        private List<Integer> mSectionDividerIndices;
        private boolean mHasAccountSection;

        NavigationDrawerConfig(List<NavigationItem> navigationItems, List<Integer> sectionDividerIndices, boolean hasAccountSection) {
            mNavigationItems = navigationItems == null ?
                    Arrays.asList(NavigationItem.values()) :
                    navigationItems;
            mSectionDividerIndices = sectionDividerIndices == null ? Collections.<Integer>emptyList() : sectionDividerIndices;
            mHasAccountSection = hasAccountSection;
        }

        List<Integer> getSectionDividerIndices() {
            return mSectionDividerIndices;
        }

        List<NavigationItem> getNavigationItems() {
            return mNavigationItems;
        }

        boolean hasAccountSection() {
            return mHasAccountSection;
        }
    }

    /**
     * Implemented by the host to learn which item launched an Intent; not called for items that
     * only show a dialog or fail the connectivity check.
     */
    public interface OnNavigationItemClickListener {
        void onItemClick(NavigationItem item);
    }
}
