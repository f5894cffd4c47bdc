/*
 * Builds a row view in code, inflates its layout on first finish, and binds the four text views
 * and two colors that SpendingView uses. The constructor sets the colors and registers this view
 * with its own notifier. onFinishInflate then inflates the layout and fires that notifier, which
 * calls onViewChanged to look up the views by id.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.calbeza.ataxi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BasicOrderMessageView extends SpendingView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice when onFinishInflate is called again.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public BasicOrderMessageView(Context context, boolean isHeader) {
        super(context, isHeader);
        initColors();
    }

    /**
     * Objects built with new are not inflated from XML, so onFinishInflate is called here by hand;
     * without it the text fields stay null and setEntry would throw.
     */
    public static SpendingView create(Context context, boolean isHeader) {
        BasicOrderMessageView instance = new BasicOrderMessageView(context, isHeader);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if(!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.basic_order_message_view, this);
            // Fires onViewChanged on this view, so the fields are bound right after the layout's
            // children exist.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void initColors() {
        // Swaps in this view's notifier so the next line registers the listener with binder; the
        // old notifier is put back after, so other views do not receive it.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The colors are fixed here, before any setEntry call, so rows show white text and a green
        // sum.
        primaryColor = ContextCompat.getColor(getContext(), R.color.white);
        accentColor = ContextCompat.getColor(getContext(), R.color.green);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        time = finder.internalFindViewById(R.id.time);
        comment = finder.internalFindViewById(R.id.comment);
        sum = finder.internalFindViewById(R.id.sum);
        profit = finder.internalFindViewById(R.id.profit);
    }

}
