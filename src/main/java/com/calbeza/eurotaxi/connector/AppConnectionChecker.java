/*
 * Builds the single app-wide ConnectionChecker and fills its inherited fields from the application
 * context: localized notification texts, the popup manager that reports whether the app is
 * visible, and the booking notifier. Only the first getInstance call creates and initializes it.
 * Later calls return the same object and ignore their argument.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.BookingNotifierFactory;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

public final class AppConnectionChecker extends ConnectionChecker {
	private static AppConnectionChecker instance;
	private Context appContext;

	private AppConnectionChecker(Context context) {
		appContext = context;
	}

	public static AppConnectionChecker getInstance(Context context) {
		if (instance == null) {
			// The current view notifier is cleared while the checker is built and restored
			// afterwards, so setup runs without one.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppConnectionChecker(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}

	private void initialize() {
		Resources res = appContext.getResources();
		notificationText = res.getString(R.string.inform_driver_connection_timed_out);
		notificationTitle = res.getString(R.string.warning);

		appVisibility = AppPopupWindowManager.getInstance(appContext);
		notifier = BookingNotifierFactory.getInstance(appContext);

		context = appContext;
	}

	// Runs the update on the UI thread
	@Override
	public void setLastActivityTime(final long time){
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				// The base setter runs later on the UI thread, so lastActivityTime changes only
				// after this method has returned.
				AppConnectionChecker.super.setLastActivityTime(time);
			}
		}, 0);
	}
}
