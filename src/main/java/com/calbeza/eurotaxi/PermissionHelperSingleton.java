/*
 * Lazily creates one shared PermissionHelper bound to the application context, so it keeps no
 * reference to the activity that asked for it.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionHelperSingleton extends PermissionHelper {

    private Context appContext;
    private static PermissionHelperSingleton instance;

    private PermissionHelperSingleton(Context context) {
        super(context);
        this.appContext = context;
    }

    public static PermissionHelperSingleton getInstance(Context context) {
        if (instance == null) {
            // Clears the current AndroidAnnotations notifier while the instance is built and puts
            // the previous one back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new PermissionHelperSingleton(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
    }
}
