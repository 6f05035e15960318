/*
 * Uploads a local file through FileUploadRequest, tagging it with the caller value flash and the
 * location id as text. The content type is fixed to image/jpeg, and ImageUploadResponse handles
 * the reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import java.io.File;

import org.apache.http.HttpResponse;

public class ImageUploadRequest extends FileUploadRequest<ImageUploadResponse> {

	private static final long serialVersionUID = 8178529734044565224L;

	public ImageUploadRequest(Context context, Language language, File path, int locationId) {
		super(context, language, path);
		addQueryParams("caller", "flash");
		addQueryParams("location", Integer.toString(locationId));
		setContentType("image/jpeg");
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_upload_photo;
	}

	@Override
	public ImageUploadResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new ImageUploadResponse(this, httpResponse, e);
	}
}
