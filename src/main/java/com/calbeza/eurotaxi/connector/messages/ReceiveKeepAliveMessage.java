/*
 * Incoming keep-alive reply parsed with a shared Gson instance into its type, numeric id and
 * tariff option.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.counter.Option;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiveKeepAliveMessage {

    static public ReceiveKeepAliveMessage fromJson(String json) {
        return gson.fromJson(json, ReceiveKeepAliveMessage.class);
    }


    /**
     * Initialized when the class loads, so fromJson above can use it despite the declaration
     * order.
     */
    public static Gson gson = new Gson();

    @JsonProperty("type")
    public String type;

    @JsonProperty("id")
    public int id;

    @JsonProperty("tariff")
    public Option tariff;
}
