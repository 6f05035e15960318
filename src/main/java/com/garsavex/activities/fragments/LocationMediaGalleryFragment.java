/*
 * Shows a location's images in a zoomable view, with a sliding drawer of thumbnails. onCreateView
 * loads the location's grouped media, makes the first one current, and sets up the title and
 * drawer. While connected, a background ImageFetcherThread downloads each media file and posts it
 * to the UI thread. There onImageReady decodes a subsampled thumbnail, adds it to the drawer, and
 * passes the current image to Glide for full display. Clicking a thumbnail switches the current
 * media, moves the selection frame and updates the "n/m" title. onStop halts the fetcher; because
 * a Thread starts only once, handleNetworkStatus replaces a halted one on the next connect and
 * offline shows just a notice.
 */
package com.garsavex.activities.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.view.TouchZoomImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationMediaGalleryFragment extends AbstractFragment
		implements SlidingDrawer.OnDrawerOpenListener, 
				SlidingDrawer.OnDrawerCloseListener, 
				NetworkStatusListener {
	
	public static final String INTENT_KEY_PARENT_CHAPTER = "LocationMediaGallery__ParentChapter";
	public static final String INTENT_KEY_LOCATION = "LocationMediaGallery__Location"; 
	public static final String BTN_PICTURE_INFO = "LocationMediaGallery__PictureInfo"; 
	
	/**
	 * Decodes at a quarter of the width and height; for example, a 600x400 file becomes a 150x100
	 * thumbnail with 1/16 of the pixels.
	 */
	private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 4;
	
	/**
	 * Stays null until retrieveLocationMedia succeeds; the fetcher iterates it at run time.
	 */
	private List<? extends LocationMedia> mLocationMedia = null;
	private ServerSideChapter mLocation = null;
	private LocationMedia mCurrentLocationMedia = null;
	
	private ViewGroup mThumbsContainer = null;
	private TouchZoomImageView mImageView = null;
	private SlidingDrawer mDrawer;
	private TextView mHandleText = null;
	private View mInfoButton;
	private ProgressBar mProgressIndicator;
	private TextView mOfflineText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This configuration flag swaps which color marks the selected thumbnail frame and which
		// marks the others.
		if (this.getResources().getBoolean(R.bool.poi_gallery_change_colors)) {
			mSelectedThumb = this.getResources().getColor(android.R.color.transparent);
			mRegularThumb = this.getResources().getColor(R.color.color_accent);
		}
		else {
			mSelectedThumb = this.getResources().getColor(R.color.color_accent);
			mRegularThumb = this.getResources().getColor(android.R.color.transparent);
		}
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.ssc_gallery_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mLocation = (ServerSideChapter) getArguments().getSerializable(INTENT_KEY_LOCATION);

		//ugly, but overlay should be hidden here
		View preview = this.findViewById(com.garsavex.R.id.PreviewRestrictionOverlay_FullScreen);
        preview.setVisibility(View.GONE);
		
		mImageView = (TouchZoomImageView) findViewById(R.id.scc_gallery__content);
		mProgressIndicator = (ProgressBar) findViewById(R.id.ssc_gallery_progress_indicator);
		mOfflineText = (TextView) findViewById(R.id.scc_gallery__offline);
		
		// When the media query fails, no view is returned and mHandleText stays null, which makes
		// handleNetworkStatus return early.
		if (this.retrieveLocationMedia()) {

			this.updateTitleBar();
			this.setupDrawer();
			mHandleText = (TextView) mDrawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
	        
	        return mContentView;
	    }
	    
	    return null;
	}

	private void updateTitleBar() {
		ActionBar appBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
		// mCurrentMediaIndex is zero-based; for example, index 2 of 5 media shows "Title 3/5".
		this.setTitle(String.format("%s %d/%d", mLocation.getTitle(), mCurrentMediaIndex + 1, mLocationMedia.size()));
		appBar.setSubtitle(mLocation.getCategorySubName());
	}

	@Override
	public void onDestroyView() {
        // Clearing Glide first drops any pending load before the view reference is nulled.
        // onImageReady checks for that null to ignore late fetch results.
        Glide.clear(mImageView);
        mImageView.setImageBitmap(null);
		mThumbsContainer = null;
		mImageView = null;
		mHandleText = null;
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.getNetworkManager().addStatusListener(LocationMediaGalleryFragment.this);
		this.handleNetworkStatus(this.getNetworkManager().getStatus());
		//captures a screen view under the given screen name
		AnalyticsManager.getInstance().onViewChange(this.getActivity() , this.getActivity().getClass().getName(), null, null);
	}

	@Override
	public void onStop() {
		//stop fetching if not finished yet
		if (mImageFetcherThread.isAlive() && mImageFetcherThread.running) {
			mImageFetcherThread.halt();
		}
		this.getNetworkManager().removeStatusListener(LocationMediaGalleryFragment.this);
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// LocationMedia tags are set on the thumbnails added in onImageReady.
		if (tag != null && (tag instanceof LocationMedia)) {
			mCurrentLocationMedia = (LocationMedia) tag;
			this.loadCurrentImage(null);
			this.updateSelectedThumb();
			this.updateTitleBar();
		}
		else if (tag instanceof String) {
			if (((String)tag).equals(LocationMediaGalleryFragment.BTN_PICTURE_INFO)) {
				this.getDialogManager().showInfo(
						this.getString(R.string.common_copyright), 
						mCurrentLocationMedia.getMediaAuthor());
			}
		} else {
			super.onClick(v);
		}
	}
	
	private void loadCurrentImage(File file) {
		//load image into holder
		if (file == null) {
			String url = mCurrentLocationMedia.getMediaUrl();
			try {
				file = StorageHelper.preparePhotoPath(this.getApplicationContext(), url, ImageFormat.F600);
			} catch (NoSuchAlgorithmException|UnsupportedEncodingException e1) {
				TwLog.e(this.getClass(), "Could not determine media URL!", e1);
				return;
			}
		}

        Glide.clear(mImageView);
        mImageView.setImageBitmap(null);
        // Fully transparent until onResourceReady fades the image in.
        mImageView.setAlpha(0f);

        Glide.with(this.getApplicationContext())
                .load(file.getAbsolutePath())
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
                        // Returning true marks the failure as handled, so Glide does not notify
                        // the target; only the spinner is hidden.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The bitmap is set and the zoom state reset by hand. Returning false
                        // below still lets Glide deliver the resource into the view.
                        mImageView.setImageBitmap(resource);
                        mImageView.init();
                        mImageView.centerZoomOut();
                        mImageView.invalidate();
                        // Posting defers the fade-in until after the view has processed the new
                        // bitmap.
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
	
	/**
	 * init layout
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//needs to init when orientation changed
		mImageView.init();
	}
	
	/**
	 * A Thread can start only once; handleNetworkStatus checks its state and replaces one halted
	 * in onStop.
	 */
	private ImageFetcherThread<LocationMedia> mImageFetcherThread = newImageFetcherThread();

	/**
	 * Each call builds a fresh, unstarted thread whose results go to onImageReady with one retry
	 * allowed.
	 */
	private ImageFetcherThread<LocationMedia> newImageFetcherThread() {
		return new ImageFetcherThread<LocationMedia>() {

			@Override
			protected Iterable<? extends LocationMedia> getIterable() {
				return mLocationMedia;
			}

			@Override
			protected String getMediaUrl(LocationMedia mediaObject) {
				return mediaObject.getMediaUrl();
			}

			@Override
			protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
				LocationMediaGalleryFragment.this.onImageReady(mediaObject, path, true);
			}
		};
	}
	
	private void onImageReady(final LocationMedia child, final File path, final boolean fetchAgainOnError) {
		// The view may have been destroyed while a fetch was still running.
		if (mImageView == null) {
			return;
		}
		// RGB_565 uses two bytes per pixel; together with the sample size this keeps thumbnails
		// small.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
		
		Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
		// A null or zero-height decode means the cached file is unusable.
		if (bitmap != null && bitmap.getHeight() > 0) {
			//this could be also a callback on image loading, but at the moment 
			//we have to be sure that currentImage for sure it's set
			boolean isCurrent = false;
			// Media are matched by URL, not by identity, because the fetched item may be a
			// different object from the current one.
			if (child.getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
				this.loadCurrentImage(path);				
				isCurrent = true;
			} 
			
			// The container exists only when setupDrawer found more than one media.
			if (mThumbsContainer != null) {
				//add thumb to container
				ViewGroup mThumbContainer = (ViewGroup)this.inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
				ImageView thumb = (ImageView)mThumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);
				thumb.setImageBitmap(bitmap);
				mThumbsContainer.addView(mThumbContainer);
				mThumbContainer.setClickable(true);
				mThumbContainer.setOnClickListener(this);
				mThumbContainer.setTag(child);
				
				//set label if relevant
				TextView label = (TextView)mThumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag);
				label.setText("");
				
				//set current frame / marker
				if (isCurrent) {
					View frame = mThumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame);
					frame.setBackgroundColor(this.mSelectedThumb);
				}
				
				mThumbsContainer.invalidate();
			}
		} 
		else if (fetchAgainOnError) {
			//invalid image returned --> fetch again
			path.delete();
			//fetch this file again
			new ImageFetcherThread<LocationMedia>() {

				@Override
				protected Iterable<? extends LocationMedia> getIterable() {
					List<LocationMedia> ret = new ArrayList<LocationMedia>(1);
					ret.add(child);
					return ret;
				}

				@Override
				protected String getMediaUrl(LocationMedia mediaObject) {
					return mediaObject.getMediaUrl();
				}

				@Override
				protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
					LocationMediaGalleryFragment.this.onImageReady(mediaObject, path, false);
				}
			}.start();
		}
	}
	
	private void updateSelectedThumb() {
		// Children are in fetch-completion order, so the index saved for the title is the
		// thumbnail position, not the list position.
		final int count = mThumbsContainer.getChildCount();
		for (int index = 0; index < count; index++) {
			final View child = mThumbsContainer.getChildAt(index);
			if (child != null) {
				final Object tag = child.getTag();
				if (tag != null && (tag instanceof LocationMedia)) {
					final View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
					if (((LocationMedia)tag).getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
						mCurrentMediaIndex = index;
						frame.setBackgroundColor(mSelectedThumb);
					}
					else {
						frame.setBackgroundColor(mRegularThumb);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		this.finish();
		return true;
	}

	@Override
	public void onDrawerClosed() {
		mHandleText.setText(getString(R.string.common_more));
	}

	@Override
	public void onDrawerOpened() {
		mHandleText.setText(getString(R.string.common_less));
	}

	private abstract class ImageFetcherThread<T> extends Thread {
		
		/**
		 * Set true when run starts and cleared by halt; the loop checks it after each download.
		 */
		private boolean running = false;
		
		/**
		 * Marks a thread that must be replaced before fetching can resume.
		 */
		private boolean halted = false;

		public void halt() {
			running = false;
			halted = true;
		}
		
		@Override
		public void run() {
			running = true;
			// Items are fetched one after another; a failing item is logged and the loop moves on
			// to the next.
			for (final T item : getIterable()) {
				final String mediaUrl = getMediaUrl(item);
				try {
			       	final File path = getPhotoManager().fetchMedia(LocationMediaGalleryFragment.this.getApplicationContext(), mediaUrl, ImageFormat.F600);
			    	
			    	// Results are handed to the UI thread only while the thread has not been
			    	// halted.
			    	if (running && path != null) {
			    		runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageFetcherThread.this.onImageFetched(item, mediaUrl, path);
							}});
			    	}
				    if (!running) {
				    	break;
				    }
				} catch (Exception e) {
					TwLog.e(this.getClass(), "cannot fetch images", e);
				}
			} 
		}
		
		//this must be implemented on every subclass
		protected abstract Iterable<? extends T> getIterable();
		protected abstract String getMediaUrl(T mediaObject);
		protected abstract void onImageFetched(T mediaObject, String mediaUrl, File path);
	}

	@Override
	public void onStatusChanged(NetworkManagerInterface.Status newStatus) {
		// Only a switch to connected is acted on here; other states are applied by the call in
		// onStart.
		if (newStatus == NetworkManagerInterface.Status.CONNECTED) {
			this.handleNetworkStatus(newStatus);
		}
	}

	private void handleNetworkStatus(NetworkManagerInterface.Status status) {
		// No view was set up when the media query failed in onCreateView.
		if (mHandleText == null) {
			return;
		}
		if (status == NetworkManagerInterface.Status.CONNECTED) {
			// Media is retrieved here if it is still missing.
			if (mLocationMedia == null) {
				//most likely on start while being offline, retrieve location media and do fetch and decoration from cache
				this.retrieveLocationMedia();
			}
			if (mDrawer == null) {
				this.setupDrawer();
			}
			if (mThumbsContainer != null) {
				mThumbsContainer.setVisibility(View.VISIBLE);
			}
			mHandleText.setVisibility(View.VISIBLE);
			mProgressIndicator.setVisibility(View.VISIBLE);
			mInfoButton.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.VISIBLE);

			mOfflineText.setVisibility(View.GONE);
			
			// a thread can only be started once, so one halted in onStop is replaced
			if (mImageFetcherThread.halted) {
				if (mThumbsContainer != null) {
					mThumbsContainer.removeAllViews();
				}
				mImageFetcherThread = newImageFetcherThread();
			}
			// Only a NEW thread is started; one that is running or finished is left alone, so
			// repeated connects never start a thread twice.
			if (mImageFetcherThread.getState() == Thread.State.NEW) {
				mImageFetcherThread.start();
			}
			mContentView.invalidate();
		}
		else {
			mImageView.setVisibility(View.GONE);
			if (mThumbsContainer != null) {
				mThumbsContainer.setVisibility(View.GONE);
			}
			mHandleText.setVisibility(View.GONE);
			mProgressIndicator.setVisibility(View.GONE);
			mInfoButton.setVisibility(View.GONE);

			mOfflineText.setVisibility(View.VISIBLE);
		}
	}
	
	private int mSelectedThumb = 0;
	private int mRegularThumb = 0;
	private int mCurrentMediaIndex = 0;

	/**
	 * An existing current media is kept on a re-run. On SQLException the error dialog is posted to
	 * the UI thread and false is returned.
	 */
	private boolean retrieveLocationMedia() {
		try {
			mLocationMedia = mLocation.getLocationImagesGrouped();
			if (mCurrentLocationMedia == null) {
				mCurrentLocationMedia = mLocationMedia.get(0);
			}
			
		} catch (SQLException e1) {
			//abort everything
			TwLog.e(this.getClass(), "cannot get location media", e1);
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getDialogManager().showError(getString(R.string.common_error));
				}});
			return false;
		}
		return true;
	}
	
	private void setupDrawer() {
		//prepare info button
		mInfoButton = this.findViewById(R.id.ssc_gallery_picture_info_button);
		mInfoButton.setVisibility(View.VISIBLE);
		mInfoButton.setTag(LocationMediaGalleryFragment.BTN_PICTURE_INFO);
		mInfoButton.setOnClickListener(LocationMediaGalleryFragment.this);
		
		//setup drawer
		mDrawer = (SlidingDrawer)findViewById(R.id.ssc_gallery_drawer);
		// Thumbnails and drawer listeners are set up only for more than one media; with a single
		// image, mThumbsContainer stays null.
		if (mLocationMedia.size() > 1) {
			mDrawer.setVisibility(View.VISIBLE);
			mThumbsContainer = (ViewGroup)mDrawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
			mDrawer.setOnDrawerOpenListener(LocationMediaGalleryFragment.this);
			mDrawer.setOnDrawerCloseListener(LocationMediaGalleryFragment.this);
		}
		else {
			//there is 1 (one) single image, hide drawer and thumbs
			mDrawer.setVisibility(View.INVISIBLE);
		}
	}
}
