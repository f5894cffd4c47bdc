/*
 * Outgoing removeOrderConfirmation message carrying a single long id with its fixed type tag.
 */
package com.calbeza.eurotaxi.connector.messages;

public class RemoveOrderConfirmation implements JSONConvertible{

    public final String type = "removeOrderConfirmation";
    public long id;

    public RemoveOrderConfirmation(long id) {
        this.id = id;
    }
}
