/*
 * Stores which order presentation the driver chose, the queue or the live list, in the app
 * settings so that the choice survives a restart.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * Remembers which order presentation the driver chose, the live list or the queue, in the
 * settings, so that the choice survives a restart.
 */
public class PresentationController {

    static final String LIST = "list";
    static final String QUEUE = "queue";

    private final AppSettings settings;

    public PresentationController(Context context) {
        settings = new AppSettings(context);
    }

    public boolean isQueueShown() {
        // An unset value, or anything other than "queue", counts as the list. equals on the
        // constant also handles null.
        return QUEUE.equals(settings.getPreferredOrdersPresentation().get());
    }

    public void switchPresentation() {
        // Reads the current choice and writes the other one. For example, "queue" becomes "list",
        // and an unset value becomes "queue".
        settings.edit().setPreferredOrdersPresentation().put(isQueueShown() ? LIST : QUEUE).apply();
    }
}
