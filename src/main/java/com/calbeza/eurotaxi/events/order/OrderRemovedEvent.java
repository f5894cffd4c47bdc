/*
 * Carries the removed order as a final reference, returned unchanged by getOrder to every
 * subscriber.
 */
package com.calbeza.eurotaxi.events.order;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order was removed in the order store.
 */
public class OrderRemovedEvent {

    private final Order order;

    public OrderRemovedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
