/*
 * Resolves images for locations, guides, packages, chapters and external sources to a local file
 * or a remote URL, shows them in an ImageView through Glide, and downloads them into the file
 * paths that StorageHelper prepares. Downloads run either on the calling thread through
 * NetworkManager.execute or on NetworkManager.executeAsync, where FetchImageConnectionListener
 * writes the file and then runs the caller's Callable. The single instance keeps
 * mRunningRequestsMap so that two async location or cover fetches never target the same file at
 * once. Entries are added under the instance monitor and removed by the listener under that same
 * monitor; clearDownloadQueue cancels and drops every entry. Format selection compares display
 * metrics with each format's expected size, and resize writes a scaled JPEG copy of a photo.
 */
package com.garsavex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.ExtImageRequest;
import com.garsavex.network.api.GuideCoverImageRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.ImageResponse;
import com.garsavex.network.api.LocationImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Singleton reached through getInstance; the instance itself is the lock that guards
 * mRunningRequestsMap for its synchronized methods and for the listener's synchronized blocks.
 */
public class PhotoManager implements PhotoManagerInterface {


    // running requests, keyed by the absolute path of the target file
    private Map<String, APIRequest> mRunningRequestsMap = new HashMap<String, APIRequest>();
    /**
     * Private, so LazyHolder.INSTANCE is the only instance.
     */
    private PhotoManager() {

    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily and the
     * JVM's class initialisation makes that creation happen once even across threads.
     */
    public static PhotoManagerInterface getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Set the chapter media to the given {@link ImageView}.
     * The file must exist in the file system, otherwise a fallback
     * is loaded.
     */
    @Override
    public void decorateChapter(Context context, ImageView imageView, Language lang, int guideId,
                                int chapterId, ImageFormat format, int fallbackResId) {
        // Glide.with on the application context binds the load to the application lifecycle
        // instead of to an activity.
        context = context.getApplicationContext();
        File target = StorageHelper.prepareChapterMediaPath(context, lang, guideId, chapterId, format);
        // A zero-length file is treated like a missing one, so a download that left an empty file
        // shows the fallback instead of a broken image.
        if (target.exists() && target.length()>0) {
            // The source is already on disk, so Glide's disk cache is turned off; the fallback
            // also serves as the placeholder while decoding.
            Glide.with(context)
                    .load(target)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(fallbackResId)
                    .into(imageView);

        } else {
            // No network load happens here; the chapter file is filled by fetchChapterMediaAsync,
            // which writes to the same prepared path.
            imageView.setImageResource(fallbackResId);
        }

    }

    /**
     * @return the local image path of a location if the file exists, otherwise the remote image url
     * (or an empty string if the url could not be built).
     */
    public static String getLocationImagePath(Context context, int locationId, ImageFormat format) {

        // The result may be null, which the next check handles by falling back to the remote URL.
        File imageFile = StorageHelper.preparePhotoPath(context, locationId, format);

        String imagePath = "";

        // Only existence is checked here, so an empty local file still yields its local path.
        if(imageFile != null && imageFile.exists()) {

            imagePath = imageFile.getAbsolutePath();

        } else {

            // A MalformedURLException is swallowed without logging and the empty string is
            // returned.
            try {
                LocationImageRequest request = new LocationImageRequest(context.getApplicationContext(), locationId, format);
                imagePath = request.build();
            } catch (MalformedURLException e) {}
        }



        return imagePath;
    }

    /**
     * @return the remote cover image url of a guide, or an empty string if the url could not be built.
     */
    public static String getGuideCoverImagePath(Context context, int guideId) {

        String imagePath = "";

        try {
            // getCoverFormat can yield null, for example on a memory-constrained device, because
            // its fallback format is null.
            GuideCoverImageRequest request = new GuideCoverImageRequest(context.getApplicationContext(), guideId, getInstance().getCoverFormat());
            imagePath = request.build();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return imagePath;
    }

    public static String getPackageCoverImageUrl(Context context, long coverMediaId) {

        // Passes the device-dependent cover format, so the URL differs between devices with
        // different display widths.
        return getPackageImageUrl(context, coverMediaId, getInstance().getCoverFormat());
    }

    /**
     * Builds the image url for the given media ID.
     *
     * @return the image url, or an empty string if the media ID is 0 or the url could not be built
     */
    public static String getPackageImageUrl(Context context, long coverMediaId, ImageFormat format) {

        String imagePath = "";

        // A media ID of 0 means there is nothing to request, so only a log line is written and the
        // empty string is returned.
        if(coverMediaId == 0) {
            TwLog.i(PhotoManager.class, "Package cover media ID is 0, could not create image url!");
        } else {
            try {
                ImageRequest request = new ImageRequest(context.getApplicationContext(), coverMediaId, format);
                imagePath = request.build();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return imagePath;
    }

    public static String getPackageCardImageUrl(Context context, long coverMediaId) {
        // The card format is either F600x400 or F300x200, chosen by getImageFormat from the
        // display width and memory state.
        return getPackageImageUrl(context, coverMediaId, getInstance().getStandardCardImageFormat());
    }

    /**
     * Build the format for an external image url.
     *
     * @return a url built with the source and the forwarded image format, or the source if that fails.
     */
    public static String getFormattedExternalImageUrl(Context context, String src, ImageFormat format) {
        // When building fails, the untouched src is returned, so callers always get a usable
        // string.
        try {
            src = new ExtImageRequest(context.getApplicationContext(), src, format).build();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return src;
    }

    public static DiskCacheStrategy getDiskCacheStrategy(String target) {

        // An existing local file needs no disk caching (NONE), while a remote target lets Glide
        // cache the downloaded original data (SOURCE).
        return new File(target).exists()
                ? DiskCacheStrategy.NONE
                : DiskCacheStrategy.SOURCE;
    }

    /**
     * Set the location image to the given {@link ImageView}.
     * The local file is used if it exists, otherwise the image is loaded from the remote url.
     */
    @Override
    public void decorateAsync(Context context, final ImageView imageView, int garsavexLocationId,
                              ImageFormat format, int placeholder) {

        context = context.getApplicationContext();
        File imageFile = StorageHelper.preparePhotoPath(context, garsavexLocationId, format);


        // Glide loads asynchronously, so the measured time covers path preparation and queuing the
        // request, not the download.
        long start = System.currentTimeMillis();
        // A null path, a missing file or an empty file all count as not downloaded and lead to the
        // remote URL.
        if (imageFile==null || !imageFile.exists() || imageFile.length()<=0)  {

            LocationImageRequest request = new LocationImageRequest(context, garsavexLocationId, format);
            try {
                // If the URL cannot be built, the exception is only printed and the ImageView is
                // left as it was, without even the placeholder.
                URL imageUrl = new URL(request.build());

                Glide.with(context)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .crossFade()
                        .placeholder(placeholder)
                        .into(imageView);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            Glide.with(context)
                    .load(imageFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .crossFade()
                    .placeholder(placeholder)
                    .into(imageView);

        }
        long diff = System.currentTimeMillis() - start;
        // The class name is used as the log tag.
        TwLog.i(getClass(), "decorateAsync for location id: " + garsavexLocationId + " took " + diff + " ms");
    }

    /**
     * Set the external image to the given {@link ImageView}.
     * The local file is used if it exists, otherwise the image is loaded from the remote url.
     */
    @Override
    public void decorateAsync(Context context, final ImageView imageView, String src, ImageFormat imageFormat,
                              int placeholder) throws Exception {

        context = context.getApplicationContext();
        File localFile = StorageHelper.preparePhotoPath(context, src, imageFormat);

        // Same rule as the location variant: a missing or empty file means the image comes from
        // the remote URL.
        if (!localFile.exists() || localFile.length()<=0)  {

            ExtImageRequest request = new ExtImageRequest(context, src, imageFormat);
            // A MalformedURLException here is not caught and reaches the caller through the
            // declared throws Exception.
            URL url = new URL(request.build());

            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .placeholder(placeholder)
                    .into(imageView);

        } else {
            Glide.with(context)
                    .load(localFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .crossFade()
                    .placeholder(placeholder)
                    .into(imageView);
        }
    }

    /**
     * Always sends a conditional request carrying the file's last-modified time; for a missing
     * file File.lastModified returns 0. Returns true only when a new request was queued, and false
     * when one is already running for this file or the path is null.
     */
    @Override
    public synchronized boolean fetchCoverAsyncIfModified(Context context, int guideId, ImageFormat format, final Callable callback) {

        context = context.getApplicationContext();
        File path = StorageHelper.preparePhotoPath(context, guideId, format);

        boolean fetchAsyncStarted = false;
        // Because the method is synchronized on the instance, the check and the put below cannot
        // interleave with fetchAsync or with a listener removing an entry.
        if (path != null && !mRunningRequestsMap.keySet().contains(path.getAbsolutePath())) {

            TwLog.i(this.getClass(), "file last modified: " + path.lastModified());
            // This check-then-put on the shared map is guarded by the same monitor as fetchAsync.
            GuideCoverImageRequest request = new GuideCoverImageRequest(context, guideId, format, path.lastModified());
            // The entry is added before the request is queued; a listener that fires at once
            // blocks on the monitor until this method returns, so its removal always follows this
            // put.
            mRunningRequestsMap.put(path.getAbsolutePath(), request);
            // The listener writes the file on a 200, keeps it on a 304, and calls back in every
            // case.
            NetworkManager.getInstance().executeAsync(request, new FetchImageConnectionListener(callback, path, this));
            fetchAsyncStarted = true;
        }

        return fetchAsyncStarted;
    }

    @Override
    public boolean fetchAsync(Context context, int locationId, ImageFormat format, final Callable callback) {
        // Downloads only when the file is missing or empty.
        return fetchAsync(context, locationId, format, callback, false);
    }

    @Override
    public boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat format, final Callable callback) {
        // Always sends a conditional request, even when the file already exists.
        return fetchAsync(context, locationId, format, callback, true);
    }

    // returns false only if a request for the same file is already running
    private synchronized boolean fetchAsync(Context context, int locationId, ImageFormat format, final Callable callback, boolean checkIfModifiedOnly) {

        context = context.getApplicationContext();
        File path = StorageHelper.preparePhotoPath(context, locationId, format);

        // Starts as true, so a call that needs no download also returns true: for example, an
        // existing non-empty file with checkIfModifiedOnly false skips the request and still
        // reports true.
        boolean fetchAsyncStarted = true;
        // With checkIfModifiedOnly set, an existing file is requested again so the server can
        // report a change; otherwise only a missing or empty file is fetched. A null path skips
        // everything.
        if (path != null && (!path.exists() || path.length() == 0 || checkIfModifiedOnly)) {

            if (!mRunningRequestsMap.keySet().contains(path.getAbsolutePath())) {

                LocationImageRequest request;

                // The file's timestamp goes into the request; the listener treats a 304 reply as
                // not modified and leaves the file untouched.
                if(checkIfModifiedOnly) {
                    TwLog.i(this.getClass(), "file last modified: " + path.lastModified());
                    request = new LocationImageRequest(context, locationId, format, path.lastModified());
                } else {
                    request = new LocationImageRequest(context, locationId, format);
                }

                // Registered under the monitor before queuing, for the same ordering reason as in
                // fetchCoverAsyncIfModified.
                mRunningRequestsMap.put(path.getAbsolutePath(), request);
                NetworkManager.getInstance().executeAsync(request, new FetchImageConnectionListener(callback, path, this));
            } else {
                fetchAsyncStarted = false;
            }

        }

        return fetchAsyncStarted;
    }

    /**
     * Blocks the calling thread and neither reads nor updates mRunningRequestsMap, so it can run
     * alongside an async fetch of the same file. Returns true only when a new file was written.
     */
    private boolean fetch(Context context, int locationId, ImageFormat format, boolean checkIfModifiedOnly) throws IOException {

        context = context.getApplicationContext();
        File path = StorageHelper.preparePhotoPath(context, locationId, format);


        if (path != null && (!path.exists() || path.length() == 0 || checkIfModifiedOnly)) {

            ImageResponse response;

            LocationImageRequest request;

            if(checkIfModifiedOnly) {
                TwLog.i(this.getClass(), "file last modified: " + path.lastModified());
                request = new LocationImageRequest(context, locationId, format, path.lastModified());
            } else {
                request = new LocationImageRequest(context, locationId, format);
            }

            // Blocking call; the code that follows uses the response without a null check.
            response = NetworkManager.getInstance().execute(request);

            // The status is logged. The file is written only for a 200 with a body, so a 304
            // leaves the file as it is.
            if(response.getHttpResponse().getStatusLine().getStatusCode() == 200) {
                TwLog.i(this.getClass(), "HttpStatus: 200 OK");
            } else if(response.getHttpResponse().getStatusLine().getStatusCode() == 304) {
                TwLog.i(this.getClass(), "HttpStatus: 304: Image not modified!");
            } else {
                TwLog.i(this.getClass(), "HttpStatus: " + response.getHttpResponse().getStatusLine().getStatusCode());
            }
            // Both a positive content length and a 200 are required, so a 304 or an empty body
            // leaves the existing file as it is and returns false.
            if (response.getContentLength()>0 && response.getHttpResponse().getStatusLine().getStatusCode() == 200) {
                StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null, null);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean fetch(Context context, int locationId, ImageFormat format) throws IOException {

        // Returns false when the file is already present, since no request is made.
        return fetch(context, locationId, format, false);
    }

    @Override
    public boolean fetchIfModified(Context context, int locationId, ImageFormat format) throws IOException {

        // Returns false for a 304, so true means the stored image was replaced.
        return fetch(context, locationId, format, true);
    }

    /**
     * Returns the existing path if the file is already present, the freshly written path after a
     * successful download, and null when the download fails. A null path also ends with null,
     * because no check runs and path itself is returned.
     */
    @Override
    public File fetchMedia(Context context, int mediaId, ImageFormat format) throws IOException {

        context = context.getApplicationContext();

        File path = StorageHelper.prepareMediaPath(context, mediaId, format);


        boolean checkPerformed = false;
        // A zero-length file counts as missing and is downloaded again.
        if (path != null && (!path.exists() || path.length()==0)) {
            checkPerformed = true;
        }

        if (checkPerformed) {
            ImageRequest request = new ImageRequest(context, mediaId, format);
            ImageResponse response = NetworkManager.getInstance().execute(request);
            // isHttpStatusOk and a positive length must both hold before anything is written;
            // otherwise the method falls through to return null.
            if (response != null && response.getContentLength()>0 && response.isHttpStatusOk()) {
                StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null, null);
                return path;
            }
        }

        // a failed download returns null, an already existing file returns its path
        return checkPerformed ? null : path;
    }

    @Override
    public File fetchMedia(Context context, String src, ImageFormat format) throws IOException,
            NoSuchAlgorithmException {

        context = context.getApplicationContext();

        // The local file name is derived from the external src and format through StorageHelper.
        File path = StorageHelper.preparePhotoPath(context, src, format);


        boolean checkPerformed = false;
        if (path != null && (!path.exists() || path.length()==0)) {
            checkPerformed = true;
        }

        if (checkPerformed) {
            ExtImageRequest request = new ExtImageRequest(context, src, format);
            ImageResponse response = NetworkManager.getInstance().execute(request);
            // Same acceptance rule as the media-ID variant: positive length and an OK status.
            if (response != null && response.getContentLength()>0 && response.isHttpStatusOk()) {
                StorageHelper.writeInputStreamToFile(response.getStream(), path, response.getContentLength(), null, 0, null, null);
                return path;
            }
        }

        // a failed download returns null, an already existing file returns its path
        return checkPerformed ? null : path;
    }

    @Override
    public void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId, int mediaId, ImageFormat format) {

        // Targets the same path that decorateChapter reads, so a finished download is picked up by
        // the next decorateChapter call.
        File path = StorageHelper.prepareChapterMediaPath(context, language, guideId, chapterId, format);
        fetchMediaIntoFileAsync(context, mediaId, format, path);
    }

    @Override
    public void fetchMediaAsync(Context context, int mediaId, ImageFormat format) {

        File path = StorageHelper.prepareMediaPath(context, mediaId, format);
        // Targets the path that fetchMedia(Context, int, ImageFormat) checks, so both share one
        // stored file per media ID and format.
        fetchMediaIntoFileAsync(context, mediaId, format, path);
    }

    /**
     * Fire-and-forget: it has no callback, no entry in mRunningRequestsMap and no return value, so
     * two calls for the same target each start a request. An existing non-empty target means
     * nothing is sent.
     */
    private void fetchMediaIntoFileAsync(Context context, int mediaId, ImageFormat format, final File target) {

        context = context.getApplicationContext();

        boolean checkPerformed = false;
        if (target != null && (!target.exists() || target.length()==0)) {
            checkPerformed = true;
        }

        if (checkPerformed) {

            ImageRequest request = new ImageRequest(context, mediaId, format);
            // The listener only acts on finish and error; start and cancel are ignored.
            NetworkManager.getInstance().executeAsync(request, new ConnectionListener<ImageResponse>() {

                @Override
                public void onStart(Request<ImageResponse> request) {
                    // do nothing
                }

                @Override
                public void onCancel(Request<ImageResponse> request) {
                    // do nothing
                }

                @Override
                public void onError(Request<ImageResponse> request, Exception e) {
                    // Inside the anonymous class, getClass() returns the anonymous listener class,
                    // which becomes the log tag.
                    TwLog.e(getClass(), "Media fetch request failed", e);
                }

                @Override
                public void onFinish(Request<ImageResponse> request, ImageResponse response) {
                    // Writes only when the response exists, has a positive length and an OK
                    // status; anything else is dropped without a log line.
                    if (response != null && response.getContentLength()>0 && response.isHttpStatusOk()) {
                        try {
                            StorageHelper.writeInputStreamToFile(response.getStream(), target, response.getContentLength(), null, 0, null, null);
                        } catch (IOException e) {
                            // A write failure is logged, not rethrown, since no caller is waiting
                            // on this download.
                            TwLog.e(getClass(), "Media fetch request failed", e);
                        }
                    }
                }
            });
        }
    }

    private Drawable loadFromPath(File photo) {
        try {
            Drawable drawable = Drawable.createFromPath(photo.getAbsolutePath());
            // Deleting an undecodable file makes it count as missing, so a later fetch or
            // fetchMedia downloads it again.
            if (drawable==null && photo.exists()) {
                photo.delete();
            }
        } catch (Throwable t) {
            TwLog.e(getClass(), "could not create photo " + photo.getAbsolutePath(), t);
            if (photo.exists()) {
                if (!photo.delete()) {
                }
            }
        }
        return null;
    }

    @Override
    public ImageFormat getGalleryImageFormat() {
        return getImageFormat(null, ImageFormat.F600x400);
    }

    @Override
    public ImageFormat getStandardCardImageFormat() {
        return getImageFormat(ImageFormat.F600x400, ImageFormat.F300x200);
    }

    @Override
    public ImageFormat getSmallCardImageFormat() {
        return ImageFormat.F300x200;
    }

    @Override
    public ImageFormat getCoverFormat() {
        // The fallback is null, so a memory-constrained device, or a narrow non-tablet display,
        // gets null from this method.
        return getImageFormat(ImageFormat.F891x1584, null);
    }

    /**
     * Checks the device-resolution, if the high-resolution-format may be taken.
     *
     * @param highResFormat the high-resolution format, which will be chosen
     *                      if the device resolution is high enough, may be null if no high-res variant should be chosen
     * @param lowResFormat  the fallback-format if the device resolution is too low for the
     *                      high-resolution format
     */
    private static ImageFormat getImageFormat(ImageFormat highResFormat, ImageFormat lowResFormat) {
        // System resources give the display metrics without needing a Context, which is why the
        // format getters take no arguments.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        // memory constrained devices always take the fallback
        if (DeviceInfo.IS_MEMORY_CONSTRAINED) {
            return lowResFormat;
        }

        // A null high-res format skips the width test entirely, so on a device that is not
        // memory-constrained the method returns that null.
        if (highResFormat != null && displayMetrics.widthPixels < highResFormat.getExpectedWidth()) {
            // the device resolution is less than the targeted high-res-format
            // use the fallback
            // unless the form factor is TABLET
            if (DeviceInfo.getFormFactor() != FormFactor.TABLET) {
                return lowResFormat;
            }
        }

        return highResFormat;
    }

    @Override
    public void resize(File photo, File targetPhoto, ImageFormat targetFormat) throws IOException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // decode only the bounds first to determine the sample size
        BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        // Taking the smaller ratio below keeps both decoded sides at or above the target, and the
        // lower bound of 1 avoids a sample size of 0 for small sources.
        float scaleX = Math.max(1.0f, options.outWidth / targetFormat.getExpectedWidth());
        float scaleY = Math.max(1.0f, options.outHeight / targetFormat.getExpectedHeight());
        float scale = Math.min(scaleX, scaleY);
        // BitmapFactory rounds inSampleSize down to a power of two: a 1800x1600 source for a
        // 600x400 target gives ratios 3 and 4, so 3 is requested and the decoder uses 2, yielding
        // 900x800.
        options.inSampleSize = (int) scale;
        options.inJustDecodeBounds = false;

        TwLog.d(getClass(), "resize | reading src photo " + options.outWidth + "x" + options.outHeight + " with scale factor " + options.inSampleSize);
        Bitmap src = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);

        // then scale to the desired dimensions, so that both sides cover the target format
        float targetWidth, targetHeight;
        // Continuing that example: 600/900 ≈ 0.667 and 400/800 = 0.5; the larger one is kept, so
        // the result is about 600x533, covering the target without cropping. A source smaller than
        // the target is upscaled here.
        scaleX = (float) targetFormat.getExpectedWidth() / src.getWidth();
        scaleY = (float) targetFormat.getExpectedHeight() / src.getHeight();
        scale = Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        targetWidth = scale * src.getWidth();
        targetHeight = scale * src.getHeight();
        TwLog.d(getClass(), "resize | scaled foto to " + (int) targetWidth + "x" + (int) targetHeight + " with scale factor " + scale);
        // The output keeps the source's aspect ratio, so only one side usually matches the target
        // format exactly.
        Bitmap dst = Bitmap.createBitmap((int) targetWidth, (int) targetHeight, src.getConfig());
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, matrix, null);

        // now finally write the result
        FileOutputStream out = new FileOutputStream(targetPhoto);
        try {
            TwLog.d(getClass(), "writing resized image to " + targetPhoto.getAbsolutePath());
            // Always written as JPEG at quality 100, whatever the target file's name.
            dst.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            // The stream is closed even when compress throws, and the IOException then reaches the
            // caller.
            out.close();
        }
        return;
    }

    @Override
    public synchronized void clearDownloadQueue(Context context) {
        NetworkManager nManager = NetworkManager.getInstance();
        // The values are copied first: cancel may call onCancel on this same thread, and the
        // reentrant monitor would let it remove entries during the iteration.
        for(APIRequest request : new ArrayList<APIRequest>(mRunningRequestsMap.values())) {
            nManager.cancel(request);
        }
        // Clearing also drops entries whose cancel produced no callback, so new fetches for those
        // files can start at once.
        mRunningRequestsMap.clear();
    }

    @Override
    public PhotoManagerInterface.ListDownload startListDownload(Context context,
                                                                List<? extends Location> entityList, ImageFormat format) {
        // Each list download gets its own new thread; the returned object is the handle
        // stopListDownload needs.
        BackgroundListDownload download = new BackgroundListDownload(context.getApplicationContext(), entityList, format);
        new Thread(download).start();
        return download;
    }

    @Override
    public void stopListDownload(PhotoManagerInterface.ListDownload listDownload) {
        // Only raises a flag; the image currently being fetched still completes.
        listDownload.stop();
    }

    /**
     * A non-static inner class, so it can call the enclosing manager's synchronous fetch and
     * fetchMedia.
     */
    private final class BackgroundListDownload extends PhotoManagerInterface.ListDownload implements Runnable {

        private Context mContext;
        private ImageFormat mFormat;
        private List<? extends Location> mList = null;
        /**
         * Checked once before each list entry, and set again at the end of run.
         */
        private boolean mStopped = false;

        public BackgroundListDownload(Context context, List<? extends Location> list, ImageFormat format) {
            mList = list;
            mContext = context;
            mFormat = format;
        }

        @Override
        protected void stop() {
            mStopped = true;
        }

        @Override
        public void run() {

            for (Location locationEntity : mList) {
                if (mStopped) {
                    return;
                }
                int id = locationEntity.getLocationId();
                try {
                    // Entries below 1000000000 are location images; entries above 1600000000 are
                    // media, so 1600000123 becomes media 123; IDs from 1000000000 to 1600000000
                    // are skipped.
                    if (id < 1000000000) {
                        // get image for provider, but only if this one really has an image
                        if (locationEntity.getHasImage()) {
                            // Uses the non-conditional fetch, so locations that already have a
                            // non-empty file are skipped without a request.
                            PhotoManager.this.fetch(mContext, id, mFormat);
                        }
                    } else if (id > 1600000000) {
                        // ids above this offset refer to media images
                        int mediaId = id - 1600000000;
                        PhotoManager.this.fetchMedia(mContext, mediaId, mFormat);
                    }
                } catch (Exception e) {
                    TwLog.e(this.getClass(), "Could not download image for " + id, e);
                }
            }
            // Marks the download finished, so a later stop has no effect.
            mStopped = true;
        }
    }

    /**
     * Static nested class that carries the manager explicitly, since it has to reach
     * mRunningRequestsMap and lock on the same monitor.
     */
    private static final class FetchImageConnectionListener implements ConnectionListener<ImageResponse> {

        private final Callable mCallback;
        private final File mPath;
        private final PhotoManager mPhotoManager;

        private FetchImageConnectionListener(Callable callback, File path, PhotoManager photoManager) {
            this.mCallback = callback;
            this.mPath = path;
            this.mPhotoManager = photoManager;
        }

        @Override
        synchronized public void onStart(Request<ImageResponse> imageResponseRequest) {
            // nothing to do
        }

        @Override
        synchronized public void onCancel(Request<ImageResponse> imageResponseRequest) {

            // The entry is removed under the manager's monitor, and the callback then runs outside
            // it, so a callback that starts a new fetch does not nest inside this lock.
            synchronized (mPhotoManager) {

                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }

            try {
                // The callback runs on cancel as well as on error and finish, so callers hear
                // about every request they queued.
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Request<ImageResponse> imageResponseRequest, Exception e) {
            TwLog.e(this.getClass(), "Image download failed", e);
            // Removing the entry lets a later fetchAsync for the same file start a new request.
            synchronized (mPhotoManager) {

                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }


            try {
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception callbackException) {
                callbackException.printStackTrace();
            }

        }

        @Override
        public void onFinish(Request<ImageResponse> imageResponseRequest, ImageResponse imageResponse) {
            try {

                // Removed before writing the file, so the map reflects only requests still waiting
                // on the network.
                synchronized (mPhotoManager) {

                    mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());

                }

                // Stays -1 when the response or its status line is missing, which sends control to
                // the failure branch.
                int status = -1;

                if ((imageResponse != null) &&
                        (imageResponse.getHttpResponse() != null) &&
                        (imageResponse.getHttpResponse().getStatusLine() != null)) {

                    status = imageResponse.getHttpResponse().getStatusLine().getStatusCode();
                }

                // Unlike the synchronous fetch, a 200 is written without checking that the content
                // length is positive.
                if (status == 200) {
                    TwLog.i(this.getClass(), "HttpStatus: 200 OK");
                    StorageHelper.writeInputStreamToFile(imageResponse.getStream(), mPath, imageResponse.getContentLength(), null, 0, null, null);
                } else if (status == 304) {
                    TwLog.i(this.getClass(), "HttpStatus: 304: Image not modified!");
                } else {
                    TwLog.e(this.getClass(), String.format("Image download for %s failed!", mPath.getAbsoluteFile()));
                }


            } catch (Exception e) {
                TwLog.e(this.getClass(), "Image download failed", e);
            } finally {
                // Runs in finally, so the caller is notified even when writing throws; callback
                // exceptions are printed and not passed on.
                try {
                    if (mCallback != null) {
                        mCallback.call();
                    }
                } catch (Exception callbackException) {
                    callbackException.printStackTrace();
                }
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class.
     */
    private static final class LazyHolder {
        private static final PhotoManager INSTANCE = new PhotoManager();
    }
}
