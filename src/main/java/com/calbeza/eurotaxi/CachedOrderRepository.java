/*
 * Supplies one process-wide OrderRepository, created on the first getInstance call from the
 * application context rather than the caller's context. During construction the current view
 * notifier is swapped for null and then restored, so nothing built here registers with a notifier
 * the caller has installed.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CachedOrderRepository extends OrderRepository {

    private static CachedOrderRepository instance;


    public static CachedOrderRepository getInstance(Context context) {
        if(instance == null) {
            // Build the singleton without any view notifier attached
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new CachedOrderRepository(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private Context context;

    private CachedOrderRepository(Context context) {
        this.context = context;
    }

    private void init() {
    }
}
