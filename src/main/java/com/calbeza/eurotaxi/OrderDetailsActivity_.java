/*
 * Shows a single order passed in the "order" extra. onCreate assigns the order screen's
 * dependencies from the process-wide instances, binds the presenter, reads the order and only then
 * sets up the listeners. IntentBuilder_ is the matching way to start it:
 * intent(context).order(order) puts the order under the same key that onCreate reads.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionChecker;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Shows the order given as the "order" extra; start it with intent(context).order(order).start().
 */
public final class OrderDetailsActivity_ extends OrderActivity {

    /**
     * Both the builder and onCreate use this key, so changing it here changes both sides together.
     */
    static final String ORDER_EXTRA = "order";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        orderRepository = CachedOrderRepository.getInstance(this);
        connectorHelper = AppConnectionManager.getInstance(this);
        connector = MainThreadUdpConnector.getInstance(this);
        connectionChecker = AppConnectionChecker.getInstance(this);
        orderDelegate = ApplicationConfigFactory.getInstance(this);
        popupManager = AppPopupWindowManager.getInstance(this);
        error_action_aborted = getString(R.string.error_action_aborted);
        // The fields are assigned before super.onCreate so that the parent's start-up can already
        // use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);
        presenter = findViewById(R.id.orderPresenter);
        // If the extra is missing, order is null. The Order is read back as a Parcelable, so it
        // must be written the same way.
        order = getIntent().getParcelableExtra(ORDER_EXTRA);
        // Runs last, after the presenter is bound and the order is read.
        setUpListeners();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, OrderDetailsActivity_.class);
        }

        public IntentBuilder_ order(Order order) {
            return super.extra(ORDER_EXTRA, order);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
