// Stand-in for the vector map SDK (not served): unpacks the map resources archive from the app's
// assets into the map resources folder and tells the listener whether that worked.
package com.skobbler.ngx;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SKPrepareMapTextureThread extends Thread {
    private final Context mContext;
    private final File mMapResourcesDirectory;
    private final String mAssetName;
    private final SKPrepareMapTextureListener mListener;

    public SKPrepareMapTextureThread(Context context, String mapResourcesPath, String assetName,
            SKPrepareMapTextureListener listener) {
        mContext = context;
        mMapResourcesDirectory = new File(mapResourcesPath);
        mAssetName = assetName;
        mListener = listener;
    }

    @Override
    public void run() {
        boolean prepared;
        try (ZipInputStream zip = new ZipInputStream(mContext.getAssets().open(mAssetName))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(mMapResourcesDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    copy(zip, file);
                }
            }
            prepared = true;
        } catch (IOException e) {
            prepared = false;
        }
        mListener.onMapTexturesPrepared(prepared);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
