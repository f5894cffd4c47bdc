/*
 * Fills one statistics row, either a header or an entry, with its five values in the Scada font at
 * the matching size. A subclass must bind the five text views and set both colors before setEntry
 * is called, or setEntry fails on null views.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.eurotaxi.utils.FontLoader;

/**
 * Row of a statistics entry: date, orders, income, outcome and gain. As in SpendingView, a
 * subclass binds the views and sets the colors; header rows use the header size.
 */
public class StatisticsEntryView extends LinearLayout {
    /**
     * The same context passed to the parent constructor; setEntry loads the font with it.
     */
    Context context;
    boolean isHeader;

    int primaryColor;
    int accentColor;

    TextView date;
    TextView orders;
    TextView income;
    TextView outcome;
    TextView gain;

    public StatisticsEntryView(Context context, boolean isHeader) {
        super(context);
        this.context = context;
        this.isHeader = isHeader;
    }

    public void setEntry(StatisticsEntry entry) {
        // An entry without a date shows an empty cell instead of failing.
        date.setText(entry.date == null ? "" : entry.date.getShortDateForDisplay());
        orders.setText(entry.orders);
        income.setText(entry.income);
        outcome.setText(entry.outcome);
        gain.setText(entry.gain);

        Typeface typeface = FontLoader.getTypeface("fonts/Scada-Regular.ttf", context);
        // getDimension already returns pixels, which is why the size is set in pixel units below
        // and not scaled a second time.
        float size = getResources().getDimension(isHeader ? R.dimen.statistics_header_size : R.dimen.statistics_entry_size);
        for (TextView view : new TextView[]{date, orders, income, outcome, gain}) {
            view.setTypeface(typeface);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Every cell first gets the primary color.
            view.setTextColor(primaryColor);
        }
        // The gain color is set after the loop, so the accent is not overwritten by the primary
        // color.
        gain.setTextColor(accentColor);
    }
}
