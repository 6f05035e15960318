/*
 * Loads map tiles from image files under a directory given at construction, as one module in
 * osmdroid's tile provider chain. The module base runs the loader returned by getTileLoader; each
 * load builds the tile's path from the current tile source, decodes the file and deletes any file
 * that fails to decode. The source is kept in a local field that setTileSource updates, and it
 * also supplies the zoom limits, which fall back to 0 when no source is set.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.graphics.drawable.Drawable;

import com.garsavex.helpers.TwLog;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileFileProvider extends MapTileFilesystemProvider {

    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
            // Without a source no file name can be built, so the load is reported as a miss.
            if (mTileSource == null) {
                return null;
            }

            final File file=mDirectory;
            Drawable returnValue;
            final MapTile tile = pState.getMapTile();

            // no tile file stored for this tile
            final File f = new File(file, mTileSource.getTileRelativeFilenameString(tile));
            if (!f.exists()) {
                return null;
            }

            try {
                returnValue = mTileSource.getDrawable(f.getPath());
            } catch (final BitmapTileSourceBase.LowMemoryException e) {
                TwLog.w(getClass(), "Memory low, cannot load tile! " + tile);
                // Low memory aborts this request with CantContinueException instead of counting it
                // as a plain miss.
                throw new CantContinueException(e);
            }
            if (returnValue == null) {
                // the tile file could not be decoded, remove it
                f.delete();
            }

            return returnValue;
        }
    }

    /**
     * Read by the loader and the zoom getters; while null, every load returns null and both zoom
     * limits are 0.
     */
    protected ITileSource mTileSource=null;
    /**
     * Root directory that the source's relative tile file names are resolved against.
     */
    protected File mDirectory=null;

    public MapTileFileProvider(final File pDirectory,
                               final IRegisterReceiver pRegisterReceiver,
                               final ITileSource aTileSource) {
        super(pRegisterReceiver, aTileSource);
        mDirectory = pDirectory;
        mTileSource = aTileSource;

    }

    public MapTileFileProvider(final File pDirectory,
                               final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource,
                               final long pMaximumCachedFileAge) {
        super(pRegisterReceiver, pTileSource, pMaximumCachedFileAge);
        mDirectory = pDirectory;
        mTileSource = pTileSource;
    }

    /**
     * Set the tile source for this provider.
     */
    @Override
    public void setTileSource(final ITileSource pTileSource) {
        // Keeps the local copy in step with the base class, because the loader and the zoom
        // getters read only this field.
        mTileSource = pTileSource;
        super.setTileSource(pTileSource);
    }

    @Override
    protected Runnable getTileLoader() {

        return new MapTileFileProvider.TileLoader();

    }


    @Override
    public int getMaximumZoomLevel() {
        return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 0;
    }


    @Override
    public int getMinimumZoomLevel() {
        return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0;
    }


}
