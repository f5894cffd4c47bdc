package com.calbeza.eurotaxi;

import android.content.Context;

public final class DefaultOrderQueueAdapter extends OrderQueueAdapter {

    private Context context2;

    public static DefaultOrderQueueAdapter create(final Context context) {
        return new DefaultOrderQueueAdapter(context);
    }

    /**
     * Reachable only through create(). The context is copied into the inherited field before
     * initInflater, which casts it to Activity.
     */
    private DefaultOrderQueueAdapter(Context context) {
        context2 = context;
       initialize();
    }

    private void initialize() {
        context = context2;
        initInflater();
    }
}
