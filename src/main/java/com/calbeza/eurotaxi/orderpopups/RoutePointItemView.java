/*
 * Builds one route line whose layout is inflated in code and whose pointText is bound after
 * inflation. create constructs the view and calls onFinishInflate by hand, because a view created
 * with new is never finished by an inflater. The first such call inflates the layout and notifies
 * this view's binder, which runs onViewChanged.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.view.View;

import com.calbeza.ataxi.R;


import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoutePointItemView
        extends RoutePointView
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation from adding the layout's children twice.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public RoutePointItemView(Context context) {
        super(context);
        init();
    }

    public static RoutePointView create(Context context) {
        RoutePointItemView view = new RoutePointItemView(context);
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if ( !inflated ) {
            inflated = true;
            inflate(getContext(), R.layout.single_route_pont_in_popup_layout, this);
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // Swaps in this view's binder so the listener registration lands there, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // pointText is set only here, so setPointText can be used only after create has run.
        this.pointText = finder.internalFindViewById(R.id.pointDescription);
    }
}
