/*
 * Each create call builds a new OverlayNotification. It sets the shared button colors from
 * resources and assigns the permission helper that show requires.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.calbeza.ataxi.R;

public final class OverlayNotificationSingleton extends OverlayNotification {

    private Context context_;

    private OverlayNotificationSingleton(Context context) {
        super(context);
        this.context_ = context;
        init();
    }

    public static OverlayNotificationSingleton create(Context context) {
        return new OverlayNotificationSingleton(context);
    }

    private void init() {

        // These are static, so the context of the most recently created instance decides the
        // colors for every popup.
        OverlayNotificationSingleton.activeColor = ContextCompat.getColor(context_, R.color.light_blue);
        OverlayNotificationSingleton.inactiveColor = ContextCompat.getColor(context_, R.color.orange);
        // show needs this set before it is called.
        permissionHelper = PermissionHelperSingleton.getInstance(context_);
    }
}
