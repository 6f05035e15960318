/*
 * Shows the child chapters of one parent chapter as a gallery: a large zoomable image of the
 * selected chapter and, when there are several children, a sliding drawer of thumbnails. A
 * background thread fetches each child's media file in turn and posts every result to the UI
 * thread. There, onImageReady decodes a small thumbnail and, for the selected chapter,
 * loadCurrentImage loads the full image through Glide. Tapping a thumbnail changes the selection
 * and reloads. A preview-restriction overlay is set on resume and on a matching
 * GuideRestrictedEvent, and its upgrade button opens the purchase screen.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.view.TouchZoomImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServerSideChapterGalleryFragment extends AbstractFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {
	public static final String
		INTENT_KEY_PARENTCHAPTER = "SSC_Gallery__ParentChapter",
		INTENT_KEY_SELECTEDCHAPTER = "SSC_Gallery__SelectedChapter";
	
	/**
	 * Decoding divides each dimension by 8, so a 2400x1600 photo becomes a 300x200 thumbnail,
	 * about 1/64 of the pixels.
	 */
	private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 8;

	private TouchZoomImageView mImageView;
	private ViewGroup mThumbsContainer;
	private TextView mHandleText;
	private Guide mCurrentGuide;
	/**
	 * Kept on the fragment instance, so a recreated view keeps the user's selection instead of
	 * rereading it from the arguments.
	 */
	private ServerSideChapter mCurrentChapter;
	/**
	 * Filled in onCreateView and walked by the default ImageFetcherThread on its own thread.
	 */
	private List<? extends ServerSideChapter> mChildChapters;

	private View mPreviewRestrictionContainer;
	private View mPreviewRestrictionUpgradeButton;

	/**
	 * Frame background colors resolved once in onCreate: accent for the selected thumbnail,
	 * transparent for the others.
	 */
	private int mSelectedThumb, mRegularThumb;
	/**
	 * Outlives a single view so that a running fetch can carry on across view recreation.
	 */
	private ImageFetcherThread mImageFetcherThread;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentGuide = DataController.getInstance().getCurrentGuide();
		mSelectedThumb = getResources().getColor(R.color.color_accent);
		mRegularThumb = getResources().getColor(android.R.color.transparent);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.ssc_gallery_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		findViewById(R.id.ssc_gallery_picture_info_button).setVisibility(View.INVISIBLE);
		
		Bundle extras = getArguments();
		// getChildChapters can throw SQLException, which the catch below handles.
		ServerSideChapter c = (ServerSideChapter) extras.getSerializable(INTENT_KEY_PARENTCHAPTER);
		try {
			mChildChapters = c.getChildChapters();
			setTitle(c.getTitle());
			// The selection comes from the field first, then the arguments, and last the first
			// child, so the list needs at least one chapter when nothing else is given.
			if (mCurrentChapter == null) {
				mCurrentChapter = (ServerSideChapter) extras.getSerializable(INTENT_KEY_SELECTEDCHAPTER);
			}
			if (mCurrentChapter == null) {
				mCurrentChapter = mChildChapters.get(0);
			}
			// Writing the selection back to both the activity intent and the arguments lets a
			// recreated fragment or activity reopen on the same chapter.
			getActivity().getIntent().putExtra(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
			extras.putSerializable(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Error loading child chapters!", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getDialogManager().showError(getString(R.string.common_error));
				}
			});
			// No view is returned, so mPreviewRestrictionContainer stays null and onResume skips
			// its work.
			return null;
		}
		
		mImageView = (TouchZoomImageView) findViewById(R.id.scc_gallery__content);
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.ssc_gallery_drawer);
		// With a single child there is nothing to pick, so the drawer is hidden and
		// mThumbsContainer stays null, which makes onImageReady skip thumbnail creation.
		if (mChildChapters.size() > 1) {
			drawer.setVisibility(View.VISIBLE);
			mThumbsContainer = (ViewGroup) drawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
		} else {
			drawer.setVisibility(View.INVISIBLE);
		}
		mHandleText = (TextView) drawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
		
		mPreviewRestrictionContainer = mContentView.findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
		mPreviewRestrictionUpgradeButton = mPreviewRestrictionContainer.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);
		ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton, getResources().getColor(R.color.color_accent));
		// The blocking listener keeps touches on the overlay from reaching the gallery beneath it.
		mPreviewRestrictionContainer.setOnTouchListener(ViewHelper.newBlockingTouchListener());
		mPreviewRestrictionUpgradeButton.setOnClickListener(this);

		// A new thread is started only when none exists, the previous one has finished or it was
		// interrupted by onDestroyView, so a view recreated while fetching goes on reusing the running thread.
		if (mImageFetcherThread == null || mImageFetcherThread.isInterrupted() || !mImageFetcherThread.isAlive()) {
			mImageFetcherThread = new ImageFetcherThread();
			mImageFetcherThread.start();
		}

		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null here means onCreateView failed or the view is gone, so the overlay and event
		// registration are skipped.
		if (mPreviewRestrictionContainer == null) {
			return;
		}
		boolean restricted;
		// All three must hold: the chapter's view id equals the constant, the guide is restricted,
		// and the signed-in user has not bought it. Short-circuiting means the restriction manager
		// is queried only for that view id.
		try {
			restricted = mCurrentChapter.getCurrentViewId() == 1000000112
			&& PreviewRestrictionManager.getInstance().isGuideRestricted()
			&& !GuideManager.getInstance().getCurrentGuideList().isPurchased(
				mCurrentGuide.getGuideId(),
				UserAccountManager.getInstance().getSignedInUserId()
			);
		} catch (MissingPreviewRestrictionInformationException e) {
			TwLog.e(getClass(), "Failed to load preview restrictions!", e);
			CrashLogger.getInstance().logException(e);
			// Without restriction data the main activity is restarted, and the return keeps this
			// fragment off the event bus.
			MainActivity.restartMainActivity(getActivity());
			return;
		}
		showPreviewRestrictionOverlay(restricted);
		// Paired with the unregister in onPause, so events arrive only while the fragment is
		// resumed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	private void showPreviewRestrictionOverlay(boolean show) {
		mPreviewRestrictionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		if (mImageFetcherThread != null) {
			// The loop stops after its current fetch, and a file fetched after the interrupt is
			// not posted to the UI.
			mImageFetcherThread.interrupt();
		}
		if (mImageView != null) {
			// Cancelling the Glide request keeps a pending load from writing into a view that is
			// being dropped.
			Glide.clear(mImageView);
			mImageView.setImageBitmap(null);
		}
		// Nulled views let onImageReady and isViewDestroyed checks skip work for results that
		// arrive later.
		mThumbsContainer = null;
		mImageView = null;
		mHandleText = null;
		mPreviewRestrictionContainer = null;
		mPreviewRestrictionUpgradeButton = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Thumbnail views carry their chapter as a tag, set in onImageReady.
		if (tag != null && tag instanceof ServerSideChapter) {
			mCurrentChapter = (ServerSideChapter) tag;
			// A null path makes loadCurrentImage compute the file from the chapter's location id.
			loadCurrentImage(null);
			updateSelectedThumb();
		} else if (v.getId() == R.id.PreviewRestrictionOverlay_FullScreen_Upgrade) {
			if (mCurrentGuide != null) {
				Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
				intent.putExtra("KEY_PURCHASABLE_ITEM", mCurrentGuide);
				startActivity(intent);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Clears the old image and hides the view with alpha 0, then fades the new bitmap in over 400
	 * ms once Glide delivers it.
	 */
	private void loadCurrentImage(File path) {
		if (!isViewDestroyed()) {
			if (path == null) {
				int mediaId = mCurrentChapter.getLocationId() - 1600000000;
				path = StorageHelper.getMediaPath(getApplicationContext(), mediaId, null);
			}

			Glide.clear(mImageView);
			mImageView.setImageBitmap(null);
			mImageView.setAlpha(0f);

			Glide
					.with(getApplicationContext())
					.load(path.getAbsolutePath())
					.asBitmap()
					.listener(new RequestListener<String, Bitmap>() {
						@Override
						public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
							// Returning true marks the failure as handled, so Glide does not pass
							// it on to the target.
							findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
							return true;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
							// init and centerZoomOut reset the zoom view for the new bitmap's
							// size. Returning false lets Glide also hand the resource to the
							// target.
							mImageView.setImageBitmap(resource);
							mImageView.init();
							mImageView.centerZoomOut();
							mImageView.invalidate();
							// Posting defers the fade and the hiding of the spinner until after
							// the pending layout and invalidate.
							mImageView.post(new Runnable() {
								@Override
								public void run() {
									mImageView.animate().alpha(1f).setDuration(400).start();
									findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
								}
							});
							return false;
						}
					})
					.into(mImageView);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The zoom view recomputes its state for the new screen size.
		mImageView.init();
	}

	/**
	 * Runs on the UI thread. Thumbnails are appended in the order the fetches finish, not in list
	 * order.
	 */
	private void onImageReady(ServerSideChapter child, File path, boolean fetchAgainOnError) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// RGB_565 takes 2 bytes per pixel instead of 4, halving thumbnail memory again.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
		Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(),options);
		// A null or zero-height result means the file could not be decoded.
		if (bitmap != null && bitmap.getHeight() > 0) {
			boolean isCurrent = false;
			if (child.getLocationId() == mCurrentChapter.getLocationId()) {
				loadCurrentImage(path);
				isCurrent = true;
			}
			if (mThumbsContainer != null) {
				ViewGroup v = (ViewGroup) inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
				ImageView iv = (ImageView) v.findViewById(R.id.ssc_gallery_thumbnail__img);
				iv.setImageBitmap(bitmap);
				mThumbsContainer.addView(v);
				v.setClickable(true);
				v.setOnClickListener(this);
				v.setTag(child);
				TextView tag = (TextView) v.findViewById(R.id.ssc_gallery_thumbnail__tag);
				tag.setText(child.getTitle());
				if (isCurrent) {
					v.findViewById(R.id.ssc_gallery_thumbnail__frame).setBackgroundColor(mSelectedThumb);
				}
				mThumbsContainer.invalidate();
			}
		} else if (fetchAgainOnError) {
			// the cached file is unreadable: drop it and fetch this single image once more
			path.delete();
			// A one-chapter fetcher retries just this image, and passing false below stops a
			// second failure from retrying again.
			new ImageFetcherThread() {
				@Override
				protected Iterable<? extends ServerSideChapter> getIterable() {
					List<ServerSideChapter> ret = new ArrayList<ServerSideChapter>(1);
					ret.add(child);
					return ret;
				}

				@Override
				protected int getMediaId(ServerSideChapter mediaObject) {
					return mediaObject.getLocationId() - 1600000000;
				}

				@Override
				protected void onImageFetched(ServerSideChapter mediaObject, int mediaId, File path) {
					onImageReady(mediaObject, path, false);
				}
			}.start();
		}
	}
	
	/**
	 * Fetches media for each chapter in sequence off the UI thread. The three protected hooks let
	 * a subclass change which chapters are fetched and how results are handled.
	 */
	private class ImageFetcherThread extends Thread {
		
		protected Iterable<? extends ServerSideChapter> getIterable() {
			return mChildChapters;
		}
		
		protected int getMediaId(ServerSideChapter mediaObject) {
			// Location id 1600000042 gives media id 42.
			return mediaObject.getLocationId()-1600000000;
		}
		
		protected void onImageFetched(ServerSideChapter mediaObject, int mediaId, File path) {
			onImageReady(mediaObject, path, true);
		}
		
		@Override
		public void run() {
			for (final ServerSideChapter c: getIterable()) {
				final int mediaId = getMediaId(c);
				try {
					final File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaId, null);
					// Checked before posting so an interrupted thread hands no new file to the UI;
					// a null path is skipped.
					if (!isInterrupted() && path != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onImageFetched(c, mediaId, path);
							}
						});
					}
					if (isInterrupted()) {
						break;
					}
				} catch (Exception e) {
					TwLog.e(getClass(), "cannot fetch images", e);
	            }
			}
		}
	}

	/**
	 * Gives the selected chapter's frame the accent color and every other frame the transparent
	 * color, matching chapters by getLocation.
	 */
	private void updateSelectedThumb() {
		final int count = mThumbsContainer.getChildCount();
		for (int index = 0; index < count; index++) {
			View child = mThumbsContainer.getChildAt(index);
			if (child != null) {
				Object tag = child.getTag();
				if (tag != null && tag instanceof ServerSideChapter) {
					View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
					if (((ServerSideChapter)tag).getLocation() == mCurrentChapter.getLocation()) {
						frame.setBackgroundColor(mSelectedThumb);
					} else {
						frame.setBackgroundColor(mRegularThumb);
					}
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back always closes the gallery and reports the press as consumed.
		finish();
		return true;
	}

	@Override
	public void onDrawerClosed() {
		// The handle label offers "more" when the drawer is closed and "less" when it is open.
		mHandleText.setText(getString(R.string.common_more));
	}

	@Override
	public void onDrawerOpened() {
		mHandleText.setText(getString(R.string.common_less));
	}

	/**
	 * EventBus calls this on the main thread while the fragment is registered. The overlay and
	 * dialog appear only when the event's guide and trip ids match the current guide and the
	 * chapter has the restricted view id.
	 */
	public void onEventMainThread(GuideRestrictedEvent event) {
		if ((mCurrentChapter.getCurrentViewId() == 1000000112)
		&& mCurrentGuide != null
		&& mCurrentGuide.getLocationId() == event.getGuideId()
		&& mCurrentGuide.getTripId() == event.getTripId()) {
			showPreviewRestrictionOverlay(true);
			showPreviewRestrictionInfoDialog(mCurrentGuide, true, false);
		}
	}
}
