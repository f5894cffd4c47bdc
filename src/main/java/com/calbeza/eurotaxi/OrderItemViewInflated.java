package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.ataxi.R;

/**
 * Inflates order_item_view into itself and binds child views and resources. Build instances with
 * create(), not the constructor alone.
 */
public final class OrderItemViewInflated
    extends OrderItemView
    implements org.a.a.c.a_2, org.a.a.c.b_2 {

    private boolean viewInflated_ = false;

    private final org.a.a.c.c_2 viewLifecycleHelper_ = new org.a.a.c.c_2();

    public OrderItemViewInflated(Context context, boolean routeCompact, boolean showDate, boolean showPrice) {
        super(context, routeCompact, showDate, showPrice);
        // Strings and the default color are loaded in the constructor, so they exist before the
        // first setOrder.
        initResources_();
    }

    /**
     * onFinishInflate is called by hand because this view is built in code, not from XML, so the
     * framework never calls it.
     */
    public static OrderItemView create(Context context, boolean routeCompact, boolean showDate, boolean showPrice) {
        OrderItemViewInflated i = new OrderItemViewInflated(context, routeCompact, showDate, showPrice);
        i.onFinishInflate();
        return i;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and binding run once, even if onFinishInflate is called again.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.order_item_view, this);
            viewLifecycleHelper_.a((org.a.a.c.a_2) this);
        }
        super.onFinishInflate();
    }

    private void initResources_() {
        org.a.a.c.c_2 previousBinder = org.a.a.c.c_2.a(viewLifecycleHelper_);
        Resources resources_ = getContext().getResources();
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        counterSmallText = resources_.getString(R.string.counter_small);
        tomorrowBracketsText = resources_.getString(R.string.tomorrow_brackets);
        defaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.order_item_background_color);
        org.a.a.c.c_2.a(previousBinder);
    }

    @Override
    public <T extends View> T a(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void a(org.a.a.c.a_2 view_finder) {
        sosTextView = ((TextView) view_finder.a(R.id.sosTextView));
        timeTextView = ((TextView) view_finder.a(R.id.timeTextView));
        orderLinearLayout = ((LinearLayout) view_finder.a(R.id.orderLinearLayout));
        orderRelativeLayout = ((RelativeLayout) view_finder.a(R.id.orderRelativeLayout));
        priceTextView = ((TextView) view_finder.a(R.id.priceTextView));
        tipTextView = ((TextView) view_finder.a(R.id.tipTextView));
        paymentTypeImage = ((ImageView) view_finder.a(R.id.paymentTypeImage));
    }

}
