/*
 * Watches for silence from the server. A java.util.Timer task runs once a minute and compares the
 * current time with lastActivityTime, which other code refreshes through setLastActivityTime.
 * After more than ten minutes without activity it reports once: it tells registered listeners when
 * the app is visible, or posts a system notification that opens MainActivity_ when it is not.
 * problemDetected allows one report per outage and is cleared by the first check that sees fresh
 * activity. A null timer means checking is off.
 */
package com.calbeza.eurotaxi.connector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.BookingNotifier;
import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.orderpopups.PopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionChecker {
	protected final static String logTag = ConnectionChecker.class.getCanonicalName();
	public Timer timer;
	String notificationText;
	String notificationTitle;
	Context context;
	private long lastActivityTime;
	private boolean problemDetected = false;
	/**
	 * The copy-on-write list lets the timer thread iterate while other threads add or remove
	 * listeners.
	 */
	private CopyOnWriteArrayList<ConnectionLostListener> listeners = new CopyOnWriteArrayList<ConnectionLostListener>();
	PopupWindowManager appVisibility;
	BookingNotifier notifier;

	public interface ConnectionLostListener {
		void onConnectionLost();
	}

	public void addListener(ConnectionLostListener listener){
		if( !listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectionLostListener listener){
		listeners.remove(listener);
	}

	public void setLastActivityTime(long time) {
		lastActivityTime = time;
	}

	public void startChecking() {
		Logger.debug(logTag, "startChecking, timer=" + timer);
		if (timer != null) return;
		// Resets the clock so that time passed before this start does not count toward the ten
		// minutes.
		lastActivityTime = new Date().getTime();
		timer = new Timer();
		// Every minute: report a problem once when nothing happened for ten minutes
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 10 minutes = 600000 ms; a gap of exactly that length does not count yet.
				if (new Date().getTime() - lastActivityTime > 10 * DateUtils.MINUTE_IN_MILLIS) {
					if (problemDetected) return;
					problemDetected = true;
					Logger.warn(logTag, "Detected problem with connection, isAppVisible=" + appVisibility.enabled);
					if (appVisibility.enabled) {
						for (ConnectionLostListener listener : listeners) {
							listener.onConnectionLost();
						}
						if( OrderService.getInstance().getCurrentOrder() == null ){
							// With no current order, checking ends here; cancelling a Timer from
							// inside its own task is allowed and stops later runs.
							stopChecking();
						}
					} else {
						Intent notificationIntent = new Intent(context, MainActivity_.class);
						notificationIntent.setAction("CONNECTION_TIMED_OUT");
						// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and
						// refreshes it each time.
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notifier.showNotification(context, notificationTitle, R.drawable.no_connection_icon, notificationText, contentIntent, 0);
					}
				} else {
					problemDetected = false;
				}
			}
		}, 0, DateUtils.MINUTE_IN_MILLIS);
	}

	public void stopChecking() {
		Logger.debug(logTag, "stopChecking, timer=" + timer);
		if (timer == null) return;
		timer.cancel();
		timer = null;
	}
}
