/*
 * Runs guide download and import requests on the service handler's thread and mirrors their
 * progress into a status-bar notification. Requests come from clients through LocalBinder or from
 * start intents that carry a guide and mode as extras. Each request raises a pending-request
 * counter and becomes a Message whose Bundle the handler from createServiceHandler reads. Progress
 * goes through sendProgressMessage, which forwards to the superclass and then refreshes the
 * notification at most about every 5% of progressMax. The ProgressMessageProxy built in onCreate
 * runs on its own background thread and is handed whatever progress Handler a client registers.
 */
package com.garsavex.services.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.RemoteViews;

import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.AbstractService;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends AbstractService {
	public static final String DETAIL_MSG_NO_SPACE_LEFT_ON_DEVICE = "No space left on device";
	
	public static final String MESSAGE_BUNDLE_KEY_GUIDE = "guide";
	public static final String MESSAGE_BUNDLE_KEY_MODE = "mode";
	/**
	 * Uses the same string as MESSAGE_BUNDLE_KEY_GUIDE, so in one Bundle both keys name the same
	 * entry.
	 */
	public static final String MESSAGE_BUNDLE_KEY_MAP_ENTRY = "guide";
	/**
	 * Fraction of progressMax between notification refreshes; with progressMax 200 the step is 10
	 * units.
	 */
	private static final double NOTIFICATION_BAR_UPDATE_RATE = 0.05;
	/**
	 * Created with the service so that onStartCommand can queue requests even when no client has
	 * bound.
	 */
	private LocalBinder mBinder = new LocalBinder();
	/**
	 * Still null when onCreate builds the proxy, so a client's Handler reaches the proxy only
	 * through setProgressReceiver.
	 */
	private Handler mProgressReceiver;
	private ProgressMessageProxy mProgressReceiverProxy;
	/**
	 * One notification object is shared by all guides and is rebuilt whenever it is null.
	 */
	private Notification mNotification;

	/**
	 * Pending requests: incremented in startDownloadAndImport and decremented in onRequestDone,
	 * both inside a lock on this object.
	 */
	private AtomicInteger mCurrentRequestCount = new AtomicInteger(0);
	/**
	 * Step in progress units between notification refreshes; recomputed on every progress message
	 * and reset to 0 when a request finishes.
	 */
	private int mDownloadNotificationBarUpdateThrottle = 0;
	
	/**
	 * Class for clients to access to the service.
	 */
	public class LocalBinder extends AbstractLocalBinder {
		/**
		 * Needs mProgressReceiverProxy, which exists only after onCreate has run.
		 */
		public void setProgressReceiver(Handler progressReceiver) {
			mProgressReceiver = progressReceiver;
			mProgressReceiverProxy.setProgressReceiver(mProgressReceiver);
		}

		/**
		 * The count rises before the message is queued; mode may be null when an intent supplied a
		 * guide but no mode.
		 */
		public void startDownloadAndImport(Guide guide, Mode mode) {
			synchronized (mCurrentRequestCount) {
				mCurrentRequestCount.addAndGet(1);
			}
			
			// sendMessage queues on the handler's looper, so queued requests run one at a time in
			// the order sent.
			Message msg = getServiceHandler().obtainMessage();
			Bundle argumets = new Bundle();
			argumets.putSerializable(MESSAGE_BUNDLE_KEY_GUIDE, guide);
			argumets.putSerializable(MESSAGE_BUNDLE_KEY_MODE, mode);
			msg.obj = argumets;
			getServiceHandler().sendMessage(msg);
			TwLog.i(getClass(), "Sending: " + msg);
		}

		/**
		 * The Bundle carries only the cancel mode and no guide.
		 */
		public void cancelRequest() {
			Message msg = getServiceHandler().obtainMessage();
			Bundle argumets = new Bundle();
			argumets.putSerializable(MESSAGE_BUNDLE_KEY_MODE, Mode.cancel);
			msg.obj = argumets;
			// The cancel is handled right away on the calling thread, not queued: a queued cancel
			// would wait for the very request it is meant to stop.
			getServiceHandler().handleMessage(msg);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A dedicated background-priority thread keeps the proxy's message handling off the main
		// thread.
		HandlerThread progressHandlerThread = new HandlerThread(ProgressMessageProxy.class.getName(),
				Process.THREAD_PRIORITY_BACKGROUND);
		progressHandlerThread.start();
		mProgressReceiverProxy = new ProgressMessageProxy(this, progressHandlerThread.getLooper(), mProgressReceiver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TwLog.i(getClass(), "Starting DownloadService #" + startId + ": " + (intent != null ? intent.getExtras() : null));
		// A null intent is ignored, and so is an intent without a guide extra.
		if (intent != null) {
			Guide guide = (Guide) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_GUIDE);
			Mode mode = (Mode) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_MODE);
			if (guide != null) {
				mBinder.startDownloadAndImport(guide, mode);
			}
		}
		// If the process is killed, Android restarts the service and redelivers the intents it had
		// not finished.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Every bind returns the same binder, so all clients share one progress receiver.
	 */
	public AbstractLocalBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	protected AbstractServiceHandler createServiceHandler(Looper serviceLooper) {
		return new DownloadServiceHandler(serviceLooper, this);
	}

	/**
	 * The throttle reset and the decrement happen under the same lock that startDownloadAndImport
	 * holds while incrementing.
	 */
	protected void onRequestDone(Message msg) {
		synchronized (mCurrentRequestCount) {
			mDownloadNotificationBarUpdateThrottle = 0;
			if ( mCurrentRequestCount.addAndGet(-1) == 0) {
			}
		}
	}
	
	/**
	 * Example with progressMax 200, step 10: progress 37 gives 37 % 10 = 7 and 37 < 200, so it is
	 * skipped. Progress 40 and progress 200 refresh. With progressMax 10 the step is (int) 0.5 =
	 * 0, so every message refreshes. Errors from forwarding or from the notification are logged
	 * and not rethrown.
	 */
	protected void sendProgressMessage(Handler target, int type, int progress, int progressMax, Object param) {
		try {
			super.sendProgressMessage(target, type, progress, progressMax, param);

			mDownloadNotificationBarUpdateThrottle = (int) (progressMax * NOTIFICATION_BAR_UPDATE_RATE);
			boolean updateNotificationBar = false;
			if (mDownloadNotificationBarUpdateThrottle > 0) {
				if (progress % mDownloadNotificationBarUpdateThrottle != 0 && progress < progressMax) {
					updateNotificationBar = false;
				} else {
					updateNotificationBar = true;
				}
			} else {
				updateNotificationBar = true;
			}
			if (updateNotificationBar) {
				// A param that is not a Guide throws ClassCastException here, and the catch below
				// logs it.
				Guide guide = (Guide) param;
				updateNotificationBar(type, progress, progressMax, guide);
			}
		} catch (Exception e) {
			TwLog.e(getClass(), "could not send progress message correctly", e);
		}
	}

	/**
	 * Synchronized on the service and a no-op unless mNotificationBar is set and a guide is given;
	 * the notification id is the guide's location id.
	 */
	private synchronized void updateNotificationBar(int type, int progress, int progressMax, Guide guide) {
		if (mNotificationBar && guide != null) {
			int notificationId = guide.getLocationId();
			RemoteViews progressView;

			// A new notification is built on first use, after an auto-cancel cleared it, or when
			// it lacks a content intent.
			if (mNotification == null || mNotification.contentIntent == null) {
				mNotification = new Notification(R.drawable.ic_notification,
						getString(R.string.service_download_label, guide.getName()), System.currentTimeMillis());
				progressView = new RemoteViews(getPackageName(), R.layout.notification_progress_view);
				progressView.setImageViewResource(R.id.notification_logo, R.drawable.ic_notification);
				mNotification.contentView = progressView;
				Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The location id is used as the request code, so each location gets its own
				// PendingIntent.
				mNotification.contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
						notificationIntent, 0);
			} else {
				// Reuses the existing view; if the notification has none, a fresh view is built
				// for this update.
				progressView = mNotification.contentView;
				if (progressView == null) {
					progressView = new RemoteViews(getPackageName(), R.layout.notification_progress_view);
					progressView.setImageViewResource(R.id.notification_logo, R.drawable.ic_notification);
				}
			}

			String msgText = null;
			// Start types mark the notification ongoing, and finishing types mark it auto-cancel.
			// Progress and deletion-start types keep the previous flags. Types not listed leave
			// msgText null, so the old text stays.
			switch (type) {
			case Garsavex.MESSAGE_MAP_DOWNLOAD_START:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				msgText = getString(R.string.service_download_map, guide.getPendingMapEntry().getName());
				break;
			case Garsavex.MESSAGE_MAP_DOWNLOAD_FAILED:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_download_map_failed, guide.getPendingMapEntry().getName());
				break;
			case Garsavex.MESSAGE_MAP_DOWNLOAD_DONE:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_download_map_done, guide.getPendingMapEntry().getName());
				break;
			case Garsavex.MESSAGE_PHOTO_DOWNLOAD_FAILED:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_download_map_failed, guide.getName());
				break;
			case Garsavex.MESSAGE_PHOTO_DOWNLOAD_DONE:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_download_map_done, guide.getName());
				break;
			case Garsavex.MESSAGE_DELETION_FAILED:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_delete_failed);
				break;
			case Garsavex.MESSAGE_DELETION_DONE:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_delete_done);
				break;
			case Garsavex.MESSAGE_OPERATION_CANCELED:
			case Garsavex.MESSAGE_DOWNLOAD_OPERATION_DONE:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				msgText = getString(R.string.service_operation_canceled);
				break;
			case Garsavex.MESSAGE_GUIDE_IMPORT_PROGRESS:
				msgText = getString(R.string.service_download_guide_import);
				break;
			case Garsavex.MESSAGE_PHOTO_DOWNLOAD_START:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				msgText = getString(R.string.service_download_photo, guide.getName());
				break;
			case Garsavex.MESSAGE_GUIDE_ADD_START:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				msgText = getString(R.string.service_download_guide_started, guide.getName());
				break;
			case Garsavex.MESSAGE_GUIDE_ADD_DONE:
			case Garsavex.MESSAGE_GUIDE_ADD_FAILED:
			case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE:
			case Garsavex.MESSAGE_NO_SPACE_LEFT:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				// Fallback text that the inner switch replaces for each type it lists.
				int resText = R.string.service_download_guide_import;
				switch (type) {
				case Garsavex.MESSAGE_GUIDE_ADD_DONE:
					resText = R.string.service_download_guide_done;
					break;
				case Garsavex.MESSAGE_GUIDE_ADD_FAILED:
					resText = R.string.service_download_guide_failed;
					break;
				case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE:
					resText = R.string.service_download_guide_node_index_db_done;
					break;
				case Garsavex.MESSAGE_NO_SPACE_LEFT:
					resText = R.string.service_download_no_space_left;
					break;
				default:
					break;
				}
				msgText = getString(resText);
				break;
			case Garsavex.MESSAGE_DELETION_GUIDE_START:
			case Garsavex.MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START:
				msgText = getString(R.string.service_delete_guide_start, guide.getName());
				break;
			case Garsavex.MESSAGE_DELETION_MAP_START:
				msgText = getString(R.string.service_delete_map_start, guide.getName());
				break;
			case Garsavex.MESSAGE_DELETION_PHOTO_START:
				msgText = getString(R.string.service_delete_photo_start, guide.getName());
				break;
			case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS:
				msgText = getString(R.string.service_download_guide_node_index_db_import);
				break;
			case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				msgText = getString(R.string.service_download_guide_node_index_database_started, guide.getName());
				break;
			}
			if (msgText != null) {
				progressView.setTextViewText(R.id.notification_text, msgText);
			}
			mNotification.when = System.currentTimeMillis();

			// The bar is always determinate and is updated even when the text stays the same.
			progressView.setProgressBar(R.id.notification_progressbar, progressMax, progress, false);
			mNotificationMgr.notify(notificationId, mNotification);

			// finished notifications are removed right away and rebuilt on the next message
			if (mNotification.flags == Notification.FLAG_AUTO_CANCEL) {
				mNotificationMgr.cancel(notificationId);
				mNotification = null;
			}
		}
	}

	public ProgressMessageProxy getProgressReceiverProxy() {
		return mProgressReceiverProxy;
	}

}
