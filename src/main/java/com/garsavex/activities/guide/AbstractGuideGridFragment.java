/*
 * Shows a grid of guide cards in a RecyclerView and refills it on a background AsyncTask each time
 * the fragment starts, unless a load is already running. The loading indicator, the empty message
 * and the grid are switched in and out by one method before loading and one after it. Subclasses
 * supply the data through onLoadGuides, the empty text through onGetEmptyMessage and
 * pull-to-refresh through supportsSwipeRefresh and onRefresh; outside code can also push a list
 * through setGuides. A tap on a card leads to the purchase screen, a sign-in prompt or the guide
 * itself, depending on the card's owner and download state. EventBus events finish the
 * realfreemium acquire flow and reopen guides after a single-guide-app update; the fragment is
 * registered only while its view exists.
 */
package com.garsavex.activities.guide;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractGuideGridFragment extends AbstractFragment
    implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
               SwipeRefreshLayout.OnRefreshListener,
               BaseRecyclerViewAdapter.OnItemPopupMenuListener {

  private RecyclerView mRecyclerView;
  private GuideGridCardModelAdapter mAdapter;
  private LoadGuidesTask mLoadGuidesTask;
  /**
   * Shared list that backs the adapter. The background task replaces the whole reference, while
   * setGuides clears and refills the same instance, so the adapter keeps seeing it when it already
   * holds that list.
   */
  private List<GuideGridCardModel> mGuides;
  private TextView mEmptyMessage;
  private View mLoadingIndicator;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private PurchasePresenter mPurchasePresenter;

  /**
   * Volatile because doInBackground reads it on a worker thread while the main thread writes it.
   * It stays true across view recreation, which lets onCreateView restore the loaded views at
   * once.
   */
  private volatile boolean mInitialLoadingCompleted;

  @Override
  protected int getContentViewResourceId() {
    return R.layout.guide_grid_fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created once per fragment instance rather than per view, so its data outlives
    // onDestroyView and is reattached in setupViewsPostLoading.
    mAdapter = new GuideGridCardModelAdapter(getActivity());
    mAdapter.setOnItemPrimaryActionListener(this);
    mAdapter.setOnItemPopupMenuListener(this);

    // The cast requires the host activity to be an AbstractFragmentActivity; any other host throws
    // ClassCastException here.
    mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity) getActivity());
    mPurchasePresenter.loadInterstitial();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mRecyclerView = (RecyclerView) findViewById(R.id.GuideGridFragment_RecyclerView);
    mRecyclerView.setHasFixedSize(true);
    final int columnCount = getResources().getInteger(R.integer.full_width_grid_column_count);
    final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
    // The adapter's lookup decides how many of the columnCount columns each card spans.
    layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
        columnCount, getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), false));

    mLoadingIndicator = findViewById(R.id.GuideGridFragment_LoadingIndicator);
    mEmptyMessage = (TextView) findViewById(R.id.GuideGridFragment_EmptyMessage);
    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.GuideGridFragment_SwipeRefreshLayout);
    // Posted rather than run inline, so the fragment may be detached or its view gone by the time
    // it runs; the guard skips the work then. Example: app bar 112px and circle 40px give a start
    // offset of 72px, and at density 2 the end is 112 + 72 = 184px, so the circle slides out from
    // under the app bar to 36dp below it.
    mSwipeRefreshLayout.post(new Runnable() {
      @Override
      public void run() {
        if (isAdded() && !isViewDestroyed()) {
          final int appBarHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);
          final int initialOffset = appBarHeight - mSwipeRefreshLayout.getProgressCircleDiameter();
          final int listViewPagerIndicatorHeight = 36;
          mSwipeRefreshLayout.setProgressViewOffset(
              false, initialOffset,
              (int) (appBarHeight + TypedValue.applyDimension(
                  TypedValue.COMPLEX_UNIT_DIP, listViewPagerIndicatorHeight, getResources().getDisplayMetrics())));
        }
      }
    });
    mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
    mSwipeRefreshLayout.setOnRefreshListener(this);
    // Pull-to-refresh stays disabled unless a subclass overrides supportsSwipeRefresh.
    mSwipeRefreshLayout.setEnabled(supportsSwipeRefresh());

    mEmptyMessage.setVisibility(View.GONE);

    // When data arrived before this view was (re)created, the grid or empty message is shown
    // straight away instead of waiting for the next load.
    if (mInitialLoadingCompleted) {
      setupViewsPostLoading();
    }

    final EventBus eventBus = EventBus.getDefault();
    // EventBus throws when the same subscriber registers twice, so registration is guarded.
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }

    return mContentView;
  }

  @Override
  public void onDestroyView() {
    final EventBus eventBus = EventBus.getDefault();
    if (eventBus.isRegistered(this)) {
      eventBus.unregister(this);
    }

    // A cancelled AsyncTask never calls onPostExecute, so a load still running cannot touch the
    // views being torn down; doInBackground may still assign mGuides.
    if (mLoadGuidesTask != null) {
      mLoadGuidesTask.cancel(true);
    }
    mLoadGuidesTask = null;
    // Nulling the views makes the null checks in setupViewsPreLoading and setupViewsPostLoading
    // skip work while no view exists; setRefreshing has no such check.
    mRecyclerView = null;
    mSwipeRefreshLayout = null;

    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reloads on every start; startGuidesLoading ignores the call while a previous task is still
    // running.
    startGuidesLoading();

    mPurchasePresenter.loadInterstitial();
  }

  @Override
  public void onItemPrimaryAction(final int position) {
    final GuideDataModel dataModel = mAdapter.getItem(position).getGuideDataModel();
    if (dataModel != null) {
      final Guide guide = dataModel.getTransientGuide();
      final long ownerId = dataModel.getLinkedUserId();
      final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
      if (ownerId == -1) {
        /*
          Check deeplink coupon
         */
        if (AbTestingConfig.get().isRealFreemiumDownloadProcedure()) {
          // With neither a guide coupon nor a universal deeplink coupon, the presenter is asked
          // for a valid coupon; otherwise the purchase screen opens directly.
          final String couponId = PurchaseFragment.getDeeplinkCoupon(guide.getGuideId());
          final String universalCoupon = PurchaseFragment.getDeeplinkUniversalCoupon();

          if (TextUtils.isEmpty(couponId) && TextUtils.isEmpty(universalCoupon)) {
            // The lock and the waiting dialog are released in onHasValid, but onDoesntHaveValid
            // leaves them in place; the AcquireGuide event handlers at the end of this class
            // unlock and dismiss them.
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            mPurchasePresenter.checkHasValid(guide, new PurchasePresenter.HasValidListener() {

              @Override
              public void onHasValid(int couponId, String couponCode, boolean hasRedeemedAnyValidCoupon, String message) {
                ActivityHelper.unlockOrientation(getActivity());
                dismissWaitingDialog();
                startActivity(PurchaseActivity.newPurchaseIntent(
                    dataModel.getTransientGuide(),
                    null,
                    getActivity()));
              }

              @Override
              public void onDoesntHaveValid(String error) {
                AnalyticsManager.getInstance()
                    .logPreviewClicked(dataModel.getTransientGuide());
                mPurchasePresenter.acquireRealFreemiumPreview(dataModel);
              }
            });
          } else {
            startActivity(PurchaseActivity.newPurchaseIntent(
                guide,
                null,
                getActivity()));
          }
        } else {
          startActivity(PurchaseActivity.newPurchaseIntent(
              dataModel.getTransientGuide(),
              null,
              getActivity()));
        }
      } else if (ownerId != signedInUserId && ownerId != 0) {
        ActivityHelper.lockOrientation(getActivity());
        // Guide is linked to another account: offer to sign in
        getDialogManager()
            .showPromptUser(
                dataModel.getName(),
                getString(
                    R.string.sync_guide_linked_to_others_message,
                    "\n\n" + StringUtils.join(dataModel.getLinkedUserEmails(), '\n')),
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_no_thanks),
                null)
            .setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Any button other than the positive one, including the negative, opens the
                    // purchase screen, and only when a transient guide exists.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(AccountActivity.newIntent(getActivity()));
                    } else {
                        final TransientGuide transientGuide =
                                dataModel.getTransientGuide();
                        if (transientGuide != null) {
                            startActivity(PurchaseActivity.newPurchaseIntent(transientGuide,
                                    null,
                                    getActivity()));
                        }
                    }
                }
            })
            .setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                  public void onDismiss(DialogInterface dialog) {
                    // Every way of closing the prompt passes through here, so the orientation lock
                    // taken above is always released.
                    ActivityHelper.unlockOrientation(getActivity());
                  }
                });
      } else if (dataModel.isDeleted()) {
          startActivity(PurchaseActivity.newPurchaseIntent(
              dataModel.getTransientGuide(),
              null,
              getActivity()));
      } else if (dataModel.isDownloaded()) {
        Guide downloadedGuide = guide;
        // A downloaded card without a transient guide still opens, using a guide built from its
        // data model.
        if (downloadedGuide == null) {
          downloadedGuide = TransientGuide.fromGuideDataModel(dataModel);
        }
        openGuide(downloadedGuide);
      } else if (dataModel.getTransientGuide() != null) {
        startActivity(PurchaseActivity.newPurchaseIntent(
                dataModel.getTransientGuide(),
                null,
                getActivity()));
      }
    }
  }

  /**
   * Copies the given items into mGuides and marks the initial load as done, so later background
   * loads pass false to onLoadGuides. The adapter and the views are updated only while the
   * fragment is added.
   */
  public void setGuides(final List<? extends GuideGridCardModel> guides) {
    setInitialLoadingCompleted(true);

    if (mGuides == null) {
      mGuides = new ArrayList<>(guides);
    } else {
      mGuides.clear();
      mGuides.addAll(guides);
    }
    if (isAdded()) {
      if (mAdapter != null && mGuides != mAdapter.getDataSource()) {
        mAdapter.setDataSource(mGuides);
      }
      setupViewsPostLoading();
    }
  }

  protected abstract ScreenView getScreenView();

  @Override
  public String getTitle(Resources resources) {
    return null;
  }

  @Override
  public View getMainScrollableView() {
    return mRecyclerView;
  }

  private void setupViewsPreLoading() {
    if (mRecyclerView != null && mLoadingIndicator != null) {
      mRecyclerView.setVisibility(View.GONE);
      mEmptyMessage.setVisibility(View.GONE);
      mLoadingIndicator.setVisibility(View.VISIBLE);
    }
  }

  private void setupViewsPostLoading() {
    if (mRecyclerView != null && mLoadingIndicator != null && mEmptyMessage != null) {
      // The adapter is attached lazily, so the grid stays empty until the first load or setGuides
      // completes.
      if (mRecyclerView.getAdapter() != mAdapter) {
        mRecyclerView.setAdapter(mAdapter);
      }
      // The signed-in user id is refreshed on every update so the cards reflect the current
      // account.
      mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());

      final boolean emptyAdapter = mAdapter.isEmpty();
      if (emptyAdapter) {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyMessage.setText(onGetEmptyMessage());
        mEmptyMessage.setVisibility(View.VISIBLE);
      } else {
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyMessage.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
      }
      mLoadingIndicator.setVisibility(View.GONE);
    }
  }

  protected boolean isInitialLoadingCompleted() {
    return mInitialLoadingCompleted;
  }

  protected final RecyclerView getRecyclerView() {
    return mRecyclerView;
  }

  protected final GuideGridCardModelAdapter getAdapter() {
    return mAdapter;
  }

  protected List<GuideGridCardModel> getGuides() {
    // Callers get a read-only view, or an empty list before anything has loaded.
    return mGuides == null ? Collections.<GuideGridCardModel>emptyList() : Collections.unmodifiableList(mGuides);
  }

  protected void startGuidesLoading() {
    // An AsyncTask instance can run only once, so a new task is created when none exists or the
    // last one finished. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of
    // queueing behind them.
    if (mLoadGuidesTask == null || mLoadGuidesTask.getStatus() == AsyncTask.Status.FINISHED) {
      mLoadGuidesTask = new LoadGuidesTask();
      mLoadGuidesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Runs on a worker thread, so overrides must not touch views. The flag is true only until the
   * first load has completed.
   */
  protected List<GuideGridCardModel> onLoadGuides(boolean isInitialLoading) {
    return new ArrayList<GuideGridCardModel>();
  }

  /**
   * Called on the main thread after the adapter and the views have been updated.
   */
  protected void onGuideLoadingComplete() {
  }

  /**
   * The text is set on the empty-message view whenever the adapter is empty after loading.
   */
  protected String onGetEmptyMessage() {
    return "";
  }

  /**
   * Acts only while the fragment is visible to the user and the dismissal call returns true,
   * pairing with the waiting dialog that openGuide shows during an update.
   */
  public synchronized void onEventMainThread(final SingleGuideAppGuideUpdatedEvent singleGuideAppGuideUpdatedEvent) {
    if (getUserVisibleHint()) {
      if (SingleGuideAppUtils.dismissUpdateWaitingDialog(getActivity())) {
        openGuide(singleGuideAppGuideUpdatedEvent.getGuide());
      }
    }
  }

  private void openGuide(Guide guide) {
    // While a single-guide-app update is in progress a waiting dialog is shown instead, and the
    // SingleGuideAppGuideUpdatedEvent handler opens the updated guide later.
    if (SingleGuideAppUtils.isSingleGuideApp(getActivity()) && SingleGuideAppUtils.isUpdateInProgress()) {
      SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getActivity());
    } else {
      startActivity(GuideStartActivity.newIntent(guide, getActivity()));
    }
  }

  @Override
  public boolean onItemPopupMenuClicked(final int position, final MenuItem menuItem) {
    boolean handled;

    switch (menuItem.getItemId()) {
      case R.id.action_copyright:
        handled = false;
        final GuideGridCardModel item = mAdapter.getItem(position);
        if (item instanceof GuideCardModel) {
          final GuideCardModel guideCardModel = (GuideCardModel) item;
          final GuideDataModel guideDataModel = guideCardModel.getGuideDataModel();
          if (guideDataModel == null) {
            showGenericErrorToast();
            TwLog.w(getClass(), "Guide card at position " + position + " has a null data model, can't show image copyright info!");
          } else {
            showCopyrightInfo(guideDataModel.getGuideId());
            handled = true;
          }
        } else {
          showGenericErrorToast();
          TwLog.w(getClass(), "Clicked card at position " + position + " is not a guide, can't show image copyright info!");
        }
        break;
      default:
        handled = false;
    }
    return handled;
  }

  private void showCopyrightInfo(final int guideId) {
    // The callbacks may arrive off the main thread, hence the OnUiThread toast and runOnUiThread;
    // the isAdded checks skip UI work once the fragment is detached.
    if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
      getNetworkManager().executeAsync(
          new GetImageInfoRequest(guideId, getApplicationContext()),
          new ConnectionListener<GetImageInfoResponse>() {

            @Override
            public void onStart(final Request<GetImageInfoResponse> request) {
              // Do nothing
            }

            @Override
            public void onCancel(final Request<GetImageInfoResponse> request) {
              // Do nothing
            }

            @Override
            public void onError(final Request<GetImageInfoResponse> request,
                                final Exception exception) {
              if (isAdded()) {
                showGenericErrorToastOnUiThread();
              }
            }

            @Override
            public void onFinish(final Request<GetImageInfoResponse> request,
                                 final GetImageInfoResponse response) {
              if (isAdded()) {
                if (!response.isApiStatusOK()) {
                  showGenericErrorToastOnUiThread();
                } else {
                  final String author = response.getAuthor();
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // An empty or null author is reported as a generic error and logged instead
                      // of showing a blank dialog.
                      if (TextUtils.isEmpty(author)) {
                        showGenericErrorToast();
                        TwLog.w(
                            getClass(), "Guide with ID " + guideId
                            + " has a null or empty author name, can't show image copyright info!");
                      } else {
                        getDialogManager().showInfo(
                            getString(R.string.common_copyright),
                            response.getAuthor());
                      }
                    }
                  });
                }
              }
            }
          });
    }
  }

  @Override
  public void onRefresh() {
    // Do nothing, override if necessary
  }

  /**
   * The default keeps the SwipeRefreshLayout disabled in onCreateView.
   */
  protected boolean supportsSwipeRefresh() {
    return false;
  }

  protected final void setRefreshing(final boolean refreshing) {
    // Valid only while the view exists, because onDestroyView nulls mSwipeRefreshLayout.
    mSwipeRefreshLayout.setRefreshing(refreshing);
  }

  /**
   * The synchronized setter pairs with the volatile field, which the background task reads.
   */
  private synchronized void setInitialLoadingCompleted(boolean isInitialLoadingCompleted) {
    mInitialLoadingCompleted = isInitialLoadingCompleted;
  }

  private class LoadGuidesTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before the work starts, hiding the grid and the empty message
      // behind the loading indicator.
      AbstractGuideGridFragment.this.setupViewsPreLoading();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The worker thread replaces mGuides with a new list; the adapter is pointed at it only in
      // onPostExecute.
      mGuides = onLoadGuides(!mInitialLoadingCompleted);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Order matters: the data source first, then the flag, then the views, then the subclass
      // hook, so the hook sees the updated adapter and views.
      mAdapter.setDataSource(mGuides);
      setInitialLoadingCompleted(true);
      setupViewsPostLoading();
      onGuideLoadingComplete();
    }
  }

  /**
   * Ends the realfreemium preview flow on failure by releasing the orientation lock and the
   * waiting dialog; only the visible fragment reacts.
   */
  public void onEventMainThread(AcquireGuideFailedEvent event) {
    if(isVisibleToUser()) {
      ActivityHelper.unlockOrientation(getActivity());
      dismissWaitingDialog();
      showGenericErrorToast();
    }
  }

  /**
   * Looks up the cached server-listed guide by id and language and hands it to the presenter to
   * start the download, after releasing the lock and dialog.
   */
  public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
    if (isVisibleToUser()) {
      final GuideManager guideManager = GuideManager.getInstance();
      final Guide guide = guideManager.getCachedServerListedGuide(
              event.getGuideId(),
              getLanguage());
      ActivityHelper.unlockOrientation(getActivity());
      dismissWaitingDialog();
      TwLog.i("REALFREEMIUM", "Starting download from guide list fragment");
      mPurchasePresenter.startRealFreemiumDownload(guide);
    }
  }
}
