/*
 * Binds a popup view to the fields of OrderPopupView. Its constructor loads strings, a colour, the
 * connector and the popup manager. Once the view is inflated, onViewChanged looks up the child
 * views and wires the buttons. It also moves work between threads: rejectOrder runs on a
 * background executor, handleResponse is posted back to the UI thread, and showOrder checks that
 * it is already on the UI thread.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderNotificationView_
        extends OrderPopupView
        implements HasViews, OnViewChangedListener {

    /**
     * Ensures the binder notifies only once, even if onFinishInflate is called again.
     */
    private boolean viewInflated = false;
    /**
     * A per-view notifier that collects the listener registered during init and fires it after
     * inflation.
     */
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public OrderNotificationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onFinishInflate() {
        if ( !viewInflated ) {
            viewInflated = true;
            // Notification runs before super.onFinishInflate, so the child view fields are set by
            // the time the base class finishes.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // While binder is the current notifier, registerOnViewChangedListener(this) is recorded in
        // this view's binder. The previous notifier is restored at the end so other views are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        Resources resources = this.getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        orderTitle = resources.getString(R.string.orders_in_the_air);
        tomorrowText = resources.getString(R.string.tomorrow_small);
        moreAddressesText = resources.getString(R.string.more_addresses);
        counterText = resources.getString(R.string.counter_small);
        currencyName = resources.getString(R.string.currency_name);
        backgroundColor = ContextCompat.getColor(getContext(), R.color.darker_white_for_popup);
        orderConnector = AppConnectionManager.getInstance(getContext());
        // The listener is the app-wide manager. It is obtained while binder is current, which is
        // why getInstance does its own notifier swap.
        listener = AppPopupWindowManager.getInstance(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // An id missing from the inflated layout leaves its field null. Only the four button views
        // are checked for null before listeners are attached.
        this.routeContainer = finder.internalFindViewById(R.id.orderLinearLayout);
        this.ordersLeftTextView = finder.internalFindViewById(R.id.ordersLeftTextView);
        this.preOrderTimeTextView = finder.internalFindViewById(R.id.preOrderTimeTextView);
        this.bigTimeTextView = finder.internalFindViewById(R.id.bigTimeTextView);
        this.bigPriceTextView = finder.internalFindViewById(R.id.bigPriceTextView);
        this.forcedPaymentTypeImage = finder.internalFindViewById(R.id.forcedPaymentTypeImage);
        this.orderBooking = finder.internalFindViewById(R.id.orderBooking);
        this.preorderBooking = finder.internalFindViewById(R.id.preorderBooking);
        this.progressBar = finder.internalFindViewById(R.id.progressBar);
        this.tipValueTextView = finder.internalFindViewById(R.id.tipValueTextView);
        this.tipNameTextView = finder.internalFindViewById(R.id.tipNameTextView);
        this.commissionValueTextView = finder.internalFindViewById(R.id.commissionValueTextView);
        this.commissionNameTextView = finder.internalFindViewById(R.id.commissionNameTextView);
        View preOrderOkView = finder.internalFindViewById(R.id.preOrderOk);
        View orderCancelView = finder.internalFindViewById(R.id.orderCancel);
        View preorderCancelView = finder.internalFindViewById(R.id.preorderCancel);
        View lessThen10MinutesView = finder.internalFindViewById(R.id.lessThen10Minutes);
        if (preOrderOkView != null) {
            preOrderOkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderNotificationView_.this.confirmPreOrder();
                }
            });
        }
        if (orderCancelView != null) {
            orderCancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderNotificationView_.this.declineOrder();
                }
            });
        }
        // Both cancel buttons lead to declineOrder.
        if (preorderCancelView != null) {
            preorderCancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderNotificationView_.this.declineOrder();
                }
            });
        }
        if (lessThen10MinutesView != null) {
            lessThen10MinutesView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderNotificationView_.this.bookLessThan10Minutes();
                }
            });
        }
    }

    @Override
    public void handleResponse(final DummyResponse response, final long orderId) {
        // handleResponse changes views, so it is posted to the UI thread with no delay; it is
        // reached from rejectOrder's background task.
        UiThreadExecutor.runTask( "", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the inherited handleResponse. Calling this
                // class's override here would only post the task again.
                OrderNotificationView_.super.handleResponse(response, orderId);
            }
        }, 0);
    }

    @Override
    void rejectOrder(final NewOrderMessage message) {
        // The inherited rejectOrder waits on the connector's response, so it runs off the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    // The inherited rejectOrder calls handleResponse, and that call dispatches to
                    // this class's override, so the result goes back to the UI thread.
                    OrderNotificationView_.super.rejectOrder(message);
                } catch (Throwable e) {
                    // Anything thrown by the network call is passed to the default
                    // uncaught-exception handler instead of being dropped inside the executor
                    // task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void showOrder(NewOrderMessage message, int ordersInAir) {
        // showOrder rebuilds child views and sets text, so it must run on the UI thread.
        BackgroundExecutor.checkUiThread();
        super.showOrder(message, ordersInAir);
    }
}
