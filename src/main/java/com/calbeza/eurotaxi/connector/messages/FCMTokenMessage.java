/*
 * Wraps a refreshed token string, written under the refreshedToken key.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FCMTokenMessage {

    /**
     * Stores the given token as-is; a null token gives a null field.
     */
    public FCMTokenMessage(String refreshedToken){
        this.refreshedToken = refreshedToken;
    }

    @JsonProperty("refreshedToken")
    public String refreshedToken;
}
