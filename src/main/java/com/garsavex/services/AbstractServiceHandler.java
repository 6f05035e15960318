package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Abstract class which must be implemented by
 * services to handle incoming requests by methods provided
 * by the abstract service.
 * 
 *
 */
public abstract class AbstractServiceHandler extends Handler {
	/**
	 * The looper decides which thread handleMessage runs on.
	 */
	public AbstractServiceHandler(Looper looper) {
		super(looper);
	}

	@Override
	abstract public void handleMessage(Message msg);
}
