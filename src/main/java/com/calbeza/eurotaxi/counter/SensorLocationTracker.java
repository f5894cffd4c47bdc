/*
 * Provides one process-wide tracker built from the application context. It fills the inherited
 * manager, settings, permission and context fields that the parent's methods read.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.PermissionHelperSingleton;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SensorLocationTracker extends OrientedLocationTracker {
    private Context appContext;
    private static SensorLocationTracker instance;

    public static SensorLocationTracker getInstance(Context c) {
        if(instance == null) {
            // The static notifier is cleared while the instance is built and put back afterwards,
            // so the previous notifier is active again after the call.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's context.
            instance = new SensorLocationTracker(c.getApplicationContext());

            instance.initTracker();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private SensorLocationTracker(Context c) {
        appContext = c;
    }

    private void initTracker() {
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = ((SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE));
        settings = ForcedSettingsProvider.getInstance(appContext);
        permissionChecker = PermissionHelperSingleton.getInstance(appContext);
        context = appContext;
    }
}
