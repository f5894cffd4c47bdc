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
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates order_item_view into itself and binds child views and resources. Build instances with
 * create(), not the constructor alone.
 */
public final class OrderItemViewInflated
    extends OrderItemView
    implements HasViews, OnViewChangedListener {

    private boolean viewInflated_ = false;

    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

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
        OrderItemViewInflated instance = new OrderItemViewInflated(context, routeCompact, showDate, showPrice);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and binding run once, even if onFinishInflate is called again.
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.order_item_view, this);
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void initResources_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        counterSmallText = resources_.getString(R.string.counter_small);
        tomorrowBracketsText = resources_.getString(R.string.tomorrow_brackets);
        defaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.order_item_background_color);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews finder) {
        sosTextView = ((TextView) finder.internalFindViewById(R.id.sosTextView));
        timeTextView = ((TextView) finder.internalFindViewById(R.id.timeTextView));
        orderLinearLayout = ((LinearLayout) finder.internalFindViewById(R.id.orderLinearLayout));
        orderRelativeLayout = ((RelativeLayout) finder.internalFindViewById(R.id.orderRelativeLayout));
        priceTextView = ((TextView) finder.internalFindViewById(R.id.priceTextView));
        tipTextView = ((TextView) finder.internalFindViewById(R.id.tipTextView));
        paymentTypeImage = ((ImageView) finder.internalFindViewById(R.id.paymentTypeImage));
    }

}
