package com.garsavex.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.AbstractListAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Future;

public abstract class AbstractFragment extends Fragment
									implements View.OnClickListener,
												DialogInterface.OnClickListener,
												DialogInterface.OnCancelListener,
												IActivity {

	private ProgressDialogFragment mWaitingDialog;
	private IDialogManager mDialogManager;
	private boolean mIsRecreatedAfterConfigChange;
	protected volatile View mContentView;
	private boolean mIsInForeground;
	private TutorialOverlayProvider mTutorialOverlayProvider;
	private List<TutorialOverlay> mTutorialOverlays;

	/**
	 * Overridden to maintain the information about destruction of a fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system is restoring a saved state rather than creating the
		// fragment fresh.
		mIsRecreatedAfterConfigChange = (savedInstanceState != null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		TwLog.d(getClass(), "onCreateView called for " + getClass().getName());
		// The view comes from the subclass layout id and is stored through the synchronized
		// setter, because other threads may read mContentView through isViewDestroyed().
		setContentView(inflate(getLayoutInflater(), getContentViewResourceId(), container));
		return mContentView;
	}
	
	/**
	 * Overridden to maintain the information about being in foreground.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mIsInForeground = true;
	}
	
	/**
	 * Overridden to maintain the information about being in foreground.
	 */
	@Override
	public void onStop() {
		// The flag is cleared before the superclass call, so nothing run during onStop sees the
		// fragment as still in the foreground.
		mIsInForeground = false;
		super.onStop();
	}

	/**
	 * Thread-safe setter for the fragment's content view.
	 */
	private synchronized void setContentView(View contentView) {
		mContentView = contentView;
	}

	/**
	 * Inflates the given layout resource without attaching it to the container.
	 */
	public View inflate(LayoutInflater inflater, int id, ViewGroup container) {
		return inflater.inflate(id, container, false);
	}

	/**
	 * Nullifies all references to event handling components to prevent memory leaks in case of a fragment still being
	 * referenced in the back stack.
	 */
	@Override
	public void onDestroyView() {
		// Overlays are destroyed for good, not just hidden, because the views they highlight are
		// about to go away.
		removeTutorialOverlays(true);
		// Clearing the view makes isViewDestroyed() report true and findViewById() return null
		// from here on, so late callbacks can check it.
		setContentView(null);
		super.onDestroyView();
	}

	/**
	 * Resets the child fragment manager via reflection when the fragment is detached, to avoid problems with
	 * nested fragments.
	 */
	@Override public void onDetach() {
	    super.onDetach();

	    try {
	        // The private support-library field is reset by name through reflection. If the field
	        // is absent or inaccessible, the failure is only logged and detaching proceeds.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (Exception e) {
	    	TwLog.e(getClass(), "Could not reset child fragment manager!");
	    }
	}

	/**
	 * Override to perform actions when the activity is exposed to a new intent, e.g. if the activity is already running
	 * and a new intent is posted.
	 */
	public void onNewIntent(Bundle extras) {
	}

	/**
	 * Override to perform actions when the user explicitly triggers search within this activity.
	 */
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Override to perform actions every time the options menu is about to be displayed.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * {@inheritDoc}
	 *
	 * Override to perform actions on options item click.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	
// ~~~ UI OPERATIONS ~~~ 

	/**
	 * Shows an offline alert dialog with default error message.
	 */
	public void showOfflineAlert() {
		showOfflineAlert(null);
	}

	/**
	 * Shows an offline alert dialog with custom error message.
	 */
	public void showOfflineAlert(String message) {
		// A null or empty message falls back to the generic network error text.
		getDialogManager().showInfo(getString(R.string.dialog_info_title),
									TextUtils.isEmpty(message) ? getString(R.string.common_network_error)
															   : message);
	}

	/**
	 * Creates an instance of list adapter, configuring it with layout inflater, context and photo manager (in case it is
	 * required for its use).
	 *
	 * @param type Type of the adapter.
	 * @return Instance of the adapter.
	 */
	protected <U extends AbstractListAdapter<T>, T> U prepareListAdapter(Class<U> type) {
		// Returns null when the adapter type cannot be instantiated, for example when it has no
		// public no-argument constructor, so callers must expect null.
		U adapter = null;

		try {
			adapter = type.newInstance();
		} catch (Exception e) {
			TwLog.e(getClass(), "could not create adapter", e);
	        return adapter;
		}

		// Requires an attached fragment, because getActivity() is dereferenced directly here.
		adapter.setLayoutInflater(getActivity().getLayoutInflater());
		adapter.setContext(getActivity().getApplicationContext(), this);

		// Only adapters that implement PhotoManagerUser receive the photo manager.
		if (adapter instanceof PhotoManagerUser) {
			((PhotoManagerUser) adapter).setPhotoManager(getPhotoManager());
		}

		return adapter;
	}

	/**
	 * Hides the virtual keyboard via the parent activity.
	 *
	 * @param viewToken A {@link View} instance that currently has focus.
	 */
	public void hideSoftTouchKeyboard(View viewToken) {
		final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
		if (activity != null) {
			activity.hideSoftTouchKeyboard(viewToken);
		}
	}

	/**
	 * Shows the virtual keyboard via the parent activity.
	 *
	 * @param viewToken A {@link View} instance requesting focus for the keyboard.
	 */
	public void showSoftTouchKeyboard(View viewToken) {
		final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
		if (activity != null) {
			activity.showSoftTouchKeyboard(viewToken);
		}
	}

	/**
	 * A simple call that enables the use of dialogs from {@link AbstractFragmentActivity} within the fragments that are
	 * displayed in activities. It will simply forward a call to {@link Activity#showDialog(int)}.
	 *
	 * @param id Id of the dialog to show, as defined in callback methods in {@link AbstractFragmentActivity}.
	 */
	public final void showDialog(int id) {
		getActivity().showDialog(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Go back to the original screen
	 */
	protected void gotoHomeScreen() {
	}

	/**
	 * Function called for all view clicked
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	
// ~~~ COMMON METHODS ~~~ 
	

	/**
	 * Calls asynchronous request execution on {@link NetworkManager} instance. It returns a Future that allows the
	 * request to be canceled.
	 *
	 * @param request Request to execute.
	 * @param listener Callback to process the request result.
	 * @return Future that allows the request to be canceled.
	 */
	protected <T extends Response> Future<T> getAsyncWithFuture(Request<T> request, ConnectionListener<T> listener) {
		// The request runs on the activity's network manager, so it needs an attached fragment of
		// that host type.
		return getNetworkManager().executeAsyncWithFuture(request, listener);
	}

	/**
	 * Calls asynchronous request execution on {@link NetworkManager} instance.
	 *
	 * @param request Request to execute.
	 * @param listener Callback to process the request result.
	 * @return Request id that can be used to cancel the request.
	 */
	protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener) {
		return getNetworkManager().executeAsync(request, listener);
	}

	/**
	 * Provides handle to the parent activity, where network manager is stored.
	 */
	protected final NetworkManager getNetworkManager() {
		// this method should never be called before onAttach() and after onDetach()
		// is called, so if there is an exception here it must be resolved in the
		// calling code
		return ((AbstractFragmentActivity) getActivity()).getNetworkManager();
	}

	/**
	 * Gets the photo manager instance from the parent activity.
	 *
	 * @return Photo manager.
	 */
	protected final PhotoManagerInterface getPhotoManager() {
		return ((AbstractFragmentActivity) getActivity()).getPhotoManager();
	}

	/**
	 * Wrapper to provide access to the language property.
	 *
	 * @return Language instance used by the application.
	 */
	@Override
	public final Language getLanguage() {
		return ((AbstractFragmentActivity) getActivity()).getLanguage();
	}

	/**
	 * Sets whether waiting dialog can be cancelled by pressing the back button.
	 *
	 * @return True if dialog wait can be cancelled, false otherwise.
	 */
	protected boolean isDialogWaitCancelable() {
		return true;
	}

	/**
	 * Method dismisses the dialog in a safe manner by catching exceptions in case the dialog did not exist for given
	 * activity.
	 *
	 * @param id Id of the dialog to dismiss.
	 */
	public final void safeDismissDialog(int id) {
		try {
			((AbstractFragmentActivity) getActivity()).dismissDialog(id);
		} catch (Exception e) { }
	}

	/**
	 * {@inheritDoc}
	 *
	 * This method propagates the event to all fragment's children, in case the fragment contains other fragments. This
	 * should not be overridden to ensure that network status is propagated properly for whole application part.
	 */
	@Override
	public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
		// The event is forwarded only to child fragments. The fragment itself does nothing more
		// here.
		List<Fragment> children = getChildFragmentManager().getFragments();
		// Without children the method returns immediately.
		if (children == null || children.isEmpty()) {
			return;
		}

		for (Fragment child : children) {
			if (!child.isAdded() || !(child instanceof AbstractFragment)) {
				continue;
			}

			((AbstractFragment) child).onNetworkStatusChanged(oldStatus, newStatus);
		}
	}

	/**
	 * Implementation of method {@link AbstractFragmentActivity#runOnUiThread(Runnable)}
	 */
	@Override
	public final void runOnUiThread(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

	/**
	 * Implementation of method {@link AbstractFragmentActivity#getApplicationContext()}
	 */
	@Override
	public final Context getApplicationContext() {
		Activity activity = getActivity();
		return activity != null ? activity.getApplicationContext() : null;
	}

	/**
	 * Retrieve a {@link android.content.SharedPreferences} object for accessing preferences that are private to
	 * this activity. This simply calls the underlying {@link Context#getSharedPreferences(String, int)} method,
	 * with the constructed name and the mode provided.
	 *
	 * @param name Desired preferences file. If a preferences file by this name does not exist, it will be created
	 * when requested with {@link Context#getSharedPreferences}.
	 * @param mode Operating mode.
	 */
	public final SharedPreferences getSharedPreferences(String name, int mode) {
		Activity activity = getActivity();
		return activity != null ? activity.getSharedPreferences(name, mode) : null;
	}

	/**
	 * Called in case user presses the Android BACK button on navigation bar.
	 */
	public boolean onBackPressed() {
		// Back is consumed only when a tutorial overlay was actually removed. Otherwise the host
		// handles it normally.
		return removeTutorialOverlays(false);
	}

	/**
	 * Provides the parent activity's layout inflater.
	 *
	 * @return Layout inflater, or null if the fragment is not attached.
	 */
	protected final LayoutInflater getLayoutInflater() {
		Activity activity = getActivity();
		return activity != null ? activity.getLayoutInflater() : null;
	}

	/**
	 * Sets the corresponding activity's background color.
	 *
	 * @param color Color definition on which the background for parent activity will be set.
	 */
	public void setPrimaryColor(int color) {
		Activity activity = getActivity();
		// Non-AbstractFragmentActivity hosts silently ignore the color.
		if (activity != null && activity instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) activity).setPrimaryColor(color);
		}
	}

	/**
	 * Sets the status bar color for activity's own window.
	 *
	 * @param color Color to apply to status bar.
	 */
	public void setStatusBarColor(int color) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) activity).setStatusBarColor(color);
		}
	}

	/**
	 * Sets the corresponding activity's title.
	 *
	 * @param title Title to set.
	 */
	public void setTitle(String title) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(title);
		}
	}

	/**
	 * Sets the corresponding activity's title from given resource id.
	 *
	 * @param resId Id of resource containing the title to set.
	 */
	public void setTitle(int resId) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(resId);
		}
	}

	/**
	 * Sets the corresponding activity's subtitle.
	 *
	 * @param subtitle Subtitle to set.
	 */
	public void setSubtitle(String subtitle) {
		Activity activity = getActivity();
		if (activity != null) {
			// AbstractFragmentActivity takes precedence, and the action bar is used directly only
			// for other AppCompat hosts. Any other host ignores the subtitle.
			if (activity instanceof AbstractFragmentActivity) {
				// if we have access to custom activity interface, use its
				// method to set the subtitle (it is automatically shown and hidden)
				((AbstractFragmentActivity) activity).setSubtitle(subtitle);
			} else if (activity instanceof AppCompatActivity) {
				// otherwise, get the activity's action bar and set the
				// subtitle manually
				ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
				if (bar != null) {
					bar.setSubtitle(subtitle);
				}
			} 
		}
	}

	/**
	 * Sets the corresponding activity's subtitle from given resource id.
	 *
	 * @param resId Id of resource containing the subtitle to set.
	 */
	public void setSubtitle(int resId) {
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof AbstractFragmentActivity) {
				// if we have access to custom activity interface, use its
				// method to set the subtitle (it is automatically shown and hidden)
				((AbstractFragmentActivity) activity).setSubtitle(resId);
			} else if (activity instanceof AppCompatActivity) {
				// otherwise, get the activity's action bar and set the
				// subtitle manually
				ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
				if (bar != null) {
					bar.setSubtitle(resId);
				}
			} 
		}
	}

	/**
	 * Method provides the activity's action bar background color, if available. This
	 * call is forwarded to corresponding activity.
	 *
	 * @return Action bar background color, in integer constant format (e.g. 0x33EE99CC).
	 */
	public int getPrimaryColor() {
		Activity activity = getActivity();
		// Returns 0 when no suitable activity is attached, which is fully transparent black, not
		// an error marker.
		return (activity != null && activity instanceof AbstractFragmentActivity) ? ((AbstractFragmentActivity) activity).getPrimaryColor()
																				  : 0;
	}

	/**
	 * Method provides the activity's status bar color, if available. This
	 * call is forwarded to corresponding activity.
	 *
	 * @return Status bar background color, in integer constant format (e.g. 0x33EE99CC).
	 */
	public int getPrimaryDarkColor() {
		Activity activity = getActivity();
		return (activity != null && activity instanceof AbstractFragmentActivity) ? ((AbstractFragmentActivity) activity).getPrimaryDarkColor()
																				  : 0;
	}

	/**
	 * Method provides the application's accent color, if available. This
	 * call is forwarded to corresponding activity.
	 *
	 * @return Accent color, in integer constant format (e.g. 0x33EE99CC).
	 */
	public int getAccentColor() {
		Activity activity = getActivity();
		return (activity != null && activity instanceof AbstractFragmentActivity) ? ((AbstractFragmentActivity) activity).getAccentColor()
																				  : 0;
	}

	public void applyColorSet(ColorManager.ColorSet colorSet) {
	}

	/**
	 * Gets the title from subclass, such as guide or trip.
	 *
	 * @param resources  Resources in current context.
	 * @return Title as string; the base implementation returns an empty string.
	 */
	public String getTitle(Resources resources) {
		return "";
	}

	/**
	 * Returns the view that is the main scrollable view in this fragment. Used
	 * to automatically hide/show action and navigation bars on scrolling.
	 *
	 * @return Main scrollable view, or null.
	 */
	public View getMainScrollableView() {
		return null;
	}

	/**
	 * Sets whether the fragment should trigger auto-hide behavior for navigation
	 * bar.
	 *
	 * @return true If navigation bar should automatically hide, false otherwise.
	 */
	public boolean shouldAutoHideNavigationBar() {
		return true;
	}

	/**
	 * Checks whether fragment's view has been destroyed.
	 *
	 * @return True if the view is destroyed, false otherwise.
	 */
	protected synchronized boolean isViewDestroyed() {
		// Called from several threads, so it shares the lock with setContentView. A null view logs
		// a warning each time it is checked.
		if (mContentView == null) {
			TwLog.w(getClass(), "View was already destroyed.");
			return true;
		}

		return false;
	}

	/**
	 * Shows generic error toast.
	 */
	protected void showGenericErrorToast() {
		// The context is null when detached, so this must only be called while attached.
		Toast.makeText(getApplicationContext(), R.string.common_general_error, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows generic error toast.
	 */
	protected void showGenericErrorToastOnUiThread() {
		// Does nothing if the fragment is detached, because runOnUiThread drops the action without
		// an activity.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showGenericErrorToast();
			}
		});
	}

	/**
	 * Finishes the corresponding activity.
	 */
	public void finish() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public View findViewById(int id) {
		// Returns null instead of throwing once the view has been torn down.
		return isViewDestroyed() ? null 
								 : mContentView.findViewById(id);
	}

	public void showWaitingDialog() {
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof AbstractFragmentActivity) {
				((AbstractFragmentActivity) activity).showWaitingDialog();
			} else {
				IDialogManager dm = getDialogManager();
				// A new progress dialog is shown only if this fragment has none yet or the dialog
				// manager is no longer showing it. This keeps repeated calls from stacking
				// dialogs.
				if (mWaitingDialog == null || !dm.isCurrentDialog(mWaitingDialog)) {
					mWaitingDialog = getDialogManager().showProgress(getString(R.string.dialog_wait_title),
																	 getString(R.string.dialog_wait_text),
																	 -1,
																	 null);
				}
			}
		}
	}

	public void dismissWaitingDialog() {
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof AbstractFragmentActivity) {
				((AbstractFragmentActivity) activity).dismissWaitingDialog();
			} else {
				IDialogManager dm = getDialogManager();
				// Only the dialog that this fragment opened is dismissed. A different current
				// dialog is left alone.
				if (mWaitingDialog != null && dm.isCurrentDialog(mWaitingDialog)) {
					dm.dismissDialog();
				}
			}
		}
	}

	/**
	 * Provides resource id for content view for the fragment.
	 *
	 * @return Id of fragment's resource.
	 */
	protected abstract int getContentViewResourceId();

	public boolean isInternetConnectionAvailable(String alert) {
		NetworkManager nm = NetworkManager.getInstance();
		// Both checks must pass: an active system connection and the manager's own CONNECTED
		// status. Either one failing counts as offline.
		if (!nm.isActiveNetworkConnected() ||
			nm.getStatus() != NetworkManagerInterface.Status.CONNECTED) {
			// A null or empty alert means a silent check, with no dialog shown.
			if (!StringUtils.isEmptyString(alert)) {
				showOfflineAlert(alert);
			}
			return false;
		}
		return true;
	}

	/**
	 * Provides application and user state container.
	 * @return  AppState object with current information about app state and used.
	 */
	public AppState getAppState() {
		AppState appState;
		// this shouldn't happen - getActivity() happens to return null sometimes, so this
		// is a fail-safe to prevent application crashes
		if (getActivity() == null) {
			TwLog.e(getClass(), "getActivity() returned null");
			appState = new AppState();
		} else {
			appState = (AppState) getActivity().getApplication();
		}
		return appState;
	}


	public void showPreviewRestrictionInfoDialog(Guide guide, boolean forceShowUpgradeOptions, boolean openedFromReminder) {
		showPreviewRestrictionInfoDialog(guide, forceShowUpgradeOptions, openedFromReminder, false, 0);
	}

	/**
	 * Shows PreviewRestrictionInfoFragment in a DialogFragment Container
	 *
	 * @param guide                             Guide model associated with the preview mode
	 * @param forceShowUpgradeOptions           forceShowUpgradeOptions boolean value.
	 * @param openedFromReminder                openedFromReminder boolean value.
	 * @param isDownloadInProgress              isDownloadInProgress boolean value. True is download is in progress
	 * @param currentSlidePageIndicatorItem     current slide pager page index item position
	 * @return The shown container dialog, or null if nothing was shown.
	 */
	public ContainerDialogFragment showPreviewRestrictionInfoDialog(Guide guide,
															 boolean forceShowUpgradeOptions,
															 boolean openedFromReminder,
															 boolean isDownloadInProgress,
															 int currentSlidePageIndicatorItem) {
		ContainerDialogFragment fragmentInstance = null;

		PreviewRestrictionManager rm = PreviewRestrictionManager.getInstance();
		// The guide becomes the current one before any checks, so this holds even when no dialog
		// ends up shown.
		DataController.getInstance().setCurrentGuide(guide);
		// While a download is running, loading restrictions and checking whether the guide is
		// restrictable are both skipped, and the dialog is always shown.
		if (!isDownloadInProgress) {
			try {
				rm.loadGuideRestrictions(guide);
			} catch (MissingPreviewRestrictionInformationException e) {
				TwLog.e(getClass(), "Could not load preview restrictions!", e);

				CrashLogger.getInstance().logException(e);
				showGenericErrorToast();
				// On missing restriction data, the method reports the error, restarts the main
				// activity and returns null.
				MainActivity.restartMainActivity(getActivity());
				return fragmentInstance;
			}
			// do not preview any unrestricted guides (for which no restriction has been loaded)
			if (!rm.isGuideRestrictable()) {
				return fragmentInstance;
			}
		}

		// otherwise, create the preview container fragment
		Bundle args = new Bundle();
		// These keys are the contract with PreviewRestrictionInfoFragment, which reads its options
		// from these bundle entries.
		args.putBoolean("KEY_FORCE_SHOW_UPGRADE_OPTIONS", forceShowUpgradeOptions);
		args.putBoolean("KEY_OPENED_FROM_CRM_REMINDER", openedFromReminder);
		args.putInt("KEY_SLIDE_PAGER_CURRENT_ITEM", currentSlidePageIndicatorItem);
		args.putBoolean("KEY_IS_DOWNLOAD_IN_PROGRESS", isDownloadInProgress);
		args.putSerializable("KEY_GUIDE", guide);

		fragmentInstance = new ContainerDialogFragment();
		fragmentInstance.setNestedFragmentType(PreviewRestrictionInfoFragment.class, args);
		// Needs an attached activity, because getActivity() is dereferenced without a null check.
		fragmentInstance.show(getActivity().getSupportFragmentManager(), ContainerDialogFragment.class.getSimpleName());
		return fragmentInstance;
	}

	public void updatePreviewRestrictionOverlayVisibility(boolean forcefullyShow) {
	}

	@Override
	public final void appendLaunchedFromExtra(Intent intent) {
		((IActivity) getActivity()).appendLaunchedFromExtra(intent);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every launched intent gets the launched-from extra added before it starts. This requires
		// the host activity to implement IActivity.
		appendLaunchedFromExtra(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		appendLaunchedFromExtra(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public final String getLaunchedFromActivityName() {
		return ((IActivity) getActivity()).getLaunchedFromActivityName();
	}

	@Override
	public boolean isLaunchedFrom(Class<? extends Activity> cls) {
		// Unlike the other IActivity forwards, this one tolerates a missing or non-IActivity host
		// and returns false.
		return getActivity() != null && getActivity() instanceof IActivity && ((IActivity) getActivity()).isLaunchedFrom(cls);
	}

	@Override
	public IDialogManager getDialogManager() {
		Activity activity = getActivity();
		// Another host has no dialog manager, so the fragment keeps its own on the host's fragment
		// manager.
		if (activity != null && !(activity instanceof AbstractFragmentActivity)) {
			if (mDialogManager == null) {
				mDialogManager = DialogManager.newInstance(getFragmentManager(), activity);
			}
			return mDialogManager;
		}
		return ((AbstractFragmentActivity) activity).getDialogManager();
	}

	/**
	 * Show a tutorial overlay for a given tutorial over a given target view, using a corner radius of 0. If a
	 * highlight should be done in some other fashion, the listener should define what will happen for each user
	 * action and desired tutorial type. If the fragment is contained within an {@link AbstractFragmentActivity},
	 * the overlay will be displayed via activity's method.
	 *
	 * @param tutorial Tutorial type to display.
	 * @param target View to highlight.
	 * @param listener Listener that will dispatch events for user action.
	 */
	protected final void showTutorialOverlay(Tutorial tutorial, View target, TutorialOverlayListener listener) {
		showTutorialOverlay(tutorial, target, 0, listener);
	}

	/**
	 * Show a tutorial overlay for a given tutorial over a given target view. If a highlight should be done in some
	 * other fashion, the listener should define what will happen for each user action and desired tutorial type.
	 * If the fragment is contained within an {@link AbstractFragmentActivity}, the overlay will be displayed via
	 * activity's method.
	 *
	 * @param tutorial Tutorial type to display.
	 * @param target View to highlight.
	 * @param radius Corner radius of the highlight box.
	 * @param listener Listener that will dispatch events for user action.
	 */
	protected final void showTutorialOverlay(Tutorial tutorial, View target, int radius, TutorialOverlayListener listener) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Inside an AbstractFragmentActivity the activity owns all overlays, and the fields of
		// this fragment stay untouched.
		if (activity instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) activity).showTutorialOverlay(tutorial, target, radius, listener);
		} else {
			// Only one overlay is kept visible at a time on this path. A request made while one is
			// showing is dropped rather than queued.
			if (isShowingTutorialOverlay()) {
				return;
			}

			// The list and provider are created lazily, so both stay null until a tutorial is
			// first requested here.
			if (mTutorialOverlays == null) {
				mTutorialOverlays = new ArrayList<>();
			}

			if (mTutorialOverlayProvider == null) {
				mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
			}

			// get the brightness level of primary color
			float[] hsbValues = new float[3];
			// colorToHSV fills hue, saturation and value in that order, each used below by index.
			Color.colorToHSV(getPrimaryColor(), hsbValues);

			// if the current primary color is fully dark, fully bright or has no saturation,
			// use the default primary color resource instead of the primary dark color
			int overlayBgColor = (hsbValues[2] == 0 || hsbValues[2] == 1 || hsbValues[1] == 0) ? ContextCompat.getColor(activity, R.color.color_primary)
																							   : getPrimaryDarkColor();

			// active overlay will be handled by data provider
			mTutorialOverlays.add(mTutorialOverlayProvider.showTutorialOverlay(tutorial,
																			   target,
																			   activity,
																			   overlayBgColor,
																			   -1,
																			   -1,
																			   radius,
																			   listener));
		}
	}

	/**
	 * Removes all active tutorial overlays from the fragment or its parent activity, allowing
	 * the fragments to trigger the required actions or remove the overlays for existing views.
	 * If {@code forever} is true, the overlays are also destroyed and cannot be reused.
	 *
	 * @return True if the overlays were removed from view, false if they weren't showing or could not be removed.
	 */
	public final boolean removeTutorialOverlays(boolean forever) {
		Activity activity = getActivity();
		// Same split as when showing. Overlays held by an AbstractFragmentActivity are handled
		// there, and the local list is only used for other hosts. A null activity falls through to
		// the local list, because instanceof is false for null.
		if (activity instanceof AbstractFragmentActivity) {
			return ((AbstractFragmentActivity) activity).removeTutorialOverlays(forever);
		}

		// Nothing was ever shown locally, so there is nothing to remove.
		if (mTutorialOverlays == null) {
			return false;
		}

		// dismiss all overlays; the result reflects whether the last one was removed successfully
		TutorialOverlay overlay = null;

		ListIterator<TutorialOverlay> iterator = mTutorialOverlays.listIterator();
		while (iterator.hasNext()) {
			overlay = iterator.next();
			// Dismissal runs first, and destroy is attempted only when forever is true and the
			// dismissal succeeded, because of the short-circuit. Either failure clears overlay, so
			// only the last element decides the result. For two overlays where the first fails and
			// the second succeeds, the method returns true. If all succeed except the last, it
			// returns false.
			if (!overlay.dismiss() || forever && !overlay.destroy()) {
				// overlay could not be dismissed or destroyed
				overlay = null;
			}

			// Every overlay is removed from the list whether or not it dismissed, so a later call
			// never retries an overlay that failed.
			iterator.remove();
		}

		return overlay != null;
	}

	/**
	 * Checks whether any tutorial overlays are being displayed in the fragment or its parent activity.
	 *
	 * @return True if tutorial overlay is visible, false otherwise.
	 */
	public final boolean isShowingTutorialOverlay() {
		Activity activity = getActivity();
		if (activity instanceof AbstractFragmentActivity) {
			return ((AbstractFragmentActivity) activity).isShowingTutorialOverlay();
		}

		if (mTutorialOverlays == null) {
			return false;
		}

		// look for at least one active overlay
		for (TutorialOverlay overlay : mTutorialOverlays) {
			if (overlay.isShowing()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether a specified tutorial has been shown at least once to the user.
	 *
	 * @param tutorial Tutorial to check.
	 * @return True if the tutorial has been shown, false otherwise.
	 */
	public final boolean wasTutorialDisplayed(Tutorial tutorial) {
		Activity activity = getActivity();
		if (activity instanceof AbstractFragmentActivity) {
			return ((AbstractFragmentActivity) activity).wasTutorialDisplayed(tutorial);
		}

		// The provider is created on demand, so the display history can be queried before any
		// overlay has been shown.
		if (mTutorialOverlayProvider == null) {
			mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
		}

		return mTutorialOverlayProvider.getTutorialDisplayCountTracker().wasDisplayed(tutorial);
	}

	/**
	 * Checks whether the given tutorial can be shown to the user, given that it
	 * hasn't been shown too many times in the past.
	 *
	 * @param tutorial Tutorial to check.
	 * @return True if the tutorial can be shown, false otherwise.
	 */
	public final boolean shouldDisplayTutorial(Tutorial tutorial) {
		Activity activity = getActivity();
		if (activity instanceof AbstractFragmentActivity) {
			return ((AbstractFragmentActivity) activity).shouldDisplayTutorial(tutorial);
		}

		if (mTutorialOverlayProvider == null) {
			mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
		}

		return mTutorialOverlayProvider.getTutorialDisplayCountTracker().shouldDisplay(tutorial);
	}

	/**
	 * Returns whether a saved state was passed to {@link #onCreate(Bundle)} method.
	 *
	 * @return A reference to {@link #mIsRecreatedAfterConfigChange}
	 */
	protected final boolean isRecreatedAfterConfigChange() {
		return mIsRecreatedAfterConfigChange;
	}

	/**
	 * Is fragment in foreground?
	 *
	 * @return Whether fragment has called onStart, but not onStop yet.
	 */
	protected final boolean isInForeground() {
		return mIsInForeground;
	}

	/**
	 * Is fragment visible to the user?
	 *
	 * @return Whether fragment is either fully or partially visible to the user.
	 */
	protected final boolean isVisibleToUser() {
		// Foreground is required as well, because the user-visible hint alone can be true while
		// the fragment is stopped.
		return mIsInForeground && getUserVisibleHint();
	}

	/**
	 * Gets the total height of all header elements from corresponding activity.
	 * For other activities the height of the framework action bar is used. Value
	 * of 0 will be returned if there is no activity or no action bar.
	 *
	 * @return Height of action bar and all other bars in parent activity.
	 */
	protected int getActivityHeaderViewsHeight() {
		int sum = 0;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The custom activity sums all of its header bars. Other hosts report only the
			// framework action bar, and 0 without one.
			if (activity instanceof AbstractFragmentActivity) {
				sum = ((AbstractFragmentActivity) activity).getHeaderViewsHeight();
			} else {
				android.app.ActionBar bar = activity.getActionBar();
				if (bar != null) {
					sum = bar.getHeight();
				}
			}
		}

		return sum;
	}
}
