/*
 * Creates an acceptance time generator whose step and range options come from
 * ForcedSettingsProvider for the given context.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

public final class ContextAcceptanceTimeGenerator extends AcceptanceTimeGenerator {

    public static ContextAcceptanceTimeGenerator create(Context context) {
        return new ContextAcceptanceTimeGenerator(context);
    }

    private ContextAcceptanceTimeGenerator(Context context) {
        this.context = context;
        // Options are set in the constructor, so generateTimes can be called on any instance that
        // create returns.
        initOptions();
    }

    private Context context;

    private void initOptions() {
        // getInstance supplies the settings object that generateTimes reads min, max, threshold
        // and steps from.
        this.options = ForcedSettingsProvider.getInstance(context);
    }

}
