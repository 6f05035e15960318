/*
 * Shows a chapter's essentials text in a web view and, when the current guide is not purchased,
 * limits it behind preview restrictions. onCreateView reads the text, cutoff length and chapter
 * from the arguments, wires the full-screen restriction overlay, prepares an upgrade footer and
 * may open a restriction info dialog. updateContentViews runs on every resume and after a matching
 * purchase event. It loads the restrictions if needed, toggles the overlay, and picks either the
 * full text or a preview with an upgrade footer or message. Events are received only between
 * onResume and onPause.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

/**
 * Displays essentials text
 */
public class EssentialsWebViewFragment extends WebViewFragment {

	public final static String KEY_CHAPTER = "CHAPTER";
	/**
	 * Argument key for the initial cutoff. In the preview path this value is replaced by the
	 * restriction manager's character limit before it is used.
	 */
	public final static String CUTOFF_KEY = "cutoff_length";

	private View mUpgradeFooter;
	private String mOriginalContent;
	private int mCutOffLength;
	private ServerSideChapter mServerSideChapter;

	private View mPreviewRestrictionOverlay;
	private View mPreviewRestrictionUpgradeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// getArguments() must not be null here, or this call throws. A missing "webview_content"
		// entry becomes the empty string.
		mOriginalContent = args.getString("webview_content", "");
		mCutOffLength = args.getInt(CUTOFF_KEY);
		// The chapter must be present in the arguments, because updateContentViews and the
		// restriction event handler dereference it without a null check.
		mServerSideChapter = (ServerSideChapter) args.getSerializable(KEY_CHAPTER);

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		mPreviewRestrictionOverlay = findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
		mPreviewRestrictionOverlay.setOnTouchListener(ViewHelper.newBlockingTouchListener());
		mPreviewRestrictionUpgradeButton = mPreviewRestrictionOverlay.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);
		mPreviewRestrictionUpgradeButton.setOnClickListener(this);
		ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton, getPrimaryColor());

		// Inflated once with no parent. It is attached to the footer container only by
		// updateContentViews, and only when the guide is not restricted.
		mUpgradeFooter = inflate(getLayoutInflater(), R.layout.ssc_upgrade_view, null);

		Guide currentGuide = DataController.getInstance().getCurrentGuide();
		PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
		// The info dialog is considered only when a guide is current, the freemium A/B flag is on,
		// and the fragment is not being recreated after a configuration change (so rotation does
		// not reopen it). The restrictions must also be loaded for this guide, and the signed-in
		// user must not have purchased it.
		if(currentGuide != null && AbTestingConfig.get().isRealFreemiumGuideContent() && !isRecreatedAfterConfigChange()
				&& previewRestrictionManager.areGuideRestrictionsLoaded() && previewRestrictionManager.isCurrentGuide(currentGuide) &&
				!GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {

			// Shows only when the display mode is not LOCKED and the action count is a multiple of
			// the trigger whose quotient is itself a multiple of 3. With a trigger of 5, counts 0,
			// 15 and 30 qualify, but 5 and 10 do not.
			if(previewRestrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED &&
					GuideInternalInterstitialAdPresenter.getActionCount() % GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0 &&
					(GuideInternalInterstitialAdPresenter.getActionCount() / GuideInternalInterstitialAdPresenter.getActionCountTrigger() % 3 == 0)) {
				showPreviewRestrictionInfoDialog(currentGuide, true, false, false, 3);
			}
		}

		return rootView;
	}

	private void showPreviewRestrictionOverlay(boolean visible) {
		mPreviewRestrictionOverlay.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	@Override public void onResume() {
		super.onResume();
		// register for events
		EventBus.getDefault().register(this);
		// Refreshing on every resume reflects any purchase or restriction change made while the
		// fragment was paused.
		updateContentViews();
	}
	@Override public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	private void updateContentViews() {
		PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
		Guide currentGuide = DataController.getInstance().getCurrentGuide();
		// Restrictions are reloaded when none are loaded or they belong to another guide. On
		// failure the error is logged and reported, the main activity is restarted, and the method
		// returns without touching the views.
		if(!previewRestrictionManager.areGuideRestrictionsLoaded() || !previewRestrictionManager.isCurrentGuide(currentGuide)) {
			try { previewRestrictionManager.loadGuideRestrictions(currentGuide);
			} catch (MissingPreviewRestrictionInformationException e) {
				TwLog.e(getClass(), "Failed to load preview restrictions!");
				CrashLogger.getInstance().logException(e);
				// restart to main activity
				MainActivity.restartMainActivity(getActivity());
				return;
			}
		}

		boolean guideRestricted = false;
		try {
			// The loaded check comes first, so isGuideRestricted is only asked once restrictions
			// exist. Its exception takes the same restart path as above.
			guideRestricted = previewRestrictionManager.areGuideRestrictionsLoaded() && previewRestrictionManager.isGuideRestricted();
		} catch (MissingPreviewRestrictionInformationException e) {
			TwLog.e(getClass(), "Failed to load preview restrictions!");
			CrashLogger.getInstance().logException(e);
			// restart to main activity
			MainActivity.restartMainActivity(getActivity());
			return;
		}
		// if the chapter is restricted, show the restriction overlay
		showPreviewRestrictionOverlay(!mServerSideChapter.isInMyGuide() && guideRestricted);

		// Chapters already in My Guide, or a purchased guide, get the full HTML content.
		// Everything else goes through the preview path, which relies on a current guide being
		// set.
		if(!mServerSideChapter.isInMyGuide() && !GuideManager.getInstance().getCurrentGuideList().isPurchased(currentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			// An empty footer container means the preview has not been set up yet. Once the
			// upgrade footer is added, later calls skip this block. When the guide is restricted
			// no footer is added, so the block runs again on each call.
			if(getFooterContainer().getChildCount()<=0) {

				mCutOffLength = previewRestrictionManager.getEssentialsTextCharacterLimit();

				if(!guideRestricted) {
					getFooterContainer().addView(mUpgradeFooter);
					mUpgradeFooter.findViewById(R.id.ServerSideChapterActivity_UpgradeBtn).setOnClickListener(this);
				}

				String textToPresent = mOriginalContent;

				// Without the freemium flag, the text is ellipsized to mCutOffLength characters
				// and followed by a bold upgrade message. With the flag, the content is passed on
				// unchanged.
				if(!AbTestingConfig.get().isRealFreemiumGuideContent()) {
					String cutoff = StringUtils.ellipsizeText(mOriginalContent, mCutOffLength, true);
					String upgradeMsg = getString(R.string.preview_restricted_upgrade_dialog_message);
					String html = stringToHtml(cutoff) + " </br></br><b>" + upgradeMsg + "</b>";
					textToPresent = html;
				}
				loadWithContent(textToPresent, true);
			}
		} else {
			loadWithContent(stringToHtml(mOriginalContent), true);
			// Clearing the footer here removes the upgrade footer once a purchase event leads to
			// this branch.
			getFooterContainer().removeAllViews();
		}
	}

	/**
	 * Both the footer button and the overlay button open PurchaseActivity with the current guide
	 * as the item to buy.
	 */
	@Override public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
			case R.id.ServerSideChapterActivity_UpgradeBtn:
			case R.id.PreviewRestrictionOverlay_FullScreen_Upgrade:
				Intent purchaseIntent  = new Intent(getApplicationContext(), PurchaseActivity.class);
				purchaseIntent.putExtra("KEY_PURCHASABLE_ITEM", DataController.getInstance().getCurrentGuide());
				startActivity(purchaseIntent);
				break;
		}
	}

	@Override public void onDestroyView() {
		// release strong references to views
		mUpgradeFooter = null;
		mPreviewRestrictionOverlay = null;
		mPreviewRestrictionUpgradeButton = null;

		super.onDestroyView();
	}

	/**
	 * A restriction event for the current guide hides the upgrade footer and shows the info
	 * dialog. It covers the text with the overlay unless the chapter is in My Guide.
	 */
	public void onEventMainThread(GuideRestrictedEvent e) {
		Guide currentGuide = DataController.getInstance().getCurrentGuide();
		if(currentGuide!=null && e.getGuideId()==currentGuide.getGuideId()) {
			// guide is restricted
			mUpgradeFooter.setVisibility(View.GONE);
			showPreviewRestrictionInfoDialog(currentGuide, true, false);
			if(!mServerSideChapter.isInMyGuide()) {
				showPreviewRestrictionOverlay(true);
			}
		}
	}

	/**
	 * A purchase whose product id matches the current guide triggers a refresh, which then takes
	 * the full-content branch.
	 */
	public void onEventMainThread(ItemPurchasedEvent e) {
		Guide currentGuide = DataController.getInstance().getCurrentGuide();
		if(currentGuide != null && e.getInAppProductId().equals(currentGuide.getInAppProductId())) {
			// guide purchased, update content!
			updateContentViews();
		}
	}

}
