package com.garsavex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 
 * Abstract base class for implementing services.
 * Each service must derive from this class to assure 
 * a common behaviour. 
 *
 */
public abstract class AbstractService extends Service {
	/**
	 * The notification manager used when publishing notifications
	 * to the user interface.
	 */
	protected NotificationManager mNotificationMgr = null;

	/* Reference to the service's looper. Realizes thread handling */
	private volatile Looper mServiceLooper = null;
	/* The service implementation serializing queued requests through its thread. */
	private volatile AbstractServiceHandler mServiceHandler = null;

	/**
	 * Determines whether the notification shall be 
	 * displayed in the Android notification bar
	 */
	protected volatile boolean mNotificationBar = false;
	
	/**
	 * Subclasses create their handler in createServiceHandler, which runs during onCreate.
	 */
	public AbstractService() {
		super();
	}

	@Override
	public void onCreate() {
		// Stays null if the system returns no manager; the notification helpers check for this.
		mNotificationMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		
		/* Creates the service thread and starts it. */
		HandlerThread thread = new HandlerThread(getClass().getName(),
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper is called, or no looper exists yet.
		thread.start();

		/*
		 * Get the HandlerThread's looper and uses it for our handler.
		 */
		mServiceLooper = thread.getLooper();
		// Requests run one at a time on the background thread, in queue order.
		mServiceHandler = createServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		if (mServiceLooper != null) {
			// Stops the background thread. Messages still queued are not handled.
			mServiceLooper.quit();
		}
		if (mNotificationMgr != null) {
			// Removes every notification this service has shown.
			mNotificationMgr.cancelAll();
		}
	}

	
	/**
	 * Displays a notification in the notification bar.
	 * @param notificationId 
	 * @param notification 
	 */
	protected void showNotification(int notificationId, Notification notification) {
		if (mNotificationMgr != null) {
			mNotificationMgr.notify(notificationId, notification);
		}
	}
	
	/**
	 * Hides a notification in the notification bar if it exists.
	 * @param notificationId 
	 */
	protected void hideNotification(int notificationId) {
		if (mNotificationMgr != null) {
			mNotificationMgr.cancel(notificationId);
		}
	}
	
	/**
	 * 
	 * @param looper The handler's looper
	 * @return The service handler's implementation
	 */
	protected abstract AbstractServiceHandler createServiceHandler(Looper looper);

	/**
	 * @return The service handler's implementation
	 */
	protected AbstractServiceHandler getServiceHandler() {
		return mServiceHandler;
	}

	/**
	 * Sends a non-persistent result summarizing the state of the current processed unit.
	 * 
	 * @param receiver The handler which receives the progress message. Nothing is sent when <code>receiver == null</code>
	 * @param what The message type
	 * @param pos The first absolute position to measure the progress until the last absolute position is reached.
	 * @param max The last absolute position. No upper boundary is passed when <code>max &lt;= 0</code>.
	 * @param resultContent The content of the progress object.
	 */
	protected void sendProgressMessage(final Handler receiver, final int what, final int pos, final int max, final Object resultContent) {
		if (receiver != null) {
			Message msg = receiver.obtainMessage();
			msg.what = what;
			msg.arg1 = pos;
			// When max is 0 or less, arg2 keeps the value from obtainMessage.
			if (max > 0) {
				msg.arg2 = max;
			}
			msg.obj = resultContent;
			receiver.sendMessage(msg);
		}
	}

	@Override
	abstract public AbstractLocalBinder onBind(Intent intent);

	/**
	 * @return True if the notification shall be displayed in the Android notification bar. Otherwise, false.
	 */
	public boolean isNotificationBar() {
		return mNotificationBar;
	}

	/**
	 * Sets the value which determines whether the notification shall be
	 * displayed in the Android notification bar
	 */
	public void setNotificationBar(boolean pNotificationBar) {
		this.mNotificationBar = pNotificationBar;
	}
}
