/*
 * Builds a statistics row in code. It inflates the row layout into itself, fills the five text
 * fields of StatisticsEntryView once inflation finishes, and loads the white primary and green
 * accent colors. The constructor registers this view with a private binder. create then triggers
 * onFinishInflate, and the binder calls back into onViewChanged to look up the views. setEntry may
 * only be called after create, while the fields are filled.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.calbeza.ataxi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates statistics_entry_view into itself, binds the five text views and loads the colors;
 * build it with create().
 */
public final class BindingStatisticsEntryView extends StatisticsEntryView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public BindingStatisticsEntryView(Context context, boolean isHeader) {
        super(context, isHeader);
        // Puts the private binder in place for just long enough to register this view with it.
        // Restoring the previous notifier afterwards keeps other views that are being built from
        // being attached to this binder.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The colors are loaded here, before setEntry reads them.
        primaryColor = ContextCompat.getColor(getContext(), R.color.white);
        accentColor = ContextCompat.getColor(getContext(), R.color.green);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static StatisticsEntryView create(Context context, boolean isHeader) {
        BindingStatisticsEntryView instance = new BindingStatisticsEntryView(context, isHeader);
        // A view built in code is never inflated from XML, so the framework would not call
        // onFinishInflate. Calling it here adds the layout and binds the fields.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes sure the layout is inflated only once, even if onFinishInflate runs
        // again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.statistics_entry_view, this);
            // Calls back into onViewChanged, which fills the text fields.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        date = finder.internalFindViewById(R.id.statisticsDate);
        orders = finder.internalFindViewById(R.id.statisticsOrders);
        income = finder.internalFindViewById(R.id.statisticsIncome);
        outcome = finder.internalFindViewById(R.id.statisticsOutcome);
        gain = finder.internalFindViewById(R.id.statisticsGain);
    }
}
