/*
 * Adds nothing to RelativeLayout. Its two-argument constructor lets layouts inflate it from XML.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout used in the app's layouts for the popup's booking blocks.
 */
public class TaxiRelativeLayout extends RelativeLayout {

    public TaxiRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
