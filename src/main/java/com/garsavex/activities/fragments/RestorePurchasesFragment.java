/*
 * Lets the user restore earlier purchases and shows them as a list of cards. The restore button
 * checks connectivity and asks the billing base class for the store's purchases.
 * onInAppInformationRetrieved or onBillingNotSupported then hand a list to restoreAsync, which
 * locks orientation, shows a waiting dialog and starts GuideManager's restore. The outcome comes
 * back as EventBus events on the main thread, which either show a prompt or fill the RecyclerView.
 * Two flags survive recreation and decide whether leaving the screen restarts MainActivity on its
 * guides page.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.adapters.RestorePurchasesListAdapter;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.RestoredPurchaseCardModelDateExtractor;
import com.garsavex.view.DividerItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RestorePurchasesFragment extends AbstractGuideBillingFragment {

    /**
     * Read from both the fragment arguments and the saved state; set to true in memory once a
     * successful restore event arrives.
     */
    public static final String KEY_PURCHASES_RESTORED = "KEY_PURCHASES_RESTORED";

    public static final String KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE = "RETURN_TO_GUIDE_LIST_AFTER_RESTORE";

    private TextView mDescription;
    private View mButtonRestore;
    private RecyclerView mRecyclerView;
    private RestorePurchasesListAdapter mAdapter;

    /**
     * Both flags must be true before back or up navigation restarts the app on the guide list.
     */
    private boolean mReturnToGuideListAfterRestore;
    private boolean mPurchasesRestored;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_restore_purchases;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RestorePurchasesListAdapter(getActivity());

        setHasOptionsMenu(true);
        parseArguments(savedInstanceState);
    }

    /**
     * Saved state replaces the arguments entirely rather than merging with them. This works
     * because onSaveInstanceState always writes both keys. A missing key, or a null source, leaves
     * the flag false.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle source = (savedInstanceState != null ? savedInstanceState : getArguments());
        if(source != null) {
            mReturnToGuideListAfterRestore = source.getBoolean(KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE, false);
            mPurchasesRestored = source.getBoolean(KEY_PURCHASES_RESTORED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.RestorePurchaseFragment_RecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The 0.5dp divider is converted to pixels and truncated by the cast; at density 3.0 it
        // becomes 1.5 and then 1 pixel.
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(
                        ContextCompat.getColor(getActivity(), R.color.list_item_divider),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics())));
        mRecyclerView.setHasFixedSize(true);

        mButtonRestore = findViewById(R.id.RestorePurchaseFragment_RestoreButton);
        mButtonRestore.setOnClickListener(this);

        mDescription = (TextView) findViewById(R.id.RestorePurchaseFragment_Description);

        // Registration is tied to the view's lifetime because the success handler touches the
        // views. onDestroyView unregisters before it nulls them.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start, not once in onCreate, so the adapter uses whichever user is
        // signed in when the screen becomes visible.
        mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The same resource flag decides whether the error and no-purchases prompts offer a Help
        // button.
        if(getResources().getBoolean(R.bool.restore_purchases_show_help_action)) {
            inflater.inflate(R.menu.menu_restore_purchases_fragment, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: the main task is restarted only after a successful restore
                // on a screen opened with the return flag. finish() runs either way.
                if(mReturnToGuideListAfterRestore && mPurchasesRestored) {
                    returnToGuideList();
                }
                finish();
                break;
            case R.id.action_help:
                // Offline, the user gets an info dialog and the item still counts as handled, so
                // the help URL is never opened.
                if(!getNetworkManager().isActiveNetworkConnected()) {
                    getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
                    return true;
                }
                startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.zendesk_restore_purchases_help_url)));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first keeps a late restore event from reaching the handlers once the view
        // fields are null.
        EventBus.getDefault().unregister(this);

        mRecyclerView = null;
        mDescription = null;
        mButtonRestore = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The booleans are boxed to Boolean here. Bundle.getBoolean in parseArguments reads them
        // back as primitives.
        outState.putSerializable(KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE, mReturnToGuideListAfterRestore);
        outState.putSerializable(KEY_PURCHASES_RESTORED, mPurchasesRestored);
    }

    @Override
    public void refreshAfterPurchase(Bundle extra) {
        // no-op, we don't update list after purchases here
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.RestorePurchaseFragment_RestoreButton:
                if(isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    retrievePurchasedItems();
                }
                break;
        }
    }

    /**
     * Without store billing, the restore still runs with an empty list of owned store items.
     */
    @Override
    public void onBillingNotSupported() {
        // restore without any owned store items
        restoreAsync(Collections.<InAppPurchaseInformation>emptyList());
    }

    @Override
    public void onInAppInformationRetrieved(final List<InAppPurchaseInformation> allPlayPurchases) {
        // If the view is gone, the result is dropped. A null list is treated as a network error,
        // and the pending dialog is closed before the error appears.
        if(!isViewDestroyed()) {
            if (allPlayPurchases == null) {
                IDialogManager dialogManager = getDialogManager();
                dialogManager.dismissDialog();
                dialogManager.showError(getString(R.string.common_network_error));
            } else {
                super.onInAppInformationRetrieved(allPlayPurchases);
                restoreAsync(allPlayPurchases);
            }
        }
    }

    /**
     * The lock is released by whichever result event arrives, so exactly one of the two event
     * handlers must follow every call.
     */
    private void restoreAsync(final List<InAppPurchaseInformation> allOwnedItems) {
        // cache orientation and lock it before starting async operation to prevent from configuration changes
        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();

        GuideManager.getInstance().restorePurchasesAsync(
                allOwnedItems,
                false,
                UserAccountManager.getInstance().getSignedInUserId(),
                getLanguage());
    }

    /**
     * Takes its own orientation lock, because the result handlers have already released theirs.
     * The lock lasts until the dialog is dismissed.
     */
    private void showInfoWithRestorePurchaseHelpOption(String message) {
        // lock orientation until the dialog is dismissed
        ActivityHelper.lockOrientation(getActivity());

        getDialogManager().showPromptUser(
                null,
                message,
                null,
                getString(R.string.dialog_ok),
                null,
                getResources().getBoolean(R.bool.restore_purchases_show_help_action) ? getString(R.string.common_help) : null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Only the neutral Help button does anything. OK simply closes the dialog,
                        // and the dismiss listener then unlocks orientation.
                        if(buttonId == DialogInterface.BUTTON_NEUTRAL) {
                            startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.zendesk_restore_purchases_help_url)));
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                    }
                });
    }

    /**
     * Releases the lock from restoreAsync, closes the waiting dialog and shows the error prompt
     * with the optional help link.
     */
    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());

        dismissWaitingDialog();
        showInfoWithRestorePurchaseHelpOption(getString(R.string.restore_purchase_fragment_error_message));
    }

    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        // Set before checking for results, so a successful restore that finds nothing still
        // triggers the return to the guide list.
        mPurchasesRestored = true;
        ActivityHelper.unlockOrientation(getActivity());

        dismissWaitingDialog();

        List<GuideRestoredPurchase> guideRestoredPurchases = event.getGuideRestoredPurchases();
        List<PackageRestoredPurchase> packageRestoredPurchases = event.getPackageRestoredPurchases();

        final int guideRestoredPurchasesCount = guideRestoredPurchases.size();
        final int packageRestoredPurchasesCount = packageRestoredPurchases.size();
        // When no guide and no package purchases come back, the list stays hidden and the user
        // only gets a prompt.
        if(guideRestoredPurchasesCount == 0 && packageRestoredPurchasesCount == 0) {
            showInfoWithRestorePurchaseHelpOption(getString(R.string.restore_purchase_fragment_no_purchases_found));
        }
        else {
            // The extra slot is for the success text card inserted at index 0 after sorting. For
            // example, 2 packages and 3 guides give capacity 6.
            List<RestoredPurchaseCardModel> cards = new ArrayList<>(guideRestoredPurchasesCount + packageRestoredPurchasesCount + 1);

            // add package purchases
            for(int i = 0; i < packageRestoredPurchasesCount; i++) {
                // Package cards are added before guide cards. The date sort that follows sets the
                // final order.
                cards.add(new PackageRestoredPurchaseCardModel(packageRestoredPurchases.get(i)));
            }

            // add guide purchases
            for(int i = 0; i < guideRestoredPurchasesCount; i++) {
                cards.add(new GuideRestoredPurchaseCardModel(guideRestoredPurchases.get(i)));
            }

            // sort by purchase date
            Collections.sort(cards, ComparatorFactory.newDateComparator(new RestoredPurchaseCardModelDateExtractor(), false));

            // insert success message at first position
            cards.add(0, new TextCardModel(getString(R.string.restore_purchase_fragment_success)));

            // After a successful restore, the description and the restore button are hidden, so
            // the user cannot start the restore again from this view.
            mDescription.setVisibility(View.GONE);
            mButtonRestore.setVisibility(View.GONE);

            // The adapter is attached only on the first success. A repeat success just swaps in
            // the data source.
            if(mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }

            mAdapter.setDataSource(cards);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Restarting MainActivity does not stop normal back handling. The base class result is
        // still returned.
        if(mPurchasesRestored && mReturnToGuideListAfterRestore) {
            returnToGuideList();
        }

        return super.onBackPressed();
    }

    private void returnToGuideList() {
        // NEW_TASK with CLEAR_TASK throws away the current back stack, including this screen, and
        // starts MainActivity fresh.
        Intent restartIntent = new Intent(getActivity(), MainActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(restartIntent);
        // The event is posted as sticky, so the new MainActivity still receives it when it
        // registers after this post, and opens its guides page.
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
    }
}
