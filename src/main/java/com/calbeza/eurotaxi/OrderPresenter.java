/*
 * Shows at most one order, as an order row built in code, and shows nothing for null.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calbeza.eurotaxi.model.Order;

/**
 * Shows one order as an order row; shows nothing for null.
 */
public class OrderPresenter extends LinearLayout {

    private Order order;

    public OrderPresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
        // Any previous row is cleared first, so at most one row is ever shown. A new row is built
        // on every call.
        removeAllViews();
        if (order != null) {
            OrderItemView view = OrderItemViewInflated.create(getContext(), false, true, true);
            view.setOrder(order);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
