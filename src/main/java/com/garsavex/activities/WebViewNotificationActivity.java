/*
 * Shows a notification web page either as a dialog over the calling activity or as a full-screen
 * activity, depending on screen height. show() picks the mode and builds the fragment's intent. In
 * dialog mode it nests WebViewNotificationFragment in a ContainerDialogFragment, with the intent's
 * extras as arguments. Otherwise it starts this activity, which hosts the same fragment full
 * screen.
 */
package com.garsavex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ContainerDialogFragment;
import com.garsavex.helpers.ActivityHelper;

/**
 * Container activity for {@link WebViewNotificationFragment}.
 */
public class WebViewNotificationActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen mode drops the container margins and hides the app bar shadow; each view is
		// skipped if the layout lacks it.
		View contentContainer = findViewById(R.id.SingleFragmentActivity_FragmentContainer);
		if (contentContainer != null) {
			((ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
		}
		View shadow = findViewById(R.id.SingleFragmentActivity_AppBarShadow);
		if (shadow != null) {
			shadow.setVisibility(View.GONE);
		}
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return WebViewNotificationFragment.class;
	}

	/**
	 * Returning false lets menu items, including home/up, reach the fragment's own handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// never consume events here; WebViewNotification fragment will handle up navigation
		return false;
	}

	public static void show(String pageUrl, AbstractFragmentActivity activity) {
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// Dialog mode needs a display at least 1.25 times the dialog content height; e.g. a 400 px
		// dimension needs 500 px of height.
		boolean dialog =
				displayMetrics.heightPixels >= activity.getResources().getDimensionPixelSize(R.dimen.promo_dialog_content_height) * 1.25;

		Intent intent = WebViewNotificationFragment.newIntent(pageUrl, dialog, activity, WebViewNotificationActivity.class);
		if (dialog) {
			ContainerDialogFragment dialogFragment = new ContainerDialogFragment();
			dialogFragment.setNestedFragmentType(WebViewNotificationFragment.class, intent.getExtras());

			IDialogManager dialogManager = activity.getDialogManager();
			// Only one dialog is kept at a time, so any current one is dismissed first.
			if (dialogManager.isShowingDialog()) {
				dialogManager.dismissDialog();
			}

			activity.getDialogManager().show(dialogFragment);
		} else {
			// The slide-up is set before starting the activity; the fragment's finish plays the
			// matching slide-down.
			ActivityHelper.transitionSlideUp(activity);
			activity.startActivity(intent);
		}
	}

}
