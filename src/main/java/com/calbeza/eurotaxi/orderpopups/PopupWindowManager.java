/*
 * Queues incoming orders and shows them as system overlay windows, tracked in orderViews by order
 * id. addOrder appends to pendingOrders and calls showNextOrder only when no popup is showing.
 * dismissOrder removes a window and, when asked, shows the next queued order. While popups are
 * showing, a timer replays the notification sound every second. For forced orders, a second timer
 * reports receipt to the server after a configured delay unless the popup is dismissed first. A
 * subclass must set the dependency fields before any method is used.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.PermissionHelper;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PopupWindowManager {
    private static final String TAG = PopupWindowManager.class.getCanonicalName();

    Context context;
    NotificationManager notificationManager;
    WindowManager windowManager;
    /**
     * Holds the overlay windows currently added to windowManager, keyed by order id.
     */
    HashMap<Long, View> orderViews = new HashMap<>();
    Ringtone ringtone;
    Timer ringtoneTimer;

    OrderRepository orderStore;
    PermissionHelper permissionHelper;
    AcceptanceTimeSettings forcedSettings;
    /**
     * Orders waiting to be shown. showNextOrder takes them from the front.
     */
    LinkedList<NewOrderMessage> pendingOrders = new LinkedList<> ();
    ConnectionManager apiClient;

    Timer forcedTimer = null;
    /**
     * The order most recently shown. The forced-receipt task compares against it.
     */
    private NewOrderMessage currentOrder = null;
    public boolean enabled;

    public void startRingtone() {
        // Starts at once and repeats every 1000 ms on the timer thread. Each tick stops the
        // previous ringtone and plays the default notification sound again.
        ringtoneTimer = new Timer();
        ringtoneTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ringtone != null) {
                    ringtone.stop();
                }
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (soundUri != null) {
                    ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                    if (ringtone != null) {
                        ringtone.play();
                    }
                }
            }
        }, 0, 1000);
    }

    private void scheduleForcedReceived() {
        final NewOrderMessage order = currentOrder;
        if (order == null || !order.isOrderForced()) return;
        // The delay is in seconds and multiplied by 1000, so 15 becomes 15000 ms. A value of 0
        // disables the report.
        int duration = forcedSettings.getForcedReceivedDelay();
        if (duration == 0) return;
        Log.d(TAG, "Schedule forcedReceived");
        forcedTimer = new Timer();
        forcedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This reads currentOrder when the timer fires, so an order cleared or replaced in
                // the meantime sends nothing.
                if (currentOrder != order) return;
                Log.d(TAG, "Submit forcedReceived");
                apiClient.apiService.forcedReceived(order.orderId);
            }
        }, duration * 1000);
    }

    private void cancelForcedReceived() {
        if (forcedTimer != null) {
            forcedTimer.cancel();
            forcedTimer = null;
            Log.d(TAG, "Stop forcedReceived");
        }
    }

    public void addOrder(NewOrderMessage order) {
        // Without overlay permission the order is dropped rather than queued.
        if (!permissionHelper.canDrawOverlays()) return;
        pendingOrders.add(order);
        // A popup already on screen leaves the new order waiting in pendingOrders.
        if (orderViews.size() == 0) {
            showNextOrder();
        }
        refreshOrderCounts();
    }

    private void refreshOrderCounts() {
        Set<Long> orderIds = orderViews.keySet();
        for (long id: orderIds) {
            ((OrderPopupView)orderViews.get(id)).setOrdersLeftText(orderStore.getOrders().size());
        }
    }

    public void updateLayouts() {
        for (long id: orderViews.keySet()) {
            View root = orderViews.get(id);
            // Fresh parameters reflect the current display size, for example after rotation.
            WindowManager.LayoutParams lp = createLayoutParams();
            windowManager.updateViewLayout(root, lp);
        }
    }

    public Point getDisplaySize() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    // Overlay window inset by 5% of the screen size on each side
    public WindowManager.LayoutParams createLayoutParams() {
        Point size = getDisplaySize();
        int windowWidth = size.x;
        int windowHeight = size.y;
        // Android O and later require TYPE_APPLICATION_OVERLAY for overlays. Earlier versions use
        // TYPE_SYSTEM_ALERT.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON),
                PixelFormat.TRANSLUCENT
        );
        // The MATCH_PARENT sizes are replaced below. For example, 1080x1920 gives offsets of 54 and
        // 96, so the window is 972x1728.
        lp.gravity = Gravity.CENTER|Gravity.CENTER_HORIZONTAL;
        int xOffset = windowWidth * 5 / 100;
        int yOffset = windowHeight * 5 / 100;
        lp.width = windowWidth - xOffset * 2;
        lp.height = windowHeight - yOffset * 2;
        return lp;
    }

    /**
     * Returns the zero-based position of the id in pendingOrders, or -1 when the order is not
     * queued.
     */
    int indexOfOrder(long id) {
        int arrayPosition = 0;
        for (NewOrderMessage message : pendingOrders) {
            if (message.orderId == id) return arrayPosition;
            arrayPosition++;
        }
        return -1;
    }

    public void showNextOrder() {
        WindowManager.LayoutParams layoutParams = createLayoutParams();
        // Requires a non-empty queue, and addOrder and dismissOrder call this only then. pollFirst
        // returns null on an empty queue.
        NewOrderMessage message = pendingOrders.pollFirst();
        currentOrder = message;
        View root = createPopupView(message);
        // The size is checked before put, so the ringtone starts only for the first popup on
        // screen.
        if (orderViews.size() == 0) {
            startRingtone();
        }
        orderViews.put(message.orderId, root);
        windowManager.addView(root, layoutParams);
        // Reapplies sizes to every window, including the one just added.
        updateLayouts();
        scheduleForcedReceived();
    }

    public View createPopupView(NewOrderMessage order) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the window's size comes from the parameters passed to
        // addView.
        OrderPopupView view = (OrderPopupView) inflater.inflate(R.layout.notification_window_layout, null);
        view.showOrder(order, orderStore.getOrders().size());
        return view;
    }

    public void removeOrder(long orderId) {
        orderStore.removeOrderById(orderId);
        notificationManager.cancel((int) orderId);
    }

    public void dismissOrder(long orderId, boolean showNext) {
        // An order that is still waiting in the queue is removed from it.
        int index = indexOfOrder(orderId);
        if (index != -1) {
            pendingOrders.remove(index);
            currentOrder = null;
        }
        // Any pending forced-receipt report is cancelled, whichever order is dismissed.
        cancelForcedReceived();
        if (orderViews.containsKey(orderId)) {
            View orderView = orderViews.get(orderId);
            try {
                windowManager.removeView(orderView);
            } catch (IllegalArgumentException e) {
                Logger.log(TAG, "Popup was deleted in unexpectable way", e);
            }
            orderViews.remove(orderId);
            // The sound timer stops only when the last popup is gone.
            if (orderViews.size() == 0) {
                if (ringtoneTimer != null)
                    ringtoneTimer.cancel();
            }
            if (showNext && pendingOrders.size() > 0) {
                showNextOrder();
            }
        }
        refreshOrderCounts();
    }

    public void dismissAll() {
        // Keys are copied first because dismissOrder removes entries from orderViews, which must
        // not change while it is being iterated.
        ArrayList<Long> ordersToRemove = new ArrayList<>();
        // The queue is cleared first, so no dismissOrder call has a next order to show.
        pendingOrders.clear();
        currentOrder = null;
        cancelForcedReceived();
        for (Long key: orderViews.keySet()) {
            ordersToRemove.add(key);
        }
        for (Long id: ordersToRemove) {
            dismissOrder(id, false);
        }
    }
}
