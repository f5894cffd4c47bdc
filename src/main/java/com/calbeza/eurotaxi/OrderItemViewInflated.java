/*
 * Builds an OrderItemView that is wired to its layout. The constructor loads the strings and the
 * default color and registers this view with the binder. create then calls onFinishInflate, which
 * inflates order_item_view into this view once and notifies the binder. The binder calls
 * onViewChanged, which looks up every widget field by id. Instances should come from create,
 * because after the plain constructor alone the widget fields stay null until onFinishInflate
 * runs.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.calbeza.ataxi.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderItemViewInflated
    extends OrderItemView
    implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called again.
     */
    private boolean viewInflated_ = false;

    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public OrderItemViewInflated(Context context, boolean routeCompact, boolean showDate, boolean showPrice) {
        super(context, routeCompact, showDate, showPrice);
        initResources_();
    }

    /**
     * onFinishInflate is called directly because the view is built in code rather than from XML.
     */
    public static OrderItemView create(Context context, boolean routeCompact, boolean showDate, boolean showPrice) {
        OrderItemViewInflated instance = new OrderItemViewInflated(context, routeCompact, showDate, showPrice);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!viewInflated_) {
            viewInflated_ = true;
            inflate(getContext(), R.layout.order_item_view, this);
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void initResources_() {
        // Makes binder the current notifier so that the registration below goes to it, then puts
        // back whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        Resources resources = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        counterSmallText = resources.getString(R.string.counter_small);
        tomorrowBracketsText = resources.getString(R.string.tomorrow_brackets);
        defaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.order_item_background_color);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup returns null if the inflated layout has no view with that id.
        sosTextView = finder.internalFindViewById(R.id.sosTextView);
        timeTextView = finder.internalFindViewById(R.id.timeTextView);
        orderLinearLayout = finder.internalFindViewById(R.id.orderLinearLayout);
        orderRelativeLayout = finder.internalFindViewById(R.id.orderRelativeLayout);
        priceTextView = finder.internalFindViewById(R.id.priceTextView);
        tipTextView = finder.internalFindViewById(R.id.tipTextView);
        paymentTypeImage = finder.internalFindViewById(R.id.paymentTypeImage);
    }

}
