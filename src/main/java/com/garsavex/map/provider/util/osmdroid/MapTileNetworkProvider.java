/*
 * Downloads map tiles over the network as a module in osmdroid's provider chain, sending requests
 * through the application's NetworkManager. For each tile the loader builds the URL from the
 * online tile source, splits it into base and path for a TileRequest, and executes it. It then
 * optionally writes the bytes to the filesystem cache and decodes them into a drawable. While the
 * network status is DISCONNECTED it delivers a generated offline tile instead of downloading. Only
 * OnlineTileSourceBase sources are kept.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.map.TileRequest;
import com.garsavex.network.map.TileResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;

public class MapTileNetworkProvider extends MapTileModuleProviderBase {

    /**
     * Null whenever the assigned source is not an online one; loads then return null and zoom
     * limits are 0.
     */
    private OnlineTileSourceBase mTileSource = null;

    /** Application context, used to access resources */
    private Context mApplicationContext;

    /** Cache of the offline tile, generated once and shown as output */
    private Bitmap mOfflineTile = null;

    /**
     * May be null, in which case downloaded bytes are decoded without being saved.
     */
    private final IFilesystemCache mFilesystemCache;

    /**
     * Network status checks and downloads both go through this shared instance.
     */
    private final NetworkManagerInterface mNetworkManager;

    private final int mOfflineTileBackgroundColor;

    /**
     * Drawn only into the offline tile, centred at its minimum size.
     */
    private final Drawable mOfflineTileIcon;


    public MapTileNetworkProvider(final Context context,
                                  final ITileSource pTileSource,
                                  final IFilesystemCache pFilesystemCache,
                                  final INetworkAvailablityCheck pNetworkAvailablityCheck) {

        // The number of worker threads and the size of the pending-request queue come from integer
        // resources.
        super(context.getResources().getInteger(R.integer.map_threads_download),
                context.getResources().getInteger(R.integer.map_threads_download_queue_size));

        // The application context is kept for later resource lookups, not the caller's context.
        mApplicationContext = context.getApplicationContext();

        // set the provider tile source from given source
        setTileSource(pTileSource);

        mFilesystemCache = pFilesystemCache;

        mNetworkManager = NetworkManager.getInstance();

        Resources resources = mApplicationContext.getResources();
        mOfflineTileBackgroundColor = resources.getColor(R.color.BackgroundOfflineTile);
        mOfflineTileIcon = resources.getDrawable(R.drawable.tabbar_icon_offline);
    }


    @Override
    protected String getName() {
        return "garsavex OSM tile downloader";
    }


    @Override
    protected String getThreadGroupName() {
        return "downloader";
    }


    /**
     * Returns 0 while disconnected, otherwise the minimum zoom level of the tile source.
     */
    @Override
    public int getMinimumZoomLevel() {

        final NetworkManagerInterface.Status status;

        status = mNetworkManager.getStatus();

        // Only an explicit DISCONNECTED status drops the minimum to 0; a null status is treated
        // like a connected one.
        if (status != null && status == NetworkManagerInterface.Status.DISCONNECTED) {

            return 0;
        } else {

            return (mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0);
        }
    }


    @Override
    public int getMaximumZoomLevel() {

        final NetworkManagerInterface.Status status;

        status = mNetworkManager.getStatus();

        // Both branches return the same value, so the maximum zoom does not depend on network
        // status.
        if (status != null && status == NetworkManagerInterface.Status.DISCONNECTED) {

            return (mTileSource != null ? mTileSource.getMaximumZoomLevel() : 0);
        } else {

            return (mTileSource != null ? mTileSource.getMaximumZoomLevel() : 0);
        }


    }


    @Override
    public void setTileSource(final ITileSource tileSource) {
        // Any other kind of source clears the field, which makes every load return null.
        if (tileSource instanceof OnlineTileSourceBase) {
            mTileSource = (OnlineTileSourceBase) tileSource;
        } else {
            mTileSource = null;
        }
    }


    /**
     * Return true indicating that we use the network.
     */
    @Override
    public boolean getUsesDataConnection() {

        // Marks this module as needing a data connection, so the provider array can skip it when
        // data use is turned off.
        return true;
    }


    @Override
    protected Runnable getTileLoader() {

        return new MapTileNetworkProvider.TileLoader();
    }


    /**
     * Get an offline tile. The result is an area in the offline background colour with an offline icon.
     * The bitmap is generated once; each call returns a drawable with a copy of it.
     * @return offline tile drawable
     */
    private synchronized Drawable getOfflineTile() {

        // The method is synchronized, so concurrent loader threads build the cached bitmap only
        // once.
        if (mOfflineTile == null) {

            final int tileSize = TileSystem.getTileSize();

            // The bitmap has no alpha channel; the solid fill makes the tile opaque anyway.
            mOfflineTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(mOfflineTile);

            canvas.drawColor(mOfflineTileBackgroundColor);

            int iconWidth = mOfflineTileIcon.getMinimumWidth();
            int iconHeight = mOfflineTileIcon.getMinimumHeight();

            // Centres the icon. For a 256-pixel tile and a 48x32 icon the bounds are (104, 112) to
            // (152, 144).
            mOfflineTileIcon.setBounds((tileSize - iconWidth) / 2, (tileSize - iconHeight) / 2,
                    (tileSize + iconWidth) / 2, (tileSize + iconHeight) / 2);
            mOfflineTileIcon.draw(canvas);
        }

        // Each caller gets its own bitmap copy, so changes to one drawable never reach the cached
        // bitmap.
        return new BitmapDrawable(mApplicationContext.getResources(),
                Bitmap.createBitmap(mOfflineTile));
    }


    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        protected Drawable loadTile(final MapTileRequestState pState)
            throws CantContinueException {

            TwLog.d(getClass(), "Calling Network Provider");

            Drawable ret = null;

            if (mTileSource == null) {

                return null;
            }

            final NetworkManagerInterface.Status status;

            status = mNetworkManager.getStatus();

            // While disconnected no download is tried: the offline tile goes straight to
            // tileLoaded and the method returns null. A null status falls through to a download
            // attempt.
            if (status != null && status == NetworkManagerInterface.Status.DISCONNECTED) {

                tileLoaded(pState, getOfflineTile());

                return null;
            }


            final MapTile tile = pState.getMapTile();

            final TileRequest urlRequest;

            try {

                URL url = new URL(mTileSource.getTileURLString(tile));

                // The scheme, host and port, and the path are passed to the request.
                urlRequest = new TileRequest(url.getProtocol() + "://" + url.getAuthority(), url.getFile());

            } catch (MalformedURLException e) {

                TwLog.e(getClass(),
                        "Cannot download tiles from this URL:" +
                        mTileSource.getTileURLString(tile), e);

                // A malformed URL aborts this request with CantContinueException rather than
                // counting as a plain miss.
                throw new CantContinueException(e);
            }

            final TileResponse response = mNetworkManager.execute(urlRequest);

            // A missing or failed response counts as a failed load; its exception is logged only
            // at debug level.
            if (response == null || response.requestFailed()) {

                TwLog.d(getClass(), "map tile download failed",
                        response != null ? response.getException() : null);

                return null;
            }

            // Save the data to the filesystem cache
            final InputStream in = response.getStream();
            InputStream inputStream = null;

            try {
                if (mFilesystemCache != null) {
                    // The body is buffered in memory because it is read twice, once by the cache
                    // and once by the decoder. reset() rewinds the byte array stream to position
                    // 0, its initial mark.
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    StreamUtils.copy(in, dataStream);
                    inputStream = new ByteArrayInputStream(dataStream.toByteArray());
                    mFilesystemCache.saveFile(mTileSource, tile, inputStream);
                    inputStream.reset();
                } else {
                    // Without a cache, the response stream is decoded directly in a single pass.
                    inputStream = in;
                }

                ret = mTileSource.getDrawable(inputStream);

            } catch (IOException ex) {

                // Buffering or saving failed before decoding, so ret is still null and the load
                // counts as failed.
                TwLog.e(getClass(), "Could not save tile...", ex);

            } catch (BitmapTileSourceBase.LowMemoryException e) {

                TwLog.e(getClass(), "LowMemoryException while loading tile...");

                throw new CantContinueException(e);

            } finally {

                // The response stream is closed even if buffering failed, and errors while closing
                // are ignored.
                try {
                    in.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
            }

            return ret;

        }
    }
}
