/*
 * Connects a client's progress Handler to the download service's binder. Until the binding
 * completes, it holds at most one add request and replays that request once connected.
 */
package com.garsavex.services.download;

import android.os.Handler;

import com.garsavex.models.Guide;
import com.garsavex.services.ServiceBindHelper;

public class DownloadServiceConnection implements ServiceBindHelper.ServiceConnectedCallback<DownloadService.LocalBinder> {
	private Mode mMode = null;
	private DownloadService.LocalBinder mBinder = null;
	private Guide mGuideToAdd = null;
	private final Handler mProgessReceiver;

	public DownloadServiceConnection(Handler handler) {
		mProgessReceiver = handler;
	}

	/**
	 * The Handler is registered before the buffered request is replayed, so early progress reaches
	 * it.
	 */
	public void onConnected(DownloadService.LocalBinder binder) {
		mBinder = binder;
		mBinder.setProgressReceiver(mProgessReceiver);
		if (mGuideToAdd != null) {
			Guide guideToAdd = mGuideToAdd;
			mGuideToAdd = null;
			addGuide(guideToAdd, mMode);
		}
	}

	public void onDisconnect(DownloadService.LocalBinder binder) {
		mBinder = null;
	}

	public void addGuide(Guide guide, Mode mode) {
		if (mBinder != null) {
			mBinder.startDownloadAndImport(guide, mode);
		} else {
			// Only the latest request is held; an earlier unsent guide is overwritten.
			mGuideToAdd  = guide;
			mMode = mode;
		}
	}

    /**
     * With no binder the cancel is dropped, not buffered.
     */
    public void cancelRequest() {
        if (mBinder != null) {
            mBinder.cancelRequest();
        }
    }
}
