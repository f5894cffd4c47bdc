/*
 * Incoming order read through Gson, adding timeOfArrival and a forced-tag check.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NewOrderMessage extends BasicOrderMessage {

    static final String FORCED_ORDER_TAG_NAME = "forced";

    /**
     * Gson matches JSON keys to field names and ignores the Jackson annotations; dates must fit
     * this SimpleDateFormat pattern.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("EEE MMM dd yyyy HH:mm:ss z").create();

    public static NewOrderMessage fromJson(String json) {
        return gson.fromJson(json, NewOrderMessage.class);
    }

    /**
     * tags must not be null, since Arrays.asList on a null array throws NullPointerException.
     */
    public boolean isOrderForced() {
        return Arrays.asList(tags).contains(FORCED_ORDER_TAG_NAME);
    }

    @JsonProperty("timeOfArrival")
    public String timeOfArrival;
}
