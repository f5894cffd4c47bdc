/*
 * Builds BookingNotifier once per process and binds it to the application context.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * Process-wide notifier bound to the application context.
 */
public final class BookingNotifierFactory extends BookingNotifier {

    private static BookingNotifierFactory instance;

    private BookingNotifierFactory(Context context) {
        this.context = context;
    }

    public static synchronized BookingNotifierFactory getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so no activity is held after it closes. The first
            // caller fixes the context for all later calls.
            instance = new BookingNotifierFactory(context.getApplicationContext());
        }
        return instance;
    }
}
