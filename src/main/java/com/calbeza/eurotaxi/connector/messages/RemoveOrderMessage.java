/*
 * Order removal message, built from an order id or parsed from JSON by a class-wide Gson instance.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveOrderMessage {

    public RemoveOrderMessage(long orderId) {
        this.orderId = orderId;
    }

    /**
     * With no no-arg constructor, Gson creates instances without calling the constructor and fills
     * fields from JSON.
     */
    static public RemoveOrderMessage fromJson(String json) {
        return gson.fromJson(json, RemoveOrderMessage.class);
    }

    private static Gson gson = new Gson();

    @JsonProperty("type")
    public String type;

    @JsonProperty("id")
    public long id;

    @JsonProperty("orderId")
    public long orderId;
}
