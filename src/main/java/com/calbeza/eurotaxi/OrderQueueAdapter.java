/*
 * Adapts a mixed array of date-header Strings and Order objects to a ListView. Each position is
 * classed by its element: a String is view type 0, an Order type 1, and anything else throws.
 * Header rows reuse an inflated layout whose TextView is kept in the view tag. Order rows are
 * OrderItemView instances given a minimum height of 60 density-independent pixels. The context
 * must be an Activity, because initInflater casts it to get the inflater.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.Order;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class OrderQueueAdapter extends BaseAdapter {
    Context context;

    Object[] items;

    // Read only when a new OrderItemView row is created, so changing it does not alter rows being
    // reused.
    boolean showDetails = true;

    protected LayoutInflater inflater;

    public void initInflater() {
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount(){
        // A null array counts as empty, so the list shows no rows until setItems supplies one.
        return items == null ? 0 : items.length;
    }

    public void setItems(Object[] items){
        this.items = items;
    }

    public void setShowDetails(boolean showDetails){
        this.showDetails = showDetails;
    }

    @Override
    public Object getItem(int position){
        return items[position];
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public int getViewTypeCount() { return 3; }

    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);
        if (item instanceof Order) {
            return 1;
        } else if (item instanceof String) {
            return 0;
        } else {
            throw new IllegalStateException("Found object of the wrong type in the orderQueue. In position: "+position);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Object item = getItem(position);
        View returnedView = null;

        switch (getItemViewType(position)) {
            case 0:
                TextView textView = null;
                // A recycled view for type 0 was inflated by this branch, so its tag holds the
                // TextView stored then.
                if (convertView == null) {
                    returnedView = inflater.inflate(R.layout.date_layout_in_order_queue, null, true);
                    textView = returnedView.findViewById(R.id.mainTextView);
                    returnedView.setTag(textView);
                } else {
                    returnedView = convertView;
                    textView = (TextView) returnedView.getTag();
                }

                textView.setText((String) item);
                break;
            case 1:
                OrderItemView orderItemView;
                // A new row is built when nothing can be recycled or the recycled view is not an
                // OrderItemView; otherwise the row is reused and only its order is replaced.
                if (convertView == null||!(convertView instanceof OrderItemView)) {
                    returnedView = OrderItemViewInflated.create(context, false, false, showDetails);
                }else {
                    returnedView = convertView;
                }
                orderItemView = (OrderItemView) returnedView;
                orderItemView.setOrder((Order) item);
                // densityDpi divided by 160 gives the scale factor, so the minimum is 60 dp in
                // pixels: at 480 dpi, 480 / 160 * 60 = 180 px.
                returnedView.setMinimumHeight((int) (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 60));
                break;
        }

        return returnedView;
    }
}
