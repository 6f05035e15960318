/*
 * Shows the guides tab as a grid built from GuideManager's current guide list, with package
 * notification cards at the top and section headers splitting the user's own guides from the
 * others. While its view exists, it is subscribed to the default EventBus. Guide-list events
 * rebuild the whole list, package-list events patch the notification cards into the adapter's
 * data, and a refresh-finished event stops the swipe spinner. A child banner fragment reports when
 * it is shown or hidden, and the grid's bottom padding follows it. mPackageNotifications is shared
 * between the package handler, which replaces it, and getGuides, which prepends it on every
 * rebuild.
 */
package com.garsavex.activities.guide;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.EventBasedDiscountBannerFragment;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideListUpdatedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class AllGuidesGridFragment extends AbstractGuideGridFragment implements
        EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener
{
    /**
     * Notification cards from the latest package list. It is always replaced and never added to,
     * so the immutable empty list set in onCreate is enough until the first package event arrives.
     */
    private List<PackageNotificationCardModel> mPackageNotifications;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mPackageNotifications = Collections.emptyList();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Runs on every view creation, so a banner restored by the child fragment manager is
        // pointed at this instance again.
        initializeEventBasedDiscountBannerFragment();

        EventBus eventBus = EventBus.getDefault();
        // Registration is paired with the unregister in onDestroyView, and the check prevents a
        // second register call on the same subscriber.
        if (!eventBus.isRegistered(this))
        {
            eventBus.register(this);
        }

        // The server list is requested only on a fresh creation, not after a state restore, and
        // the async call returns nothing here.
        if (savedInstanceState == null)
        {
            GuideManager guideManager = GuideManager.getInstance();
            guideManager.refreshServerListedGuidesAsync(
                    UserAccountManager.getInstance().getSignedInUserId(),
                    getLanguage()
            );
        }

        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        // Unsubscribing with the view means no handler runs between onDestroyView and a later
        // onCreateView.
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this))
        {
            eventBus.unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public String getTitle(Resources resources)
    {
        return resources.getString(R.string.tab_title_guides);
    }

    @Override
    public View getMainScrollableView()
    {
        return getRecyclerView();
    }

    /**
     * Finds the banner by its class-name tag or adds a new one to the banner container, and sets
     * this fragment as its listener in both cases; the caller ignores the returned fragment.
     */
    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment()
    {
        EventBasedDiscountBannerFragment eventBasedDiscountBannerFragment = (EventBasedDiscountBannerFragment)
                getChildFragmentManager().findFragmentByTag(EventBasedDiscountBannerFragment.class.getSimpleName());
        if (eventBasedDiscountBannerFragment == null)
        {
            eventBasedDiscountBannerFragment = new EventBasedDiscountBannerFragment();
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(
                    R.id.GuideGridFragment_EventBasedDiscountBannerContainer,
                    eventBasedDiscountBannerFragment,
                    EventBasedDiscountBannerFragment.class.getSimpleName()
            );
            fragmentTransaction.commit();
            // Applies the add now, so the banner is attached before onCreateView returns and a
            // later lookup by tag finds it.
            getChildFragmentManager().executePendingTransactions();
        }
        else
        {
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);
        }

        return eventBasedDiscountBannerFragment;
    }

    @Override
    protected List<GuideGridCardModel> onLoadGuides(boolean initialLoadingCompleted)
    {
        // The flag is ignored; every load returns the current snapshot built by getGuides.
        return getGuides();
    }

    @Override
    public void onItemPrimaryAction(int position)
    {
        super.onItemPrimaryAction(position);

        final GuideGridCardModel guideGridCardModel = getAdapter().getItem(position);
        // Only notification cards get extra handling here; the superclass call above has already
        // run for every card.
        if (guideGridCardModel instanceof PackageNotificationCardModel)
        {
            PackageDataModel packageDataModel = ((PackageNotificationCardModel) guideGridCardModel).getPackageDataModel();
            // Orientation stays locked while the prompt is up and is unlocked in the dismiss
            // listener below, so rotation does not recreate the activity under the dialog.
            ActivityHelper.lockOrientation(getActivity());
            // The message lists the linked account emails one per line, after a blank line.
            getDialogManager().showPromptUser(
                    packageDataModel.getName(),
                    getString(
                            R.string.sync_purchase_linked_to_others_message,
                            "\n\n" + StringUtils.join(packageDataModel.getLinkedUserEmails(), '\n')
                    ),
                    null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks),
                    null
            ).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The positive button opens the account screen; any other button offers the
                    // package's deal, but only outside a single-guide app and only when a deal
                    // exists.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        startActivity(AccountActivity.newIntent(getActivity()));
                    }
                    else if (!SingleGuideAppUtils.isSingleGuideApp(getActivity()))
                    {
                        PackageDeal packageDeal = ((PackageNotificationCardModel) guideGridCardModel)
                                .getPackageDataModel().getPackageDeal();
                        if (packageDeal != null)
                        {
                            startActivity(PurchaseActivity.newPurchaseIntent(packageDeal, null, getActivity()));
                        }
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
        }
    }

    @Override
    protected ScreenView getScreenView()
    {
        return StaticScreenView.GUIDES;
    }

    /**
     * Order is notification cards, my-guides header, my guides, other-guides header, other guides,
     * with headers only when both sections are non-empty. Example with 2 notifications, 3 mine and
     * 4 others: indexes 0-1 are notifications, 2 is a header, 3-5 are mine, 6 is a header, 7-10
     * are others, for 11 items.
     */
    @Override
    protected List<GuideGridCardModel> getGuides()
    {
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        if (guideList == null)
        {
            // With no current list the grid is empty, and notification cards are left out too.
            return Collections.emptyList();
        }

        getAdapter().setCurrentUserId(guideList.getUserId());

        List<GuideDataModel> immutableMyGuides = guideList.getImmutableMyGuidesList();
        List<GuideDataModel> immutableOtherGuides = guideList.getImmutableOtherGuidesList();

        final int packageNotificationCards = mPackageNotifications.size();
        final int myGuides = immutableMyGuides.size();
        final int otherGuides = immutableOtherGuides.size();
        final int guides = myGuides + otherGuides;

        List<GuideDataModel> mutableGuides = new ArrayList<>(guides);
        mutableGuides.addAll(immutableMyGuides);
        mutableGuides.addAll(immutableOtherGuides);

        // The extra 2 in the capacity covers the two section headers.
        List<GuideGridCardModel> result = new ArrayList<>(packageNotificationCards + guides + 2);

        for (int i = 0; i < guides; ++i)
        {
            result.add(new GuideCardModel(mutableGuides.get(i)));
        }

        // The other-guides header goes in first at index myGuides, which is still the first other
        // guide; inserting the top header first would shift that index by one.
        if (myGuides > 0 && otherGuides > 0)
        {
            result.add(
                    myGuides,
                    new SectionHeaderCardModel(getString(R.string.guide_list_section_header_other_guides))
            );

            result.add(0, new SectionHeaderCardModel(getString(
                    SingleGuideAppUtils.isSingleGuideApp(getActivity()) && myGuides == 1
                            ? R.string.guide_list_section_header_my_guide
                            : R.string.guide_list_section_header_my_guides
            )));
        }

        // Walking backwards while inserting at 0 keeps the notifications in their stored order.
        for (int i = packageNotificationCards - 1; i >= 0; --i)
        {
            result.add(0, mPackageNotifications.get(i));
        }

        return result;
    }

    @Override
    public void onRefresh()
    {
        // The spinner is cleared by the RefreshAndSyncAllGuidesFinishedEvent handler below.
        setRefreshing(true);
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new RefreshAndSyncAllGuidesListTask(
                UserAccountManager.getInstance().getSignedInUserId(),
                getLanguage()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected boolean supportsSwipeRefresh()
    {
        return true;
    }

    @Override
    protected void onGuideLoadingComplete()
    {
        // Tells other subscribers that loading finished, using the field-less marker event
        // declared at the end of this class.
        EventBus.getDefault().post(new GuidesLoadedEvent());
    }

    /**
     * Bottom padding is set to the banner's measured height so the last cards can scroll clear of
     * it. The change is delayed 500 ms, and the view is checked again inside the runnable because
     * it may be destroyed by then.
     */
    @Override
    public void onDiscountBannerShown(final View bannerView)
    {
        if (!isViewDestroyed())
        {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    RecyclerView recyclerView = getRecyclerView();
                    if (!isViewDestroyed() && recyclerView != null && bannerView != null)
                    {
                        recyclerView.setPadding(
                                recyclerView.getPaddingLeft(),
                                recyclerView.getPaddingTop(),
                                recyclerView.getPaddingRight(),
                                bannerView.getMeasuredHeight()
                        );
                    }
                }
            }, 500L);
        }
    }

    @Override
    public void onDiscountBannerHidden(View bannerView)
    {
        // Resets the padding with the same 500 ms delay, so of a show and a hide reported in turn,
        // the later runnable runs last.
        if (!isViewDestroyed())
        {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    RecyclerView recyclerView = getRecyclerView();
                    if (!isViewDestroyed() && recyclerView != null)
                    {
                        recyclerView.setPadding(
                                recyclerView.getPaddingLeft(),
                                recyclerView.getPaddingTop(),
                                recyclerView.getPaddingRight(),
                                0
                        );
                    }
                }
            }, 500L);
        }
    }

    /**
     * Before the first load finishes, the normal loading path is started and the list is also
     * set from this update, which a load already running may have missed; afterwards the list is
     * rebuilt in place.
     */
    public void onEventMainThread(GuideListUpdatedEvent event)
    {
        if (!isInitialLoadingCompleted())
        {
            startGuidesLoading();
            setGuides(getGuides());
        }
        else
        {
            // After the first load, the list is rebuilt and then scrolled to the top on the next
            // frame, but only while the fragment is not visible, so a grid the user is looking at
            // keeps its position.
            setGuides(getGuides());

            final RecyclerView recyclerView = getRecyclerView();
            getRecyclerView().post(new Runnable() {
                @Override
                public void run()
                {
                    if (!isViewDestroyed() && !isVisibleToUser())
                    {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Keeps only packages with non-empty notification text, then edits the list from getDataSource
     * directly instead of rebuilding: it removes old notification cards wherever they sit and
     * reinserts the new ones at the top in order.
     */
    public void onEventMainThread(PackageListUpdatedEvent eventMainThread)
    {
        PackageList packageList = eventMainThread.getPackageList();
        List<PackageDataModel> packageDataModels = packageList.getPackages();
        List<PackageNotificationCardModel> packageNotificationCardModels = new ArrayList<>();
        for (PackageDataModel packageDataModel : packageDataModels)
        {
            if (!TextUtils.isEmpty(packageDataModel.getNotification()))
            {
                packageNotificationCardModels.add(new PackageNotificationCardModel(packageDataModel));
            }
        }

        // Stored so the next getGuides rebuild includes the same cards.
        mPackageNotifications = packageNotificationCardModels;

        GuideGridCardModelAdapter adapter = getAdapter();

        List<GuideGridCardModel> dataSource = adapter.getDataSource();
        ListIterator<GuideGridCardModel> iterator = dataSource.listIterator();
        while (iterator.hasNext())
        {
            GuideGridCardModel next = iterator.next();
            if (next instanceof PackageNotificationCardModel)
            {
                iterator.remove();
            }
        }

        for (int i = mPackageNotifications.size() - 1; i >= 0; --i)
        {
            dataSource.add(0, mPackageNotifications.get(i));
        }

        adapter.setCurrentUserId(packageList.getUserId());
        adapter.notifyDataSetChanged();

        // Scrolls to the top using the same not-visible rule as the guide-list handler, but only
        // once the first load has finished.
        if (isInitialLoadingCompleted())
        {
            final RecyclerView recyclerView = getRecyclerView();
            getRecyclerView().post(new Runnable() {
                @Override
                public void run()
                {
                    if (!isViewDestroyed() && !isVisibleToUser())
                    {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Only stops the swipe spinner started in onRefresh.
     */
    public synchronized void onEventMainThread(RefreshAndSyncAllGuidesFinishedEvent event)
    {
        setRefreshing(false);
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus,
            NetworkManagerInterface.Status newStatus)
    {
        super.onNetworkStatusChanged(oldStatus, newStatus);
        // Only when connectivity returns before any load has finished does it ask for the server
        // list again, using the non-async variant here.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && !isViewDestroyed() && !isInitialLoadingCompleted())
        {
            GuideManager.getInstance().refreshServerListedGuides(
                    UserAccountManager.getInstance().getSignedInUserId(),
                    getLanguage()
            );
        }
    }

    public static class GuidesLoadedEvent
    {

    }
}
