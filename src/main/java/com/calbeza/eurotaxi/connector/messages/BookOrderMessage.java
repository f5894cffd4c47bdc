/*
 * Outgoing orderBooking request carrying the order id and a nullable delivery time.
 */
package com.calbeza.eurotaxi.connector.messages;

public class BookOrderMessage implements JSONConvertible {

    public String type = "orderBooking";
    public Integer deliveryTime;
    public long id;

    /**
     * Static counter shared by all instances, incremented once per construction.
     */
    public static int messageId = 0;

    public BookOrderMessage(long orderId, Integer deliveryTime) {
        this.deliveryTime = deliveryTime;
        this.id = orderId;
        messageId++;
    }
}
