/*
 * Writes downloaded tiles into a file-system cache under one root folder, at the tile source's
 * relative path for each tile. Saving makes the parent directory, waits once if it has not
 * appeared, then copies the stream through a buffered file stream. The method returns false on any
 * failure and true once the copy completes.
 */
package com.garsavex.map.provider.util.osmdroid;

import com.garsavex.helpers.StorageHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class TileWriter implements IFilesystemCache {
    private File mDirectory = null;

    public TileWriter(File folder) {

        mDirectory = folder;
    }

    @Override
    public synchronized boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream pStream) {

        // stream is source with data and is open for reading
        // dest is where to write it. mDirectory is the base
        final File file = new File(mDirectory, pTileSource.getTileRelativeFilenameString(pTile));

        StorageHelper.createParentDir(file);
        final File parent = file.getParentFile();

        // If the directory is still missing, waits 500 ms once and gives up with false if it has
        // not appeared by then.
        if (!parent.exists()) {

            // give the directory creation a moment before giving up
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            if (!parent.exists()) {
                return false;
            }
        }

        BufferedOutputStream outputStream = null;

        try {
            // The output stream is closed in the finally block even when the copy fails, but the
            // input stream is left for the caller to close.
            outputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()), StreamUtils.IO_BUFFER_SIZE);
            StreamUtils.copy(pStream, outputStream);
        } catch (final IOException e) {
            // Any I/O failure, including one partway through the copy, reports false.
            return false;
        } finally {
            if (outputStream != null)
                StreamUtils.closeStream(outputStream);
        }

        return true;
    }
}
