/*
 * Base for requests that upload one file as a multipart POST. Subclasses supply the response type
 * and the API method. buildMethod wraps the file in a FileBody under a configurable form field
 * name and content type, then applies the shared headers. The constructors mirror APIRequest's,
 * with or without a language and an object id.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public abstract class FileUploadRequest<T extends APIResponse> extends APIRequest<T> {
    public static final String MIME_APPLICATION_BINARY = "application/octet-stream";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";

    private static final long serialVersionUID = -1921150590764810945L;
    /**
     * Not checked here; the file is only wrapped when buildMethod runs.
     */
    private File mFile;
    /**
     * Defaults to generic binary; setContentType can switch it to MIME_IMAGE_JPEG or another type,
     * as long as that happens before buildMethod runs.
     */
    private String mContentType = MIME_APPLICATION_BINARY;
    private String mParamName = "FileData";

    public FileUploadRequest(Context context, File file) {
        super(context);
        mFile = file;
    }

    public FileUploadRequest(Context context, String objectId, File file) {
        super(context, objectId);
        mFile = file;
    }

    public FileUploadRequest(final Context context, final Language language, final File file) {
        super(context, language);
        mFile = file;
    }

    public FileUploadRequest(final Context context, final Language language, final String objectId, final File file) {
        super(context, language, objectId);
        mFile = file;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        final HttpPost method = new HttpPost(build());

        final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart(mParamName, new FileBody(mFile, mContentType));

        method.setEntity(entity);
        // Headers are applied after the entity is set, on the same method object that is returned.
        setHeaders(method);
        return method;
    }

    public void setContentType(final String contentType) {
        mContentType = contentType;
    }

    public String getParamName() {
        return mParamName;
    }

    public void setParamName(final String paramName) {
        mParamName = paramName;
    }

}
