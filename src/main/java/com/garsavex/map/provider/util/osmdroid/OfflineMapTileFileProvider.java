/*
 * Serves map tiles from a local tile directory, reporting the zoom range that is actually on disk
 * instead of the tile source's full range. Each limit is worked out on first call by probing zoom
 * levels 0 to 22 for an existing directory, then cached. If no directory is found, the limit falls
 * back to the tile source's own value.
 */
package com.garsavex.map.provider.util.osmdroid;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider of local file system cache
 *
 *
 */
public class OfflineMapTileFileProvider extends MapTileFileProvider {

    /**
     * -1 means not yet computed; after the first getter call each field keeps its value for the
     * life of the provider.
     */
    private int mMaximumZoomLevel = -1;
    private int mMinimumZoomLevel = -1;

    public OfflineMapTileFileProvider(final File pDirectory, final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource){
        super(pDirectory, pRegisterReceiver, pTileSource);
    }
    public OfflineMapTileFileProvider(final File pDirectory, final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource, final long pMaximumCachedFileAge){
        super(pDirectory, pRegisterReceiver, pTileSource, pMaximumCachedFileAge);
    }


    @Override
    public int getMinimumZoomLevel() {
        if ( mMinimumZoomLevel < 0 ){

            // lowest zoom level whose directory exists in the cache
            for ( int z = 0; z <= 22; z++ ){

                // Fixed tile coordinates only build a path; just the directories above the tile
                // file are tested.
                final MapTile tile = new MapTile(z, 42, 42);
                final File file = new File(mDirectory,mTileSource.getTileRelativeFilenameString(tile));

                // Two levels up from the tile file, the directory for that zoom level under the
                // cache root.
                final File parent = file.getParentFile().getParentFile();
                if (parent.isDirectory() && parent.exists()){
                    mMinimumZoomLevel = z;
                    break;
                }
            }

            // An empty cache falls back to the tile source minimum, so the result is never
            // negative.
            if (mMinimumZoomLevel < 0)
                mMinimumZoomLevel = mTileSource.getMinimumZoomLevel();
        }

        return mMinimumZoomLevel;
    }


    @Override
    public int getMaximumZoomLevel() {
        if (mMaximumZoomLevel < 0) {

            // highest zoom level whose directory exists in the cache
            for (int z = 22; z >= 0; z--) {

                final MapTile tile = new MapTile(z, 42, 42);
                final File file = new File(mDirectory, mTileSource.getTileRelativeFilenameString(tile));

                final File parent = file.getParentFile().getParentFile();
                if (parent.isDirectory() && parent.exists()) {
                    mMaximumZoomLevel = z;
                    break;
                }
            }

            if (mMaximumZoomLevel < 0)
                mMaximumZoomLevel = mTileSource.getMaximumZoomLevel();
        }

        return mMaximumZoomLevel;
    }

}
