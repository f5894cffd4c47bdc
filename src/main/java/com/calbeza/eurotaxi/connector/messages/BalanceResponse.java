/*
 * Response body holding the balance as an unparsed string; Jackson skips any other keys.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceResponse {

    @JsonProperty("balance")
    public String balance;
}
