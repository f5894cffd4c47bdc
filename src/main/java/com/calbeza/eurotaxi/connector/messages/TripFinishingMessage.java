/*
 * Reports a finished trip's route length and price as two primitive doubles.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TripFinishingMessage {

    /**
     * Argument order is length then price; swapping them would still compile.
     */
    public TripFinishingMessage(double length, double price){
        this.routeLength = length;
        this.price = price;
    }

    @JsonProperty("routeLength")
    public double routeLength;

    @JsonProperty("price")
    public double price;
}
