/*
 * Shared field set for order messages, extended by NewOrderMessage and UpdateOrderMessage; Jackson
 * maps each key through @JsonProperty and skips unknown keys. Absent primitive fields stay at zero
 * or false, while absent dates, strings, arrays and amounts stay null.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicOrderMessage {

    @JsonProperty("id")
    public long id;

    @JsonProperty("bookingTime")
    public Date bookingTime;

    @JsonProperty("arrivalTime")
    public Date arrivalTime;

    @JsonProperty("preOrderTime")
    public Date preOrderTime;

    @JsonProperty("onPlaceTime")
    public Date onPlaceTime;

    @JsonProperty("phone")
    public String phone;

    @JsonProperty("comment")
    public String comment;

    @JsonProperty("route")
    public String[] route;

    /**
     * Money amounts use BigDecimal for exact decimal values, whereas sum and gain below stay as
     * strings.
     */
    @JsonProperty("cost")
    public BigDecimal cost;

    @JsonProperty("tipAmount")
    public BigDecimal tipAmount;

    @JsonProperty("commissionAmount")
    public BigDecimal commissionAmount;

    @JsonProperty("startCoords")
    public double[] startCoords;

    @JsonProperty("status")
    public String status;

    @JsonProperty("isSos")
    public boolean isSos;

    @JsonProperty("callSign")
    public String callSign;

    /**
     * Separate from id; both default to 0 when missing from the input.
     */
    @JsonProperty("orderId")
    public long orderId;

    @JsonProperty("sum")
    public String sum;

    @JsonProperty("gain")
    public String gain;

    @JsonProperty("type")
    public String type;

    @JsonProperty("backgroundColor")
    public String backgroundColor;


    /**
     * Scanned by NewOrderMessage.isOrderForced for the forced tag.
     */
    @JsonProperty("tags")
    public String[] tags;
}
