/*
 * Builds a text row in code. It registers itself with a private binder, inflates
 * string_list_item_view into itself when create calls onFinishInflate, and binds itemTextView in
 * onViewChanged. setText may be used only after create returns.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;

import com.calbeza.ataxi.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates string_list_item_view into itself and binds its text view; build it with create().
 */
public final class StringListFactory extends StringListItemView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public StringListFactory(Context context) {
        super(context);
        // Swaps in the private binder only while this view registers with it. The previous
        // notifier is then restored, so other views being built are not attached to this binder.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static StringListItemView create(Context context) {
        StringListFactory instance = new StringListFactory(context);
        // A view built in code never gets onFinishInflate from XML inflation, so create calls it
        // to add the layout and bind the field.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice if onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.string_list_item_view, this);
            // The binder calls onViewChanged, which fills itemTextView.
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
        itemTextView = finder.internalFindViewById(R.id.itemTextView);
    }
}
