/*
 * Builds the form POST that asks the server to create a voucher, or only to preview one, and pairs
 * it with CreateVoucherResponse. Callers set the preview flag and the gifter e-mail before
 * buildMethod runs, because the check and the form parameters read those fields at that moment.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CreateVoucherRequest extends APIRequest<CreateVoucherResponse> {
    /**
     * Defaults to false, so a request creates a real voucher unless setPreview(true) is called.
     */
    private boolean mPreview;
    private String mGifterEmail;

    public CreateVoucherRequest(final Context context, final Language language) {
        super(context, language);
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        final HttpPostFormRequestBuilder requestBuilder = new HttpPostFormRequestBuilder(build());
        // A real creation needs a sender address, but a preview request may go without one; the
        // exception is thrown before any parameter is added.
        if (!mPreview && (mGifterEmail == null || mGifterEmail.isEmpty())) {
            throw new IllegalStateException("The gifter e-mail must not be null or empty!");
        }
        requestBuilder.addParameter("from_email", mGifterEmail);
        // The flag is sent as 1 or 0.
        requestBuilder.addParameter("preview", mPreview ? 1 : 0);
        return requestBuilder.build();
    }

    @Override
    public CreateVoucherResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new CreateVoucherResponse(this, httpResponse, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_create_voucher;
    }

    public void setPreview(final boolean preview) {
        mPreview = preview;
    }

    public void setGifterEmail(final String gifterEmail) {
        this.mGifterEmail = gifterEmail;
    }

    /**
     * CreateVoucherResponse reads this in its constructor, so the response records which mode it
     * answers.
     */
    public boolean isPreview() {
        return mPreview;
    }
}
