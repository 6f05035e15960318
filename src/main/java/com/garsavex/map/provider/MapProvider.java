package com.garsavex.map.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This is the basic interface between the application and a Map Provider (e.g. OSMDroid, Skobbler).
 * These methods will work equally regardless of which specific provider is used to display the application's map.
 *
 */
public abstract class MapProvider
{
	public static final String PARAMETER_MAP_PROVIDER_ID = "map_provider_id";

	public static final String PARAMETER_MAP_VERSION = "map_version";

	protected static final int MAP_ANIMATION_DURATION_MILLIS = 1000;

	protected static final float BOUNDING_BOX_PADDING_FACTOR = 1.1f;

	private ViewGroup mMapContainer;

	private Context mApplicationContext;

	private Handler mMainThreadHandler;

	private LayoutInflater mInflater;

	private volatile MapProviderInitializationListener mInitializationListener;

	private DistanceUnit mDistanceUnit;

	private MapViewEventListener mMapEventListener;

	private volatile boolean mIsInitialized = false;

	/**
	 * Flag for whether or not we are currently in the process
	 * of initializing and preparing the map data.
	 */
	private volatile boolean mIsInitializing = false;

	/**
	 * Indicates whether or not the MapView has been created.
	 */
	private volatile boolean mIsMapViewCreated = false;

	/**
	 * Set to true if the user cancels the offline map download or removal.
	 * Reset to false whenever a new download or removal is started.
	 */
	private volatile boolean mIsMapInstallCancelled = false;

	private volatile boolean mIsDestroyed = false;

	protected MapProvider(Context applicationContext)
	{
		// The application context is kept, not the caller's, so a provider held by the static
		// factory field does not keep an Activity alive.
		mApplicationContext = applicationContext.getApplicationContext();
		mDistanceUnit = DistanceUnit.KILOMETERS;
		// Bound to the main looper no matter which thread constructs the provider, so listener
		// callbacks posted through runOnUiThread always run on the UI thread.
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mInflater = LayoutInflater.from(mApplicationContext);
	}

	/**
	 * Prevent accidental cloning.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// super.clone() still runs first. Object.clone throws CloneNotSupportedException itself
		// unless the class is Cloneable, and either way no copy is ever returned.
		super.clone();
		throw new CloneNotSupportedException();
	}

	/**
	 * The first method to call when you want to use a MapProvider. Prepares the provider for use
	 * by calling {@link #onInitialize()}. Once the provider calls {@link #setInitialized()}, your
	 * MapProviderInitializationListener is called on the UI thread to indicate that you may begin
	 * interacting with the provider. The map will not be shown on the screen until you call displayMap.
	 *
	 * <p>If you attempt to initialize a MapProvider that has already been initialized, a
	 * {@link com.garsavex.map.provider.MapProvider.ProviderAlreadyInitializedException ProviderAlreadyInitializedException} will be thrown.
	 * If you attempt to initialize a MapProvider that is currently in the process of being initialized,
	 * the call is only logged and ignored. If you supply a null MapProviderInitializationListener,
	 * a {@link java.lang.NullPointerException NullPointerException} will be thrown.</p>
	 *
	 *
	 * @param listener A {@link com.garsavex.map.provider.MapProvider.MapProviderInitializationListener} whose
	 * {@link com.garsavex.map.provider.MapProvider.MapProviderInitializationListener#onMapProviderInitialized() onMapProviderInitialized}
	 * method will be called on the UI thread once provider initialization has completed. You may attempt to interact with the
	 * provider or display its map within that method. This must not be null!
	 */

	public final void initialize(MapProviderInitializationListener listener)
	{
		// Order matters here. An initialized provider throws, an initializing one only logs, and
		// only a fresh or destroyed provider reaches onInitialize. A second call made while
		// initialization is still running is dropped quietly, so its listener is never called.
		if (mIsInitialized)
		{
			throw new ProviderAlreadyInitializedException();
		}
		else if (mIsInitializing)
		{
			// The exception object is built only to reuse its message text. It is never thrown.
			TwLog.v(getClass(), new ProviderInitializationInProgressException().getMessage());
		}
		else
		{
			// The listener check comes after the state checks, so a null listener on an
			// initialized provider gets the already-initialized exception instead of the
			// NullPointerException.
			if (listener == null)
			{
				throw new NullPointerException("The MapProviderInitializationListener you pass here must not be null!");
			}

			// A destroyed provider gets its main thread handler and application context back, so it
			// can be initialized again.
			if (mIsDestroyed)
			{
				mApplicationContext = mInflater.getContext();
				mMainThreadHandler = new Handler(Looper.getMainLooper());
				setDestroyed(false);
			}

			// The flag is set before onInitialize runs. An implementation that calls
			// setInitialized synchronously from onInitialize therefore still sees mIsInitializing
			// as true, and the listener is scheduled.
			setInitializing(true);

			setInitializationListener(listener);

			onInitialize();
		}
	}

	/**
	 * Use this method to display the map to the user.
	 * <p>
	 * The provider must have been initialized and must not be initializing anymore, so call this
	 * from within your implementation of the
	 * {@link com.garsavex.map.provider.MapProvider.MapProviderInitializationListener#onMapProviderInitialized() onMapProviderInitialized}
	 * method you supply when calling {@link #initialize(MapProviderInitializationListener)}.</p>
	 *
	 * @param mapContainer ViewGroup into which the map will be placed. This must not be null!
	 * @param guideId      The id of the guide whose map should be displayed.
	 */

	public final void displayMap(ViewGroup mapContainer, int guideId)
	{
		// Both flags are checked. mIsInitialized can be true while mIsInitializing is still true,
		// because setInitialized sets the first flag before clearing the second.
		if (!mIsInitialized)
		{
			throw new ProviderNotInitializedException();
		}
		else if (mIsInitializing)
		{
			throw new ProviderInitializationInProgressException();
		}
		else if (mapContainer == null)
		{
			throw new NullPointerException("The map container you pass here must not be null!");
		}
		else
		{
			// The container is stored before onDisplayMap runs, so implementations can read it
			// through getMapContainer. destroy later empties it with removeAllViews.
			mMapContainer = mapContainer;

			onDisplayMap(mapContainer, guideId);
		}
	}

	/**
	 * This should be called once you have finished any initialization of the
	 * provider. This method will make sure that {@link #isInitialized()} will
	 * return true accordingly, and will also reset the initialization flag and call
	 * the {@link MapProviderInitializationListener}'s
	 * {@link MapProviderInitializationListener#onMapProviderInitialized()}
	 * method on the UI thread.
	 * <p>
	 * If you do not call this from within your implementation of
	 * {@link #onInitialize()}, {@link #isInitialized()} will always return
	 * false, regardless of how many times {@link #initialize(MapProviderInitializationListener)}
	 * is called.
	 */

	protected void setInitialized()
	{
		// This sets mIsInitialized first, so isInitialized turns true even when no initialize call
		// is pending. The listener is only scheduled when mIsInitializing was true, so a second
		// call does not notify again.
		setInitialized(true);

		if (mIsInitializing)
		{
			setInitializing(false);

			// The listener is checked again inside the Runnable. destroy may null it between
			// posting and running, and in that case the callback is skipped.
			if (mInitializationListener != null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (mInitializationListener != null)
						{
							mInitializationListener.onMapProviderInitialized();
							// The listener is cleared after its one call, so it fires at most once
							// for each initialize.
							setInitializationListener(null);
						}
					}
				});
			}
		}
	}

	/**
	 * Called from {@link #setInitialized()} and {@link #destroy()}.
	 * <p>
	 * Calling this method sets the map provider as initialized or not initialized so that
	 * calls to {@link #isInitialized()} will return the specified value. See
	 * {@link #isInitialized() isInitialized} for more information.</p>
	 *
	 * @param initialized Whether or not the provider has been initialized.
	 */
	private synchronized void setInitialized(boolean initialized)
	{
		mIsInitialized = initialized;
	}

	/**
	 * Called from {@link #initialize(MapProviderInitializationListener)}, {@link #setInitialized()}
	 * and {@link #destroy()}.
	 * <p>
	 * Calling this method sets the map provider as currently initializing or not initializing, depending
	 * on the value of initializing. See {@link #isInitializing() isInitializing} for more information.</p>
	 *
	 * @param initializing Whether or not the provider is currently initializing.
	 */

	private synchronized void setInitializing(boolean initializing)
	{
		mIsInitializing = initializing;
	}

	private synchronized void setDestroyed(boolean destroyed)
	{
		mIsDestroyed = destroyed;
	}

	private synchronized void setInitializationListener(MapProviderInitializationListener listener)
	{
		mInitializationListener = listener;
	}

	/**
	 * Indicates whether this MapProvider has been initialized.
	 * <p>
	 * Use this method if you wish to determine whether or not a MapProvider
	 * is ready to be used, for example to
	 * {@link #displayMap(ViewGroup, int) display a map}.</p>
	 *
	 * @return true if this MapProvider has been initialized.
	 */

	public final boolean isInitialized()
	{
		return mIsInitialized;
	}

	/**
	 * Indicates whether this MapProvider is currently in the process of
	 * initializing and preparing its map data.
	 *
	 * @return true if this MapProvider is currently initializing.
	 */

	public final boolean isInitializing()
	{
		return mIsInitializing;
	}

	/**
	 * Indicates whether the MapView used by this MapProvider has been created.
	 *
	 * @return true provided the map view has been created, false if not.
	 */

	public final boolean isMapViewCreated()
	{
		return mIsMapViewCreated;
	}

	/**
	 * Indicates whether this provider has been destroyed.
	 *
	 * @return true iff true has been set in {@link #setDestroyed(boolean) setDestroyed}
	 */
	public final boolean isDestroyed()
	{
		return mIsDestroyed;
	}

	/**
	 * Sets whether the MapView of this provider has been created.
	 * <p>
	 * It is used by {@link #isMapViewCreated() isMapViewCreated}. If set to true, the
	 * {@link MapViewEventListener}, if any, is notified on the UI thread.</p>
	 *
	 */

	protected synchronized void setMapViewCreated(boolean mapViewCreated)
	{
		// The flag is written under the lock, but the UI-thread Runnable reads mMapEventListener
		// again when it runs. It skips the callback if destroy has since set the listener to null.
		mIsMapViewCreated = mapViewCreated;

		if (mapViewCreated && mMapEventListener != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MapViewEventListener listener = mMapEventListener;
					if (listener != null)
					{
						listener.onMapViewCreated();
					}
				}
			});
		}
	}

	/**
	 * Marks the current offline map download or removal as cancelled.
	 * <p>
	 * Implementations should check {@link #isMapInstallCancelled()} while downloading or
	 * removing map data and stop their work once it returns true.</p>
	 */

	public void cancelMapInstall()
	{
		// This only raises a flag. Implementations must poll isMapInstallCancelled, and the flag
		// stays set until the next downloadOfflineMap or removeOfflineMap resets it.
		mIsMapInstallCancelled = true;
	}

	/**
	 * Call this from within your {@link #onDownloadOfflineMap(Guide, Handler)
	 * onDownloadOfflineMap} or {@link #onRemoveOfflineMap(Guide, Handler) onRemoveOfflineMap}
	 * implementation if you wish to interrupt the process once {@link #cancelMapInstall()} has been called.
	 *
	 * @return true if cancelMapInstall has been called since the process was started, false if not.
	 *
	 * @see #onDownloadOfflineMap(Guide, Handler)
	 * @see #cancelMapInstall
	 */
	protected boolean isMapInstallCancelled()
	{
		return mIsMapInstallCancelled;
	}

	/**
	 * Resets the initialization state, drops all listeners and pending UI thread tasks,
	 * calls {@link #onDestroy()}, clears the map container and marks this provider as destroyed.
	 * Calling this on an already destroyed provider only logs a warning.
	 */

	public final void destroy()
	{
		// A second destroy only logs a warning, so onDestroy runs at most once for each provider
		// instance.
		if (mIsDestroyed)
		{
			TwLog.w(getClass(), "Provider already destroyed!");
		}
		else
		{
			// State and listeners are cleared before onDestroy, so no initialization or map
			// callback reaches the application while the implementation tears down.
			setInitialized(false);
			setInitializing(false);
			setInitializationListener(null);
			mMapEventListener = null;
			if (mMainThreadHandler != null)
			{
				// Passing null removes every pending Runnable and message. Nulling the handler
				// afterwards makes any later runOnUiThread call a no-op, not a post.
				mMainThreadHandler.removeCallbacksAndMessages(null);
				mMainThreadHandler = null;
			}

			// onDestroy runs while the container and application context are still set, so
			// implementations may still use getMapContainer, getResources and
			// getApplicationContext in it.
			onDestroy();

			if (mMapContainer != null)
			{
				mMapContainer.removeAllViews();
				mMapContainer = null;
			}

			// After destroy, getResources and getString throw a NullPointerException, because
			// getApplicationContext returns null.
			mApplicationContext = null;

			// The destroyed flag is set last, so isDestroyed is still false during onDestroy. The
			// factory treats a destroyed provider as discarded and builds a new one.
			setDestroyed(true);
		}
	}

	/**
	 * Implement this method to release whatever resources your provider holds.
	 * <p>
	 * Note that this method will only be called if {@link #isDestroyed()}
	 * returns false at the time that {@link #destroy()} is called.</p>
	 */

	protected abstract void onDestroy();

	/**
	 * Calls {@link #onPause()}.
	 */

	public final void pause()
	{
		onPause();
	}

	/**
	 * Called by {@link #pause()}.
	 * <p>
	 * Implement this method to perform any special actions
	 * whenever the user's interaction with your application causes the map to be hidden.</p>
	 */

	protected abstract void onPause();

	/**
	 * Calls onResume.
	 */
	public final void resume()
	{
		onResume();
	}

	/**
	 * Called by {@link #resume()}.
	 * <p>
	 * Implement this method to perform any special actions
	 * whenever the user's interaction with your application causes the map to become
	 * visible after having been hidden.</p>
	 */

	protected abstract void onResume();

	/**
	 * Indicates whether the map is currently paused.
	 *
	 * @return true if the map is paused, false if not.
	 */

	public abstract boolean isPaused();

	/**
	 * Indicates whether or not following the user is supported
	 * by this MapProvider and its current implementation of
	 * {@link #enableFollowUser(boolean)}.
	 *
	 * @return true if this MapProvider fully supports {@link #enableFollowUser(boolean)}, false if not.
	 */

	public abstract boolean supportsFollowUser();

	/**
	 * Indicates whether or not this MapProvider supports rotating the map.
	 *
	 * @return true if map rotation is supported by this MapProvider, false if not.
	 */

	public abstract boolean supportsMapRotation();

	/**
	 * Indicates whether or not displaying a map scale indicator is supported.
	 * Map providers that do not support it can simply return false.
	 * */
	public abstract boolean supportsMapScaleIndicator();

	/**
	 * Relocates the map in such a way that the specified location ends up in the center of the MapView.
	 * <p>
	 * If the provided animate parameter is true, the MapProvider should attempt to transition to its
	 * new location in a fluid manner so that the user can see the map pan along the way.</p>
	 *
	 * @param location The Location to which the map center should pan.
	 * @param animate  Whether or not the map should transition fluidly from its current location to its new location.
	 */

	public abstract void centerOnLocation(Location location, boolean animate);

	public abstract void centerOnLocation(double latitude, double longitude, boolean animate);

	/**
	 * Zooms out so that the specified location is visible on the map.
	 *
	 * @param location The location which should become visible.
	 * @param animate  Whether or not the change should be animated.
	 */

	public abstract void zoomOutToFitLocation(Location location, boolean animate);

	public abstract void zoomToFit(int horizontalPadding, int verticalPadding, Location... locations);

	public abstract void zoomToFit(Location... locations);

	public abstract void zoomToSpan(double north, double south, double east, double west);

	public abstract void zoomToSpan(Location first, Location second);

	public abstract void zoomToSpan(BoundingBox boundingBox);

	public abstract void rotateMapByAngle(float angle, boolean animate);

	public abstract void rotateMapToNorth(boolean animate);

	/**
	 * Refreshes which POI markers are visible on the map.
	 */

	public abstract void updateVisiblePois();

	/**
	 * Indicates whether or not markers can be viewed by users at the current zoom level
	 * of the map provider's MapView.
	 *
	 * @return true if markers can be viewed at the current zoom level, false if not.
	 */

	public abstract boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold();

	/**
	 * Shows or hides all map markers.
	 *
	 * @param showMarkers True if markers should be drawn to the screen, false if not.
	 */

	public abstract void showMarkers(boolean showMarkers);

	/**
	 * Indicates whether or not markers are currently visible.
	 *
	 * @return True if markers can be viewed by the user, false if not.
	 */

	public abstract boolean areMarkersVisible();

	/**
	 * Returns the bounding box of the map area currently being shown to the user.
	 *
	 * @return The bounding box delineating latitude and longitude bounds
	 * that define the map currently being shown to the user.
	 */

	public abstract BoundingBox getCurrentBoundingBox();

	/**
	 * Returns the current zoom level of the MapView.
	 *
	 * @return The current zoom level of the MapView.
	 */

	public abstract float getCurrentZoomLevel();

	/**
	 * Sets whether or not the map should follow the user.
	 * <p>
	 * If true, the map location should follow the latest location
	 * passed to the {@link #notifyLocationChanged(Location)} method.</p>
	 *
	 * @param followUser True if the map should follow the user wherever they go. False if not.
	 */

	public abstract void enableFollowUser(boolean followUser);

	/**
	 * Sets whether or not the map should rotate in response to user input touch events.
	 *
	 * @param enable Whether or not the user can rotate the map.
	 */

	public abstract void enableManualMapRotation(boolean enable);

	/**
	 * Sets whether or not the map should display a scale on top of the map.
	 * @param enable whether or not the map should display a scale on top of the map.
	 * */
	public abstract void enableMapScaleIndicator(boolean enable);

	/**
	 * Shows a route from {@code start} to {@code end} on the map.
	 *
	 * @param start Location from which the route should start. The beginning of the route.
	 * @param end   Location marking the end or destination of the route.
	 * @param mode  The navigation mode indicating how the user will travel to the end of the route.
	 */

	public abstract void showRoute(Location start, Location end, TransportType mode);

	/**
	 * Shows a route that goes from {@code start} to {@code end}, passing through the given via points.
	 *
	 * @param start    Location from which the route should start. The beginning of the route.
	 * @param end      Location marking the end or destination of the route.
	 * @param midPoint Locations through which the route should run.
	 * @param mode     The navigation mode indicating how the user will travel to the end of the route.
	 */

	public abstract void showRoute(Location start, Location end, List<Location> midPoint, TransportType mode);

	/**
	 * Dismisses the current route shown on the map, however the implementing MapProvider chooses to do that.
	 */

	public abstract void dismissCurrentRoute();

	/**
	 * Performs whatever actions you wish to take when the provided location has changed.
	 *
	 * @param location The new location of the user at whatever recently-elapsed point in time this method is called.
	 */

	public abstract void notifyLocationChanged(Location location);

	/**
	 * Performs whatever actions you wish to take when the provided heading has changed.
	 *
	 * @param newHeading The new heading of the user at whatever recently-elapsed point in time this method is called.
	 */

	public abstract void notifyHeadingChanged(double newHeading);

	/**
	 * Zooms the map such that all items currently on the map fit onto it.
	 */

	public abstract void zoomToFitCurrentItems();

	/**
	 * Returns the current maximum zoom level for this MapProvider's MapView.
	 *
	 * @return The current maximum zoom level for this MapProvider's MapView.
	 */

	public abstract float getCurrentMaxZoomLevel();

	/**
	 * Sets the current maximum zoom level for this MapProvider's MapView.
	 *
	 * @param zoomLevel The current maximum zoom level for this MapProvider's MapView.
	 */

	public abstract void setCurrentMaxZoomLevel(float zoomLevel);

	/**
	 * Indicates whether the map is currently animating.
	 *
	 * @return true if the map is currently animating, false if not.
	 */

	public abstract boolean isAnimating();

	public final void setMapViewEventListener(MapViewEventListener listener)
	{
		// This is not synchronized, and any earlier listener is replaced. Passing null stops map
		// event notifications, and each later notify call logs a warning.
		mMapEventListener = listener;
	}

	/**
	 * Gets the geographic center point of the MapView that this instantiation of
	 * a MapProvider is currently managing.
	 *
	 * @return the geographic center point of the MapView that this instantiation of
	 * a MapProvider is currently managing.
	 */
	public abstract Location getMapCenterLocation();

	/**
	 * Gets the point on the screen of this MapProvider's MapView that marks the exact center of the region delineated
	 * by the view's edges.
	 *
	 * @return the point on the screen of the underlying MapView that marks the exact center of the region delineated
	 * by the implementing MapProvider's MapView edges.
	 */

	public abstract Point getMapCenterScreenPoint();

	/**
	 * Returns the absolute minimum zoom level for this MapProvider's MapView.
	 *
	 * @return The absolute minimum zoom level for this MapProvider's MapView.
	 */

	public abstract float getAbsoluteMinimumZoomLevel();

	/**
	 * Returns the absolute maximum zoom level for this MapProvider's MapView.
	 *
	 * @return The absolute maximum zoom level for this MapProvider's MapView.
	 */

	public abstract float getAbsoluteMaxZoomLevel();

	public abstract float getMinimumZoomLevelForMarkerVisibility();

	/**
	 * Sets the zoom level of the MapView.
	 *
	 * @param zoom  The new zoom level of the MapView.
	 */

	public abstract void setZoomLevel(float zoom, boolean force);

	public abstract void setZoomLevel(float zoom, int centerScreenY);

	/**
	 * Converts a geographic location to a point on the screen.
	 *
	 * @param location The location to be converted.
	 * @return the screen point for the location.
	 */

	public abstract Point getScreenPointForLocation(Location location);

	/**
	 * Converts a latitude/longitude pair to a point on the screen.
	 *
	 * @param latitude  The latitude of the point you wish to convert.
	 * @param longitude The longitude of the point you wish to convert.
	 * @return the screen point for the latitude/longitude pair.
	 */

	public abstract Point getScreenPointForLocation(double latitude, double longitude);

	/**
	 * Deletes all map data of this provider. Must be called before {@link #initialize(MapProviderInitializationListener)}.
	 */
	public final void deleteAllMapData()
	{
		// Map data may only be deleted while the provider is neither initialized nor initializing.
		// After destroy both flags are false again, so deletion is allowed then as well.
		if (mIsInitialized || mIsInitializing)
		{
			throw new IllegalStateException("Must call this before calling initialize!");
		}
		else
		{
			onDeleteAllMapData();
		}
	}

	public final void setDistanceUnit(DistanceUnit distanceUnit)
	{
		// The unit is stored before the hook runs, so getDistanceUnit already returns the new
		// value inside onSetDistanceUnit. A null unit is passed through unchecked.
		mDistanceUnit = distanceUnit;

		onSetDistanceUnit(mDistanceUnit);
	}

	public final DistanceUnit getDistanceUnit()
	{
		return mDistanceUnit;
	}

	/**
	 * Adds a single POI to the map.
	 *
	 * @param poi The chapter to be shown as a POI.
	 */

	public abstract void addPoi(ServerSideChapter poi);

	/**
	 * Resets the cancellation flag and downloads the offline map of the given guide
	 * by calling {@link #onDownloadOfflineMap(Guide, Handler)}.
	 *
	 * @return true if the operation completed successfully, false if not.
	 */
	public boolean downloadOfflineMap(Guide guide, Handler messageProxy)
	{
		// The cancellation flag is reset at the start of every download, so a cancel from an
		// earlier run does not stop this one.
		mIsMapInstallCancelled = false;

		return onDownloadOfflineMap(guide, messageProxy);
	}

	/**
	 * Installs the downloaded offline map of the given guide by calling {@link #onInstallOfflineMap(Guide)}.
	 *
	 * @return true if map installed successfully, false if not
	 */
	public boolean installOfflineMap(Guide guide)
	{
		// Unlike download and removal, installing does not reset the cancellation flag.
		return onInstallOfflineMap(guide);
	}

	/**
	 * Resets the cancellation flag and removes the offline map of the given guide
	 * by calling {@link #onRemoveOfflineMap(Guide, Handler)}.
	 *
	 * @return true if the operation completed successfully, false if not.
	 */
	public boolean removeOfflineMap(Guide guide, Handler messageProxy)
	{
		// The same reset as in downloadOfflineMap. Download and removal share one cancellation
		// flag.
		mIsMapInstallCancelled = false;

		return onRemoveOfflineMap(guide, messageProxy);
	}

	/**
	 * Downloads the offline map of the given guide.
	 *
	 * @param guide        The guide whose offline map should be downloaded.
	 * @param messageProxy If not null, this should be used to communicate with the calling UI thread
	 *                     in order to notify it of download progress.
	 * @return true if the entire operation completed successfully, false if not.
	 */

	protected abstract boolean onDownloadOfflineMap(Guide guide, Handler messageProxy);

	/**
	 * Installs the downloaded offline map of the given guide.
	 *
	 * @return true if map installed successfully, false if not
	 */
	protected abstract boolean onInstallOfflineMap(Guide guide);

	/**
	 * Removes the offline map of the given guide.
	 *
	 * @param guide        The guide whose offline map should be removed.
	 * @param messageProxy If not null, this should be used to communicate with the calling UI thread
	 *                     in order to notify it of removal progress.
	 * @return true if the entire operation completed successfully, false if not.
	 */

	protected abstract boolean onRemoveOfflineMap(Guide guide, Handler messageProxy);

	/**
	 * Sets the tracks to be drawn on the map.
	 *
	 * @param tracks A List of {@link MapTrack} objects to be drawn.
	 */

	public abstract void setTracks(List<MapTrack> tracks);

	/**
	 * Sets the way points to be shown on the map.
	 *
	 * @param wayPoints A List of {@link MapWayPoint MapWayPoint} way points that should be added to the view.
	 */

	public abstract void setWayPoints(List<MapWayPoint> wayPoints);

	public abstract void setFacilities(List<Facility> facilities);

	public abstract void setFacilityRange(double range, Location location);

	public abstract void setFacilityRange(double range);

	/**
	 * Sets the POIs to be shown on the map.
	 *
	 * @param pois          A List of {@link com.garsavex.models.GuideLocation} objects representing the POIs that should be added to
	 *                      the view.
	 * @param clearExisting If true, any POI that is currently visible on the map will be removed.
	 */

	public abstract void setPOIs(List<GuideLocation> pois, boolean clearExisting);

	/**
	 * Highlights the POI whose guide location has the given id.
	 * @param poiToHighlightId the guide location id of the guide location that should be highlighted.
	 *
	 * @return true if the GuideLocation with the given id was highlighted, otherwise false*/

	public abstract boolean setSelectedPoi(int poiToHighlightId);

	public abstract void setTrips(Map<PlaceList, List<PlaceListItem>> trips);

	public abstract boolean setSelectedTripItem(PlaceListItem tripItemToSelect);

	public abstract boolean setSelectedFacility(Facility facilityToHighlight);

	public abstract void clearHighlightedItem();

	public abstract void addTripItem(PlaceListItem tripItem, PlaceList trip);

	/**
	 * Removes a {@link PlaceListItem trip item} from the view.
	 *
	 * @param tripItemToRemove The trip item to be removed from the view.
	 * @return true if the trip item was found and removed, false if not.
	 */

	public abstract boolean removeTripItem(PlaceListItem tripItemToRemove);

	public abstract void removeAllFacilities();

	public abstract void removeAllMapOverlays();

	public abstract void removeAllPOIs();

	public abstract void removeAllTrips();

	/**
	 * Drops a pin at the given location.
	 *
	 * @param latitude  the latitude of the location for the new marker
	 * @param longitude the longitude of the location for the new marker
	 */

	public abstract void dropPin(double latitude, double longitude);

	public abstract void showStreetSearchResult(OsmSearchItem searchItem);

	/**
	 * Called by {@link #initialize(MapProviderInitializationListener)}. Implementations must call
	 * {@link #setInitialized()} once they have finished initializing.
	 */

	protected abstract void onInitialize();

	/**
	 * Called by {@link #displayMap(ViewGroup, int)} to show the map inside the given container.
	 */
	protected abstract void onDisplayMap(ViewGroup mapContainer, int guideId);

	protected abstract void onDeleteAllMapData();

	protected abstract void onSetDistanceUnit(DistanceUnit unit);

	protected abstract MapProviderFactory.MapProviderName getProviderName();

	/**
	 * Allows or disallows network requests by the map provider.
	 *
	 * @param allow true if the map provider may use the network, false if not.
	 */

	public abstract void allowNetworkRequests(boolean allow);

	protected ViewGroup getMapContainer()
	{
		return mMapContainer;
	}

	protected Resources getResources()
	{
		// This throws a NullPointerException after destroy, because the application context is
		// nulled there.
		return getApplicationContext().getResources();
	}

	protected String getString(int id)
	{
		return getResources().getString(id);
	}

	/**
	 * Returns a reference to the {@link NetworkManager NetworkManager}
	 */

	protected NetworkManager getNetworkManager()
	{
		return NetworkManager.getInstance();
	}

	protected Context getApplicationContext()
	{
		return mApplicationContext;
	}

	/**
	 * Returns the storage directory to which the application's files can be written.
	 *
	 * @return location on the disk where offline map files may be put.
	 */

	protected File getFilesDirectory()
	{
		return StorageManager.getInstance().getFilesDir();
	}

	protected void runOnUiThread(Runnable runnable)
	{
		// After destroy the handler is null, and the Runnable is dropped silently rather than run.
		if (mMainThreadHandler != null)
		{
			mMainThreadHandler.post(runnable);
		}
	}

	protected LayoutInflater getInflater()
	{
		return mInflater;
	}

	protected void logUnsupportedMapOperation()
	{
		// The exception is created only to log a stack trace pointing at the caller. It is never
		// thrown.
		TwLog.w(getClass(), "The map operation you requested is not supported by this MapProvider!",
				new UnsupportedOperationException());
	}

	/**
	 * Called by implementing MapProviders whenever a POI is tapped on the map.
	 * Calls the listener's
	 * {@link MapViewEventListener#onPoiTapped(int, double, double, float, float) onPoiTapped} method.
	 *
	 * @param locationId The guide location id of the tapped POI.
	 * @param latitude   The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude  The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX    The horizontal coordinate of the screen point
	 *                   at which the user tapped the map.
	 * @param screenY    The vertical coordinate of the screen point
	 *                   at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerPoiTapped(int locationId, double latitude, double longitude, float screenX, float screenY)
	{
		// When no listener is set, the tap counts as handled, so an implementation does not fall
		// back to its own default handling.
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onPoiTapped(locationId, latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever a facility is tapped on the map.
	 * Calls the listener's {@link MapViewEventListener#onFacilityTapped(Facility, double, double, float, float) onFacilityTapped} method.
	 * @param facility The tapped Facility.
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerFacilityTapped(Facility facility, double latitude, double longitude, float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onFacilityTapped(facility, latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever a trip item is tapped on the map.
	 * Calls the listener's
	 * {@link MapViewEventListener#onTripItemTapped(PlaceListItem, PlaceList, double, double, float, float) onTripItemTapped} method.
	 * @param tripItem The tapped {@link PlaceListItem trip item}.
	 * @param parentTrip The {@link PlaceList trip} that the item is part of, if any.
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerTripItemTapped(PlaceListItem tripItem, PlaceList parentTrip, double latitude,
												   double longitude, float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onTripItemTapped(tripItem, parentTrip, latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever a street search result is tapped on the map.
	 * Calls the listener's {@link MapViewEventListener#onOsmSearchItemTapped(OsmSearchItem, double, double, float, float) onOsmSearchItemTapped} method.
	 * @param item The tapped {@link OsmSearchItem OsmSearchItem}.
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerOsmSearchItemTapped(OsmSearchItem item, double latitude, double longitude,
														float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onOsmSearchItemTapped(item, latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever the dropped pin is tapped on the map.
	 * Calls the listener's
	 * {@link MapViewEventListener#onDroppedPinTapped(double, double, float, float) onDroppedPinTapped} method.
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerDroppedPinTapped(double latitude, double longitude, float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onDroppedPinTapped(latitude, longitude, screenX, screenY);
	}

	protected void notifyListenerRouteShown(int routeId)
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onRouteShown(routeId);
		}
	}

	protected void notifyListenerRouteDismissed(int routeId)
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onRouteDismissed(routeId);
		}
	}

	protected void notifyListenerRouteCalculationFailed()
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onRouteCalculationFailed();
		}
	}

	/**
	 * Called by implementing MapProviders whenever a map way point is tapped on the map.
	 * Calls the listener's
	 * {@link MapViewEventListener#onWayPointTapped(MapWayPoint, double, double, float, float) onWayPointTapped} method.
	 *
	 * @param item      The tapped MapWayPoint.
	 * @param latitude  The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX   The horizontal coordinate of the screen point
	 *                  at which the user tapped the map.
	 * @param screenY   The vertical coordinate of the screen point
	 *                  at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerWayPointTapped(MapWayPoint item, double latitude, double longitude, float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onWayPointTapped(item, latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever an "unoccupied" tap on the map occurs.
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 * @return true if no listener is set or the listener handled the tap, false if not.
	 */
	protected boolean notifyListenerMapTapped(double latitude, double longitude, float screenX, float screenY)
	{
		return !isMapEventListenerAvailable() ||
				mMapEventListener.onMapTapped(latitude, longitude, screenX, screenY);
	}

	/**
	 * Called by implementing MapProviders whenever a long tap on the map occurs.
	 * <p>
	 * We call the listener's {@link MapViewEventListener#onMapLongPressed(double, double, float, float) onMapLongPressed} method.
	 *
	 * @param latitude The absolute latitude coordinate of the physical location at which the user tapped the map.
	 * @param longitude The absolute longitude coordinate of the physical location at which the user tapped the map.
	 * @param screenX The horizontal coordinate of the screen point
	 * at which the user tapped the map.
	 * @param screenY The vertical coordinate of the screen point
	 * at which the user tapped the map.
	 */
	protected void notifyListenerMapLongPressed(double latitude, double longitude, float screenX, float screenY)
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onMapLongPressed(latitude, longitude, screenX, screenY);
		}
	}

	/**
	 * Called by implementing MapProviders whenever the zoom level of the map changes.
	 * <p>
	 * We call the listener's {@link MapViewEventListener#onZoomLevelChanged(float, BoundingBox) onZoomLevelChanged} method.
	 *
	 * @param newZoomLevel    is the new zoom level for the map
	 * @param newBoundingBox is the new bounding box for the map
	 */
	protected void notifyListenerZoomLevelChanged(float newZoomLevel, BoundingBox newBoundingBox)
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onZoomLevelChanged(newZoomLevel, newBoundingBox);
		}
	}

	/**
	 * Called by implementing MapProviders whenever the map has been panned.
	 * <p>
	 * We call the listener's {@link MapViewEventListener#onMapPanned(BoundingBox) onMapPanned} method.
	 *
	 * @param newBoundingBox is the new bounding box for the map
	 */
	protected void notifyListenerMapPanned(BoundingBox newBoundingBox)
	{
		if (isMapEventListenerAvailable())
		{
			mMapEventListener.onMapPanned(newBoundingBox);
		}
	}

	/**
	 * Every notification without a listener goes through here, and each one logs a warning.
	 */
	private boolean isMapEventListenerAvailable()
	{
		boolean available;
		if (mMapEventListener == null)
		{
			TwLog.w(getClass(), "MapTouchListener is null and could not be notified of map touch event!");
			available = false;
		}
		else
		{
			available = true;
		}

		return available;
	}

	public interface MapProviderInitializationListener
	{
		void onMapProviderInitialized();
	}

	public interface MapViewEventListener
	{
		void onMapViewCreated();
		boolean onPoiTapped(int poiLocationId, double latitude, double longitude, float screenX, float screenY);
		boolean onFacilityTapped(Facility tappedFacility, double latitude, double longitude, float screenX, float screenY);
		boolean onTripItemTapped(PlaceListItem tappedTripItem, PlaceList parentTrip, double latitude,
								 double longitude, float screenX, float screenY);
		boolean onOsmSearchItemTapped(OsmSearchItem searchItem, double latitude, double longitude,
									  float screenX, float screenY);
		boolean onDroppedPinTapped(double latitude, double longitude, float screenX, float screenY);
		void onRouteShown(int routeId);
		void onRouteDismissed(int routeId);
		void onRouteCalculationFailed();
		boolean onWayPointTapped(MapWayPoint item, double latitude, double longitude, float screenX, float screenY);
		boolean onMapTapped(double latitude, double longitude, float screenX, float screenY);
		void onMapLongPressed(double latitude, double longitude, float screenX, float screenY);
		void onZoomLevelChanged(float newZoomLevel, BoundingBox newBoundingBox);
		void onMapPanned(BoundingBox newCenterBoundingBox);
	}

	public enum TransportType
	{
		CAR_SHORTEST, CAR_FASTEST, CAR_EFFICIENT,
		PEDESTRIAN,
		BICYCLE_FASTEST,
		BICYCLE_SHORTEST,
		BICYCLE_QUIETEST
	}

	/**
	 * Exception thrown if a MapProvider instance user attempts to call initialize
	 * without calling destroy first.
	 *
	 */
	private static final class ProviderAlreadyInitializedException extends IllegalStateException
	{
		private static final long serialVersionUID = 7760757602954330494L;

		@Override
		public String getMessage()
		{
			return "This MapProvider has already been initialized! Call destroy before attempting to initialize again.";
		}
	}

	/**
	 * Exception thrown if a MapProvider instance user attempts to display the map
	 * before the provider has been initialized with
	 * {@link #initialize(MapProviderInitializationListener)}.
	 *
	 * @see #initialize(MapProviderInitializationListener)
	 */
	private static final class ProviderNotInitializedException extends IllegalStateException
	{
		private static final long serialVersionUID = -3401692647772582528L;

		@Override
		public String getMessage()
		{
			return "This MapProvider has not yet been initialized!\nCall initialize and only attempt to display the map in onMapProviderInitialized.";
		}
	}

	/**
	 * Exception used if a MapProvider instance is used while a
	 * {@link #initialize(MapProviderInitializationListener)} call
	 * has not yet completed.
	 */
	private static final class ProviderInitializationInProgressException extends IllegalStateException
	{
		private static final long serialVersionUID = 8653257688551370977L;

		@Override
		public String getMessage()
		{
			return "The initialization of this MapProvider is already in progress!";
		}
	}
}
