/*
 * Lists an array of statistics entries as rows, reusing row views when it can. setEntries must be
 * called before the list asks for a count, since getCount reads the array length.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbeza.eurotaxi.model.StatisticsEntry;

public class StatisticsAdapter extends BaseAdapter {
    /**
     * Must be set before getView builds its first new row.
     */
    Context context;

    private StatisticsEntry[] entries;

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public void setEntries(StatisticsEntry[] entries) {
        this.entries = entries;
    }

    @Override
    public int getCount() {
        // Throws if setEntries was never called, because the array is still null.
        return entries.length;
    }

    public StatisticsEntry getEntry(int position) {
        return entries[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StatisticsEntry entry = getEntry(position);
        StatisticsEntryView view;
        // A recycled view is reused only if it is a StatisticsEntryView; any other view is
        // replaced.
        if(convertView != null && convertView instanceof StatisticsEntryView){
            view = (StatisticsEntryView) convertView;
        } else {
            // New rows are built as regular rows, never as headers.
            view = BindingStatisticsEntryView.create(context, false);
        }
        view.setEntry(entry);
        return view;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the array is replaced.
        return position;
    }

}
