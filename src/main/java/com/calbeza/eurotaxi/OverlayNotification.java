/*
 * Shows a message in a window added directly to the WindowManager, centered and sized to 90
 * percent of the display in each dimension. show checks overlay permission through
 * permissionHelper, which must be set beforehand. showPopup removes any visible previous popup,
 * inflates a fresh layout from message and autoDismiss, and adds it as a window. With autoDismiss,
 * a Timer fires after displayDuration and posts a dismiss to the UI thread, and the OK button can
 * dismiss the popup at any time. popupLayout is the shared state these paths check to know which
 * popup is current.
 */
package com.calbeza.eurotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.utils.CircleAnimation;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.eurotaxi.views.Circle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Popup drawn over other apps through WindowManager; it needs overlay permission, which show
 * checks. Each shown popup registers a receiver so it is resized on configuration changes.
 */
public class OverlayNotification {

    Context context;

    WindowManager windowManager;

    /**
     * In milliseconds. It is used for both the countdown animation and the auto-dismiss timer.
     */
    private int displayDuration =  4000;      // duration for notification to be visible
    public RelativeLayout popupLayout;
    String message;
    boolean autoDismiss;

    /**
     * Static colors for the OK button, shared by all instances. OverlayNotificationSingleton's
     * init assigns them.
     */
    public static int activeColor;
    public static int inactiveColor;

    /**
     * Null until a subclass assigns it, and show dereferences it.
     */
    PermissionHelper permissionHelper;

    /**
     * On a configuration change, recomputes the layout params from the new display size so the
     * popup keeps its 5 percent margins. updateViewLayout throws IllegalArgumentException when the
     * view is not attached, and that error is logged.
     */
    public BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) && popupLayout != null && windowManager != null) {
                try {
                    windowManager.updateViewLayout(popupLayout, buildLayoutParams());
                } catch (IllegalArgumentException e) {
                    Logger.error(tag, "LayoutParams is null:" + (buildLayoutParams() == null) +
                            "\nis windowManager parent of currentLayout:" + (popupLayout.getParent() == windowManager), e);
                }
            }
        }
    };

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    private static final String tag = OverlayNotification.class.getCanonicalName();

    public OverlayNotification(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void inflatePopup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's own layout params are ignored and the window
        // params from buildLayoutParams size it instead.
        popupLayout = (RelativeLayout) inflater.inflate(R.layout.popup_notification_layout, null);

        TextView tv = popupLayout.findViewById(R.id.messageTextView);
        tv.setText(message);

        TaxiButton okButton = popupLayout.findViewById(R.id.ok_in_popup);
        final Circle circle = popupLayout.findViewById(R.id.circleTimer);
        // Stroke width in pixels for the countdown ring. The ring's diameter comes from its layout
        // width.
        int strokeWidth = 16;

        ViewGroup.LayoutParams params = circle.getLayoutParams();
        circle.setDimensions(params.width, strokeWidth);

        if(autoDismiss) {
            // countdown until the popup dismisses itself
            CircleAnimation animation = new CircleAnimation(circle, 0);
            animation.setDuration(displayDuration);
            circle.startAnimation(animation);

            // Fires after the same duration as the countdown animation and dismisses on the UI
            // thread, only if this popup is still the one shown.
            final RelativeLayout shownLayout = popupLayout;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    shownLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (popupLayout == shownLayout) dismiss();
                        }
                    });
                }
            }, displayDuration);

            // An active-colored button marks a popup that dismisses itself. The inactive color and
            // a hidden ring mark a popup that waits for OK.
            okButton.setBackgroundColor(activeColor);
        }
        else {
            circle.setVisibility(View.GONE);
            okButton.setBackgroundColor(inactiveColor);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Five percent of each dimension, in integer pixels, on each side. For a 1080 by 1920
        // display, padWidth is 54 and padHeight is 96, which gives a 972 by 1728 window.
        int padWidth = width * 5/100;
        int padHeight = height * 5/100;

        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY, while older
        // versions use TYPE_SYSTEM_ALERT.
        int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // The window is not focusable and not touch-modal, so touches outside the popup reach
        // whatever is underneath. It also shows over the lock screen and turns the screen on. The
        // MATCH_PARENT sizes are replaced just below.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        layoutParams.width = width - padWidth * 2;
        layoutParams.height = height - padHeight * 2;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        return layoutParams;
    }

    public void show() {
        // Without the permission, only a long toast is shown and no window is added.
        if(permissionHelper.canDrawOverlays())
        {
            showPopup();
        }
        else {
            Toast.makeText(context, // context
                    context.getString(R.string.need_overlay_permission_message), // text
                    Toast.LENGTH_LONG).show(); // duration
        }
    }

    private void showPopup() {
        //check if already attached, remove it
        if(popupLayout != null && popupLayout.isShown()) {
            windowManager.removeView(popupLayout);
            try {
                context.unregisterReceiver(configurationReceiver);
            }
            catch (IllegalArgumentException e) {
                Logger.warn(tag, "rotationReceiver in not registered yet", e);
            }
        }

        // popupLayout is replaced here, so a pending auto-dismiss timer from the previous popup
        // finds a different layout and does nothing.
        inflatePopup();
        windowManager.addView(popupLayout, buildLayoutParams());
        // Registered for each shown popup; dismiss, and showPopup when it replaces a visible
        // popup, unregister it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(configurationReceiver, filter);
    }

    /**
     * If removeView throws because the view is not attached, the unregister call is skipped and
     * the error is logged. popupLayout keeps its reference either way.
     */
    private void dismiss() {
        try {
            windowManager.removeView(popupLayout);
            context.unregisterReceiver(configurationReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(tag, "Error removing view from WindowsManager", e);
        }
    }
}
