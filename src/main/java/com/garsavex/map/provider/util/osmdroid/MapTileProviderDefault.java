/*
 * Builds an osmdroid tile provider array with three modules tried in order: tiles stored in a
 * per-id map directory, tiles cached in its online subdirectory, and network downloads. Downloaded
 * tiles are handed to a TileWriter rooted at that same online subdirectory, which the second
 * module reads. When no source is given, an XYTileSource over the public OpenStreetMap tile server
 * is used, with zoom 0 to 18 and 256-pixel PNG tiles.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.content.Context;

import com.garsavex.helpers.StorageHelper;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderDefault extends MapTileProviderArray implements IMapTileProviderCallback {

    /**
     * The default tile source, based on the Mapnik tiles.
     */
    public static final ITileSource DEFAULT_TILE_SOURCE;
    /**
     * Name of the default tile source.
     */
    public static final String DEFAULT_TILE_SOURCE_NAME = "tiles";
    /**
     * Name of the subdirectory of the map directory that holds tiles cached from downloads.
     */
    public static final String ONLINE_CACHE_DIRECTORY = "online";
    /**
     * The file ending the default source adds to tile file names and URLs.
     */
    public static final String MAP_TILE_SUFFIX = ".png";

    /*************************************************************************************************
     * Constructors & Init
     *************************************************************************************************/

    static {
        // Built once at class load; the source's name is also used in the relative path of its
        // tile files.
        DEFAULT_TILE_SOURCE = new XYTileSource(
                // name
                DEFAULT_TILE_SOURCE_NAME,
                // resource id
                ResourceProxy.string.mapnik,
                //minimum zoom level
                0,
                //maximum zoom level
                18,
                //tile size in native resolution
                256,
                //file type
                MAP_TILE_SUFFIX,

                //base URL
                "http://tile.openstreetmap.org/"
        );
    }

    public MapTileProviderDefault(final Context context, final ITileSource aTileSource, final int id) {

        // Supplies osmdroid's default receiver registrar and network availability check.
        this(context, new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), aTileSource, id);
    }

    public MapTileProviderDefault(final Context context, final int id) {

        this(context, DEFAULT_TILE_SOURCE, id);
    }


    public MapTileProviderDefault(final Context context,
                                  final IRegisterReceiver pRegisterReceiver,
                                  final INetworkAvailablityCheck aNetworkAvailablityCheck,
                                  final ITileSource pTileSource,
                                  final int id) {

        // The modules are added to mTileProviderList after the super call, and their order in that
        // list sets lookup priority.
        super(pTileSource, pRegisterReceiver);

        // Each id gets its own map directory from StorageHelper, and the online cache lives inside
        // it.
        final File offlineCacheDirectory = StorageHelper.getMapPath(context, id);
        final File onlineCacheDirectory = new File(offlineCacheDirectory, ONLINE_CACHE_DIRECTORY);

        final TileWriter writer = new TileWriter(onlineCacheDirectory);

        final MapTileFilesystemProvider offline = new OfflineMapTileFileProvider(offlineCacheDirectory, pRegisterReceiver, pTileSource);

        // Added first, so tiles in the map directory win over cached and downloaded ones.
        mTileProviderList.add(offline);

        final MapTileFilesystemProvider online = new MapTileFileProvider(onlineCacheDirectory, pRegisterReceiver, pTileSource);

        mTileProviderList.add(online);
        // The network module comes last, so it is reached only after both filesystem modules miss.
        mTileProviderList.add(new MapTileNetworkProvider(context, pTileSource, writer, aNetworkAvailablityCheck));
    }
}
