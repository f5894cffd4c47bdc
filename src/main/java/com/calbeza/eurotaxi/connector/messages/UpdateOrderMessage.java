/*
 * Incoming order update parsed by Gson into the shared order fields.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateOrderMessage extends BasicOrderMessage {

    /**
     * zzz, like z in NewOrderMessage, is a SimpleDateFormat general time-zone field, so both
     * parsers read the same date form.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("EEE MMM dd yyyy HH:mm:ss zzz").create();

    public static UpdateOrderMessage fromJson(String json) {
        return gson.fromJson(json, UpdateOrderMessage.class);
    }

}
