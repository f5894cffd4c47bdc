/*
 * Outgoing keepAlive message pairing a numeric id with a 3D point and optional trip state: order
 * id, stay time, route length, price, locale and pause flag.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.counter.GeographicalPoint3D;

public class KeepAliveMessage implements JSONConvertible {
    public final String type = "keepAlive";
    public int id;

    /**
     * Package-private and boxed, so each of these may be null.
     */
    GeographicalPoint3D point;
    Long orderId;
    Long stayTime;
    Double routeLength;
    Double price;
    String locale;
    Boolean isOrderOnPause;

    public KeepAliveMessage(int id, GeographicalPoint3D location, Long orderId, Long orderStayTime, Double routeLength, Double price, String locale, Boolean pause) {
        this.id = id;
        this.point = location;
        this.orderId = orderId;
        this.stayTime = orderStayTime;
        this.routeLength = routeLength;
        this.price = price;
        this.locale = locale;
        this.isOrderOnPause = pause;
    }
}
