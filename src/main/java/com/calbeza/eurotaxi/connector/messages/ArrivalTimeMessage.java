/*
 * Carries a single integer delivery time, written to JSON under the deliveryTime key.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArrivalTimeMessage {

    public ArrivalTimeMessage(int deliveryTime){
        this.deliveryTime = deliveryTime;
    }

    /**
     * Primitive int, so it can never be null and defaults to 0.
     */
    @JsonProperty("deliveryTime")
    public int deliveryTime;
}
