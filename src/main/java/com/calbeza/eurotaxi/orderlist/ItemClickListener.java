/*
 * Callback a list row uses to report a tap and its positions.
 */
package com.calbeza.eurotaxi.orderlist;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, int groupPosition, int childPosition);
}
