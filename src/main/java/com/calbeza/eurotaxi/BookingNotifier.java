/*
 * Shows the driver booking results and connection problems in one of two ways. The first is an
 * overlay notice that needs the context set by BookingNotifierFactory and the UI thread. The
 * second is a system notification on the "orders" channel that uses the context passed in. Both
 * share the channel id and no other state.
 */
package com.calbeza.eurotaxi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calbeza.ataxi.R;

/**
 * Tells the driver about booking results and connection problems: as an overlay notice drawn
 * over other apps, or as a system notification.
 */
public class BookingNotifier {

    static final String CHANNEL_ID = "orders";

    /**
     * Set by BookingNotifierFactory. The overlay notice uses this context, while the system
     * notification uses the one passed to it.
     */
    Context context;

    /**
     * Shows the text in an overlay notice; a successful result dismisses itself after a while,
     * any other waits for OK. Must run on the UI thread.
     */
    public void showNotification(String text, boolean success) {
        OverlayNotificationSingleton notification = OverlayNotificationSingleton.create(context);
        notification.setMessage(text);
        // For example, a failed booking keeps the notice on screen until the driver dismisses it.
        notification.setAutoDismiss(success);
        notification.show();
    }

    /**
     * Posts a system notification under id; a later one with the same id replaces it.
     */
    public void showNotification(Context context, String title, int icon, String text, PendingIntent intent, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel that already exists with the
        // same settings does nothing, so repeating it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // setAutoCancel removes the notification once the driver taps it and the intent fires.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }
}
