/*
 * Builds an OrderQueueAdapter by storing the context and calling initInflater, which casts the
 * context to Activity, so create must be given an Activity and not an application context.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

public final class DefaultOrderQueueAdapter extends OrderQueueAdapter {

    private Context context_;

    public static DefaultOrderQueueAdapter create(final Context context) {
        return new DefaultOrderQueueAdapter(context);
    }

    private DefaultOrderQueueAdapter(Context context) {
        context_ = context;
       initialize();
    }

    private void initialize() {
        context = context_;
        initInflater();
    }
}
