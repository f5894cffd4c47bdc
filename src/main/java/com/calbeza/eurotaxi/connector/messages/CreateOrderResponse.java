/*
 * Response read after creating an order, keeping only its numeric id and ignoring other keys.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateOrderResponse {

    @JsonProperty("id")
    public long id;
}
