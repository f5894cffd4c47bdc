/*
 * Holds the updated Order itself rather than a snapshot, so subscribers read its fields as they
 * stand when handled.
 */
package com.calbeza.eurotaxi.events.order;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order was updated in the order store.
 */
public class OrderUpdatedEvent {

    private final Order order;

    public OrderUpdatedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
