/*
 * Lazily creates one ReportReasonStore kept in a static field, so every caller of getInstance
 * shares the same reasons. The instance holds the application context taken from the first call.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReportReasonStoreSingleton extends ReportReasonStore {

    private Context appContext;
    private static ReportReasonStoreSingleton instance;

    private ReportReasonStoreSingleton(Context context) {
        super();
        this.appContext = context;
    }

    public static ReportReasonStoreSingleton getInstance(Context context) {
        if (instance == null) {
            // Clears the current AndroidAnnotations notifier while the instance is built and puts
            // the previous one back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ReportReasonStoreSingleton(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
    }
}
