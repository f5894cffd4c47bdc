/*
 * Outgoing updateOrderConfirmation message carrying a single long id with its fixed type tag.
 */
package com.calbeza.eurotaxi.connector.messages;

public class UpdateOrderConfirmation implements JSONConvertible{

    public final String type = "updateOrderConfirmation";
    public long id;

    public UpdateOrderConfirmation(long id) {
        this.id = id;
    }
}
