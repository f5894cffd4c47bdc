/*
 * Recycler adapter that holds orders newest first in the items list of its base class.
 * reloadOrders rebuilds the whole list from the store. insertOrder, removeOrder and updateOrder
 * each change one row and tell the view about only that row. Orders are matched by orderId, not by
 * object identity. Taps go to the ItemClickListener set by the owner, when one is set.
 * mainActivity and orderStore must be set, as OrderListRVAdapter does, before reloadOrders or
 * createItemView runs.
 */
package com.calbeza.eurotaxi.orderlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.MainActivity;
import com.calbeza.eurotaxi.OrderItemView;
import com.calbeza.eurotaxi.OrderItemViewInflated;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.ItemViewHolder;
import com.calbeza.eurotaxi.utils.ListRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class OrderListAdapter extends ListRecyclerAdapter {
    MainActivity mainActivity;
    OrderRepository orderStore;

    ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder is cast to ItemViewHolder, and bindOrderItem expects its view to be an
        // OrderItemView.
        bindOrderItem((ItemViewHolder) viewHolder, position);
    }

    @Override
    protected View createItemView(ViewGroup parent, int viewType) {
        return createOrderItemView(parent, viewType);
    }

    /**
     * Clearing first keeps repeated reloads from doubling rows. Sorting a copy leaves the store's
     * own collection in its order. For example, receive times 5 and 9 end up as 9, 5.
     */
    void reloadOrders() {
        items.clear();
        List<Order> orderList = new ArrayList<>();
        orderList.addAll(orderStore.getOrders());
        Collections.sort(orderList, Order.Comparators.RECEIVE_TIME_DESC);
        items.addAll(orderList);
    }

    void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // orderId serves as the row's stable id.
        return items.get(position).orderId;
    }

    protected OrderItemView createOrderItemView(ViewGroup parent, int viewType) {
        return OrderItemViewInflated.create(mainActivity, false, true, true);
    }

    public void bindOrderItem(final ItemViewHolder<OrderItemView> holder, final int position) {
        final OrderItemView item = holder.getView();
        item.setOrder(items.get(position));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the click happens, not when the row was bound,
                    // because inserts and removals shift rows without rebinding them. The same
                    // value is passed as position and childPosition, and groupPosition is 0.
                    itemClickListener.onItemClick(v, holder.getAdapterPosition(), 0, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Out-of-range positions, such as -1 for a row that is being removed, give null instead of
     * throwing.
     */
    Order getOrder(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * Linear scan by orderId that returns -1 when no row has that id.
     */
    int indexOfOrder(Order order) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).orderId == order.orderId) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Adding at index 0 keeps the newest-first order of reloadOrders without sorting again.
     */
    void insertOrder(Order order) {
        items.add(0, order);
        notifyItemInserted(0);
    }

    void removeOrder(Order order) {
        int index = indexOfOrder(order);

        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Replacing in place keeps the row where it is. An order not found in the list is inserted at
     * the top, so an update can also add a row.
     */
    void updateOrder(Order order) {
        int index = indexOfOrder(order);

        if (index >= 0) {
            items.remove(index);
            items.add(index, order);
            notifyItemChanged(index);
        } else {
            insertOrder(order);
        }
    }
}
