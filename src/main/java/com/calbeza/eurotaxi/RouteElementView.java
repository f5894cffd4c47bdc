/*
 * Shows one address of an order's route in the Scada font, in bold for the first address. In
 * compact mode it limits the address to two lines. addressTextView is null until
 * RouteElementViewInflated binds it.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.utils.FontLoader;

/**
 * One address row of an order. A compact row shows at most two lines; the first address of a
 * route is shown in bold. RouteElementViewInflated binds addressTextView.
 */
public class RouteElementView extends LinearLayout {

    TextView addressTextView;
    boolean compact;

    public RouteElementView(Context context, boolean compact) {
        super(context);
        this.compact = compact;
    }

    public void setAddress(String address, boolean isFirst) {
        Typeface typeface = FontLoader.getTypeface("fonts/Scada-Regular.ttf", getContext());
        // The font comes from FontLoader on every call. Only the weight depends on isFirst.
        addressTextView.setTypeface(typeface, isFirst ? Typeface.BOLD : Typeface.NORMAL);
        // A non-compact row keeps whatever line limit its layout sets.
        if (compact) {
            addressTextView.setMaxLines(2);
        }
        addressTextView.setText(address);
    }
}
