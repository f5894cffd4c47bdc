package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextStatisticsAdapter extends StatisticsAdapter {

    public static ContextStatisticsAdapter create(Context context) {
        return new ContextStatisticsAdapter(context);
    }

    /**
     * Copies the given context into the inherited field so getView can build rows with it.
     */
    private ContextStatisticsAdapter(Context context) {
        context4 = context;
        setupContext();
    }

    private Context context4;

    private void setupContext() {
        this.context = context4;
    }

}
