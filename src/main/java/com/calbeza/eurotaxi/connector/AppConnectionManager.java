/*
 * Creates the single app-wide ConnectionManager on the first getInstance call, wiring stored
 * settings, the application config, an EurotaxiServerConnector API client and a GoogleGeocoder
 * from the application context; later calls return it unchanged.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.ApplicationConfigFactory;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppConnectionManager extends ConnectionManager {
	private static AppConnectionManager instance;
	private Context context;

	private AppConnectionManager(Context context) {
		this.context = context;
	}

	public static AppConnectionManager getInstance(Context context) {
		if (instance == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppConnectionManager(context.getApplicationContext());
			instance.setUpDependencies();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}

	private void setUpDependencies() {
		serverSettings = new AppSettings(context);
		appConfig = ApplicationConfigFactory.getInstance(context);
		apiService = new EurotaxiServerConnector(context);
		geocoder = new GoogleGeocoder(context);
		// Runs last because initialize reads apiService, appConfig and serverSettings, which are
		// assigned above.
		initialize();
	}
}
