/*
 * Carries a cancellation reason as text under the cancelReason key.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.model.CancelReason;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CancelOrderMessage {

    /**
     * Stores reason.toString(), so a null reason throws NullPointerException here.
     */
    public CancelOrderMessage(CancelReason reason){
        this.cancelReason = reason.toString();
    }

    @JsonProperty("cancelReason")
    public String cancelReason;
}
