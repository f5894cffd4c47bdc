/*
 * Carries the added order; the field is final, so every subscriber gets the same Order reference.
 */
package com.calbeza.eurotaxi.events.order;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order was added in the order store.
 */
public class OrderAddedEvent {

    private final Order order;

    public OrderAddedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
