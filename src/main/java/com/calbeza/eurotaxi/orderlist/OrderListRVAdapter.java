/*
 * Concrete order adapter created through create(Context). It is wired to the cached order
 * repository and, when the context is a MainActivity, to that activity, and then loads the orders
 * once.
 */
package com.calbeza.eurotaxi.orderlist;

import android.content.Context;
import android.util.Log;

import com.calbeza.eurotaxi.CachedOrderRepository;
import com.calbeza.eurotaxi.MainActivity;

public final class OrderListRVAdapter
    extends OrderListAdapter
{

    private Context context;

    private OrderListRVAdapter(Context context) {
        this.context = context;
        initialize();
    }

    public static OrderListRVAdapter create(Context context) {
        return new OrderListRVAdapter(context);
    }

    private void initialize() {
        orderStore = CachedOrderRepository.getInstance(context);
        // Any other context only logs a warning and leaves mainActivity null, which
        // createOrderItemView then passes to OrderItemViewInflated.create.
        if (context instanceof MainActivity) {
            mainActivity = ((MainActivity) context);
        } else {
            Log.w("OrderListRVAdapter_", ((("Due to Context class "+ context.getClass().getSimpleName())+", the @RootContext MainActivity won't be populated")));
        }
        // Orders are loaded here and again for each new list view; later changes come through
        // insert, update and remove.
        reloadOrders();
    }

}
