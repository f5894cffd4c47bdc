/*
 * Callbacks for a tap and for a raw touch event; onTouch returns a boolean to the caller.
 */
package com.calbeza.eurotaxi;

import android.view.MotionEvent;

public interface TouchListener {
    void onTap();

    boolean onTouch(MotionEvent event);
}
