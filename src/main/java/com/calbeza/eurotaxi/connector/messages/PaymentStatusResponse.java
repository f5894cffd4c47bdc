/*
 * Response with a payment status string, a numeric id and a card-payment flag that defaults to
 * false when absent.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentStatusResponse {

    @JsonProperty("paymentStatus")
    public String paymentStatus;

    @JsonProperty("id")
    public long id;

    @JsonProperty("isCardPay")
    public boolean isCardPay;
}
