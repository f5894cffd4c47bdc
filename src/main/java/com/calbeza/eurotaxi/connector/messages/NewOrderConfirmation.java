/*
 * Outgoing newOrderConfirmation message carrying a single long id alongside its fixed type tag.
 */
package com.calbeza.eurotaxi.connector.messages;

public class NewOrderConfirmation implements JSONConvertible {

    public final String type = "newOrderConfirmation";
    public long id;

    public NewOrderConfirmation(long id) {
        this.id = id;
    }
}
