/*
 * Base adapter that holds an order list and wraps each created row view in an ItemViewHolder;
 * subclasses supply the row view and the binding.
 */
package com.calbeza.eurotaxi.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.model.Order;

import java.util.ArrayList;

/**
 * RecyclerView adapter over the orders in items: one row per order, each row made by
 * createItemView and held by an ItemViewHolder.
 */
public abstract class ListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the adapter reports zero rows until a subclass fills it.
     */
    protected ArrayList<Order> items = new ArrayList<>();

    protected abstract View createItemView(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder<>(createItemView(parent, viewType));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
