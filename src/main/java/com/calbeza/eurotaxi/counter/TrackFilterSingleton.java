/*
 * Supplies one process-wide TrackFilter whose settings come from the application context; addPoint
 * reads those settings from its first call.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;

import com.calbeza.eurotaxi.ForcedSettingsProvider;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackFilterSingleton extends TrackFilter {
    private Context context;
    private static TrackFilterSingleton instance;

    public static TrackFilterSingleton getInstance(Context c) {
        if(instance == null) {
            // The static notifier is cleared during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new TrackFilterSingleton(c.getApplicationContext());

            instance.initFilter();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private TrackFilterSingleton(Context c){
        context=c;
    }

    /**
     * Runs once, right after the constructor, before the instance is returned.
     */
    private void initFilter() {
        settings = ForcedSettingsProvider.getInstance(context);
    }
}
