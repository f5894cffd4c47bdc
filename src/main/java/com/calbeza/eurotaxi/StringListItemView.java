/*
 * Shows one line of text. itemTextView is null until StringListFactory binds it, so setText only
 * works on rows built through create.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One text row of a StringListAdapter; StringListFactory binds itemTextView.
 */
public class StringListItemView extends LinearLayout {

    TextView itemTextView;

    public StringListItemView(Context context) {
        super(context);
    }

    public void setText(String text) {
        itemTextView.setText(text);
    }
}
