/*
 * Builds a route row in code. It registers itself with a private binder, inflates
 * route_element_view into itself when create calls onFinishInflate, and lets the binder call
 * onViewChanged to bind addressTextView. setAddress may be used only after create returns.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;

import com.calbeza.ataxi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates route_element_view into itself and binds its text view; build it with create().
 */
public final class RouteElementViewInflated extends RouteElementView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public RouteElementViewInflated(Context context, boolean compact) {
        super(context, compact);
        // Swaps in the private binder just long enough to register this view with it. The previous
        // notifier is put back so that views built afterwards are not attached here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static RouteElementView create(Context context, boolean compact) {
        RouteElementViewInflated instance = new RouteElementViewInflated(context, compact);
        // A view built in code is never inflated from XML, so onFinishInflate would not be called.
        // Calling it here adds the layout and binds the field.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a repeated onFinishInflate from inflating the layout a second time.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.route_element_view, this);
            // Makes the binder call onViewChanged, which binds addressTextView.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        addressTextView = finder.internalFindViewById(R.id.addressTextView);
    }
}
