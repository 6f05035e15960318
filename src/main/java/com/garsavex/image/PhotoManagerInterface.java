package com.garsavex.image;

import android.content.Context;
import android.widget.ImageView;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contract for loading, downloading and resizing images. The fetch methods download into local
 * files, and the decorate methods fill ImageViews from a local file or a remote url.
 */
public interface PhotoManagerInterface {

    void decorateChapter(final Context context, final ImageView imageView, Language lang,
                         int guideId, int chapterId, ImageFormat format, int fallbackDrawableId);

    void decorateAsync (final Context context, final ImageView imageView, String src,
                        ImageFormat format, int placeholder) throws Exception;

    void decorateAsync(Context context, ImageView imageView, int locationId,
                       ImageFormat format, int placeholder);

    /**
     * Returns false when a download for the same cover file is already running.
     */
    boolean fetchCoverAsyncIfModified(Context context, int guideId, ImageFormat format, final Callable callback);

    /**
     * Returns false only when a request for the same file is already running. If the file already
     * exists, it returns true without any request.
     */
    boolean fetchAsync(Context context, int locationId, ImageFormat format, final Callable callback);

    boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat format, final Callable callback);

    boolean fetch(Context context, int locationId, ImageFormat format) throws IOException;

    boolean fetchIfModified(Context context, int locationId, ImageFormat format) throws IOException;

    /**
     * Returns the file path, or null if a needed download produced no data.
     */
    File fetchMedia(Context context, int mediaId, ImageFormat format) throws IOException;

    File fetchMedia(Context context, String src, ImageFormat format) throws IOException, NoSuchAlgorithmException;

    void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId, int mediaId, ImageFormat format);

    void fetchMediaAsync(Context context, int mediaId, ImageFormat format);

    /**
     * @return best image format for display in a gallery with full screen size
     */
    ImageFormat getGalleryImageFormat();

    /**
     * @return best image format to display in a standard size location card
     */
    ImageFormat getStandardCardImageFormat();

    /**
     * @return image format to display in a small location card
     */
    ImageFormat getSmallCardImageFormat();

    /**
     * @return best image format to display in a cover scenario (guide cover etc.)
     */
    ImageFormat getCoverFormat();

    /**
     * Resizes the given photo to the target format
     *
     * @throws IOException if the target photo cannot be written
     */
    void resize(File photo, File targetPhoto, ImageFormat targetFormat) throws IOException;

    /**
     * Cancels the tracked single-image downloads. List downloads are not affected.
     */
    void clearDownloadQueue(Context context);

    ListDownload startListDownload(Context context, List<? extends Location> entityList, ImageFormat format);

    void stopListDownload(ListDownload listDownload);


    /**
     * Handle for a background list download. stop() ends it before its next item.
     */
    public abstract static class ListDownload {
        protected abstract void stop();
    }

}
