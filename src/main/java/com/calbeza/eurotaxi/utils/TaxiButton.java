/*
 * Plain Button subclass with only the constructor that layout inflation calls.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button used in the app's layouts.
 */
public class TaxiButton extends Button {

    public TaxiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
