/*
 * Creates a statistics adapter with its context set at construction, so getView can build rows at
 * once.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextStatisticsAdapter extends StatisticsAdapter {

    public static ContextStatisticsAdapter create(Context context) {
        return new ContextStatisticsAdapter(context);
    }

    private ContextStatisticsAdapter(Context context) {
        context_ = context;
        setupContext();
    }

    private Context context_;

    private void setupContext() {
        // Copies the context into the field that the parent's getView passes to each new row view.
        this.context = context_;
    }

}
