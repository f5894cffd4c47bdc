/*
 * Builds the single app-wide CoordinatesSender and injects its collaborators: the UDP keep-alive
 * sender, the trip counter, the sending-interval settings, the shared AppConnectionManager, the
 * location tracker and two localized texts. Only the first getInstance call constructs it, and
 * later calls reuse it whatever context they pass.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.counter.AndroidCounter;
import com.calbeza.eurotaxi.counter.SensorLocationTracker;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

public final class AppCoordinatesSender extends CoordinatesSender {
	private static AppCoordinatesSender instance;
	private Context appContext;

	private AppCoordinatesSender(Context context) {
		appContext = context;
	}

	public static AppCoordinatesSender getInstance(Context context) {
		if (instance == null) {
			// The view notifier is suspended during construction and put back afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppCoordinatesSender(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}

	private void initialize() {
		Resources res = appContext.getResources();
		unknownLocationText = res.getString(R.string.unknown_location);
		errorText = res.getString(R.string.error_connecting_to_server);

		keepAliveSender = MainThreadUdpConnector.getInstance(appContext);
		counter = AndroidCounter.getInstance(appContext);
		settings = ForcedSettingsProvider.getInstance(appContext);
		// This is the same manager singleton, so the authToken checked before each send is the one
		// set on it.
		connectionManager = AppConnectionManager.getInstance(appContext);
		gpsTracker = SensorLocationTracker.getInstance(appContext);

		context = appContext;
	}

	// Both overrides run on the UI thread
	@Override
	public void startSending(){
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppCoordinatesSender.super.startSending();
			}
		}, 0);
	}

	@Override
	void showToast(final String message) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				// sendCoordinates calls this from the Timer thread, and a Toast has to be shown
				// from the UI thread, so the base method is posted there.
				AppCoordinatesSender.super.showToast(message);
			}
		}, 0);
	}
}
