/*
 * Shows a banner with a countdown for an event-based discount, and opens the purchase screen when
 * it is tapped. onDiscountStateChanged asks EventBasedDiscountHandler for the discounted item, the
 * promo text and the start and end times. Inside that window it starts a one-second countdown and
 * slides the banner in; otherwise it slides the banner out and hides it. The check reruns on view
 * creation, on discount started or ended events, and when the countdown finishes. The listener is
 * told after each show or hide animation.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.StringUtils;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.crm.EventBasedDiscountEndedEvent;
import com.garsavex.notification.crm.EventBasedDiscountHandler;
import com.garsavex.notification.crm.EventBasedDiscountStartedEvent;

import de.greenrobot.event.EventBus;

/**
 * Discount banner fragment
 */
public class EventBasedDiscountBannerFragment extends AbstractFragment {

	/**
	 * Both callbacks receive the banner's root view. Shown fires once the slide-in starts, and
	 * hidden fires about 400 ms after the slide-out is posted.
	 */
	public interface EventBasedDiscountBannerListener {
		void onDiscountBannerShown(View banner);
		void onDiscountBannerHidden(View banner);
	}

	/**
	 * Non-null while a countdown is active. onDiscountStarted uses this to avoid starting a second
	 * timer or replaying the slide-in.
	 */
	private DiscountCountdownTimer mCountDownTimer;
	private TextView mTimerText;
	private PurchasableItem mPurchasableItem;
	private EventBasedDiscountHandler mEventBasedDiscountHandler;

	private EventBasedDiscountBannerListener mListener;

	@Override protected int getContentViewResourceId() {
		return R.layout.fragment_event_based_discount;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventBasedDiscountHandler = new EventBasedDiscountHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);
		mTimerText = (TextView) findViewById(R.id.event_based_discount_banner_fragment_timer);
		findViewById(R.id.event_based_discount_banner_fragment_selector).setOnClickListener(this);
		// onDestroyView nulls the handler while the fragment instance may survive, so a recreated
		// view needs a new one.
		if (mEventBasedDiscountHandler==null) {
			mEventBasedDiscountHandler = new EventBasedDiscountHandler();
		}
		onDiscountStateChanged();
		// Registered for the lifetime of the view and unregistered in onDestroyView, so events
		// never reach a destroyed view.
		EventBus.getDefault().register(this);
		return mContentView;
	}

	@Override public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		mListener = null;
		mContentView.removeCallbacks(null);
		// Cancelling keeps onFinish from rerunning the state check after the view is gone.
		if (mCountDownTimer!=null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		mTimerText = null;
		mEventBasedDiscountHandler = null;
		mPurchasableItem = null;
		super.onDestroyView();
	}

	private void onDiscountStateChanged() {
		// Timer callbacks and events arriving after the view is destroyed are ignored.
		if(!isViewDestroyed()) {
			ServerConfig conf = AppState.getInstance().getServerConfig();
			mPurchasableItem = mEventBasedDiscountHandler.getDiscountedPurchasableItem(conf, DataController.getInstance().getUserSharedPreferences());
			if (mPurchasableItem==null) {
				hide();
			} else {
				String text = mEventBasedDiscountHandler.getDiscountPromoText(conf);
				if (text==null) {
					hide();
				} else {
					long discountStartTimeMillis = mEventBasedDiscountHandler.getDiscountStartTime(mPurchasableItem.getInAppProductId());
					long discountEndTimeMillis = mEventBasedDiscountHandler.getDiscountEndTime(mPurchasableItem.getInAppProductId());
					long nowMillis = System.currentTimeMillis();
					// The window includes the start and excludes the end. With start 1000, end
					// 61000 and now 31000, the countdown runs for 30000 ms.
					if (discountStartTimeMillis<=nowMillis && nowMillis<discountEndTimeMillis) {
						onDiscountStarted(discountEndTimeMillis - nowMillis, text);
					} else {
						hide();
					}
				}
			}

		}
	}

	private void hide() {
		// Dropping the reference lets a later onDiscountStarted create a fresh countdown.
		mCountDownTimer = null;
		if (!isViewDestroyed()) {
			// The banner slides down by its own height over 300 ms. A second runnable, 400 ms
			// after posting, sets it GONE and notifies the listener, which leaves the animation
			// time to finish. Each runnable rechecks the view because it may be destroyed before
			// the runnable runs.
			mContentView.post(new Runnable() {
				@Override public void run() {
					if (!isViewDestroyed()) {
						mContentView.animate()
								.translationY(mContentView.getHeight())
								.setDuration(300)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.start();
					}
				}
			});
			mContentView.postDelayed(new Runnable() {
				@Override public void run() {
					if (!isViewDestroyed()) {
						mContentView.setVisibility(View.GONE);
						notifyListener(false);
					}
				}
			}, 400);
		}
	}

	private void onDiscountStarted(long durationMillis, String text) {
		// Repeated state changes during a running discount do nothing, so the banner does not
		// animate in twice.
		if (mCountDownTimer==null && !isViewDestroyed()) {
			mCountDownTimer = new DiscountCountdownTimer(durationMillis, 1000);
			mCountDownTimer.start();
			((TextView) findViewById(R.id.event_based_discount_banner_fragment_promo_text)).setText(text);
			mContentView.setVisibility(View.VISIBLE);
			// Alpha 0 hides the banner until the posted runnable runs, when its measured height is
			// known. It is then moved down by that height and slid up to 0.
			mContentView.setAlpha(0);
			mContentView.post(new Runnable() {
				@Override public void run() {
					if (!isViewDestroyed()) {
						mContentView.setAlpha(1);
						mContentView.setTranslationY(mContentView.getMeasuredHeight());
						mContentView.animate()
								.translationY(0)
								.setDuration(300)
								.setInterpolator(new AccelerateDecelerateInterpolator())
								.start();
						notifyListener(true);
					}
				}
			});
		}
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.event_based_discount_banner_fragment_selector:
				// The item is null when no discount applies, and then a tap is ignored.
				if (mPurchasableItem!=null) {
					AnalyticsManager.getInstance().logEventDiscountClicked(mPurchasableItem, "banner");
					startActivity(PurchaseActivity.newPurchaseIntent(mPurchasableItem, PurchaseSource.SALES_PUSH, getActivity()));
				}
				break;
		}
	}

	public void onEventMainThread(EventBasedDiscountStartedEvent e) {
		onDiscountStateChanged();
	}

	public void onEventMainThread(EventBasedDiscountEndedEvent e) {
		onDiscountStateChanged();
	}

	private void notifyListener(boolean show) {
		// The view check covers hide runnables that might outlive the view.
		if (mListener!=null && mContentView!=null) {
			if (show) {
				mListener.onDiscountBannerShown(mContentView);
			} else {
				mListener.onDiscountBannerHidden(mContentView);
			}
		}
	}

	public void setEventBasedDiscountBannerListener(EventBasedDiscountBannerListener listener) {
		mListener = listener;
	}

	private class DiscountCountdownTimer extends CountDownTimer {

		public DiscountCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override public void onTick(long millisUntilFinished) {
			// The timer text is null after the view is destroyed, so late ticks are dropped.
			if (mTimerText!=null) {
				mTimerText.setText(StringUtils.getTimeString(millisUntilFinished));
			}
		}

		@Override public void onFinish() {
			// Rerunning the full check hides the banner once the end time has passed.
			onDiscountStateChanged();
		}
	}
}
