/*
 * A route line whose text view, pointText, is assigned by a subclass; setPointText applies the
 * Scada font and then sets the address text.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.widget.LinearLayout;

import com.calbeza.eurotaxi.utils.FontLoader;

import me.grantland.widget.AutofitTextView;

public class RoutePointView extends LinearLayout {

    public AutofitTextView pointText;

    public RoutePointView(Context context) {
        super(context);
    }

    public void setPointText(String addressText) {
        pointText.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", getContext()));
        pointText.setText(addressText);
    }
}
