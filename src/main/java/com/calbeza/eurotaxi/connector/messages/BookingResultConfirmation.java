/*
 * Outgoing bookingResultConfirmation message carrying a message id and a related order id, both as
 * longs.
 */
package com.calbeza.eurotaxi.connector.messages;

public class BookingResultConfirmation implements JSONConvertible{

    public final String type = "bookingResultConfirmation";
    public long id;
    public long orderId;

    public BookingResultConfirmation(long id, long orderId) {
        this.id = id;
        this.orderId = orderId;
    }
}
