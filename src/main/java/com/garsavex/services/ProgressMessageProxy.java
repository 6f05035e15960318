package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The default {@link AbstractServiceHandler}-Implementation 
 * forwards replied progress-message to the caller.
 * 
 *
 */
public class ProgressMessageProxy extends AbstractServiceHandler {
	/**
	 * Only used to forward messages through sendProgressMessage.
	 */
	private AbstractService mService;
	private Handler mProgressReceiver;

	public ProgressMessageProxy(AbstractService aService, Looper looper, Handler aProgressReceiver) {
		super(looper);
		this.mService = aService;
		this.mProgressReceiver = aProgressReceiver;
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs on the service thread. A max of 0 in arg2 is forwarded as having no upper boundary.
		// With a null receiver the message is dropped.
		this.mService.sendProgressMessage(this.mProgressReceiver, msg.what, msg.arg1, msg.arg2,
				msg.obj);
	}

	/**
	 * @return The current progress receiver
	 */
	public Handler getProgressReceiver() {
		return this.mProgressReceiver;
	}

	/**
	 * Sets the progress receiver
	 * 
	 * @param aProgressReceiver
	 */
	public void setProgressReceiver(Handler aProgressReceiver) {
		// Later messages go to the new receiver; a null receiver silences progress.
		this.mProgressReceiver = aProgressReceiver;
	}

}
