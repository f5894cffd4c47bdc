/*
 * Shows one statistics row or header as four text views: time, comment, sum and profit. Subclasses
 * bind the text views and set primaryColor and accentColor; both default to 0 until then. setEntry
 * fills a row from a Spending and styles it, and setHeader fills and styles a header row.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.utils.FontLoader;

public class SpendingView extends LinearLayout {
    /**
     * Held for the font lookup in setEntry.
     */
    Context context;
    /**
     * When true, setEntry leaves colors and sizes as the layout set them.
     */
    boolean isHeader;

    int primaryColor;
    int accentColor;

    public SpendingView(Context context, boolean isHeader) {
        super(context);
        this.context = context;
        this.isHeader = isHeader;
    }

    TextView time;
    TextView comment;
    TextView sum;
    TextView profit;

    /**
     * The text views must be bound before this call, or it throws.
     */
    public void setEntry(Spending spending){
        time.setText(spending.time);
        comment.setText(spending.comment);
        sum.setText(spending.sum);
        profit.setText(spending.gain);

        // The same font asset is applied to all four fields for both header and regular rows.
        Typeface typeface = FontLoader.getTypeface(
                "fonts/Scada-Regular.ttf",
                context
        );

        time.setTypeface(typeface);
        comment.setTypeface(typeface);
        sum.setTypeface(typeface);
        profit.setTypeface(typeface);

        if(!isHeader){
            // Only the sum uses the accent color; the other three fields use the primary color.
            time.setTextColor(primaryColor);
            comment.setTextColor(primaryColor);
            sum.setTextColor(accentColor);
            profit.setTextColor(primaryColor);

            // getDimension returns pixels, so the sizes below are set with COMPLEX_UNIT_PX to
            // avoid scaling them a second time.
            float entrySize = getResources().getDimension(R.dimen.statistics_entry_size);
            // The comment gets its own size and may differ from the other three fields.
            float commentSize = getResources().getDimension(R.dimen.statistic_daily_expance_comment);

            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, entrySize);
            comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentSize);
            sum.setTextSize(TypedValue.COMPLEX_UNIT_PX, entrySize);
            profit.setTextSize(TypedValue.COMPLEX_UNIT_PX, entrySize);
        }
    }

    public void setHeader(String time, String comment, String sum, String profit){
        this.time.setText(time);
        this.comment.setText(comment);
        this.sum.setText(sum);
        this.profit.setText(profit);

        // One header size is used for all four fields, set in pixels for the same reason as in
        // setEntry.
        float headerSize = getResources().getDimension(R.dimen.statistics_header_size);

        this.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
        this.comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
        this.sum.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
        this.profit.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);

        // Headers use only the primary color, with no accent on the sum.
        this.time.setTextColor(primaryColor);
        this.comment.setTextColor(primaryColor);
        this.sum.setTextColor(primaryColor);
        this.profit.setTextColor(primaryColor);
    }

}
