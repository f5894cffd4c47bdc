/*
 * Generic RecyclerView holder that returns its item view cast back to the view type it was built
 * with.
 */
package com.calbeza.eurotaxi.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder whose item view is the whole row.
 */
public class ItemViewHolder<T extends View> extends RecyclerView.ViewHolder {

    public ItemViewHolder(T itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public T getView() {
        return (T) itemView;
    }
}
