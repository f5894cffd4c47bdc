/*
 * Shows a list of strings, one StringListItemView per row, reusing views when given one. Context
 * and items must be set first, since getCount and getView read them.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class StringListAdapter extends BaseAdapter {
    Context context;

    ArrayList<String> items;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Throws if setItems was never called.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StringListItemView view;
        if(convertView == null){
            // A new row view is built from the context set through setContext.
            view = StringListFactory.create(context);
        } else {
            // Assumes every recycled view came from this adapter; any other view type fails the
            // cast.
            view = (StringListItemView) convertView;
        }

        view.setText(getItemText(position));

        return view;
    }
}
