/*
 * Holds one tariff option deserialised by Jackson from JSON. Unknown properties are ignored, and
 * money amounts are kept as BigDecimal so they avoid binary rounding.
 */
package com.calbeza.eurotaxi.counter;

import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class Option {
    @JsonProperty("id") public int id;
    @JsonProperty("name") public String name;
    @JsonProperty("districtName") public String districtName;
    @JsonProperty("stayTime") public double stayTime;
    @JsonProperty("routeLength") public double routeLength;
    @JsonProperty("priceForKm") public BigDecimal priceForKm;
    @JsonProperty("priceForWaiting") public BigDecimal priceForWaiting;
    @JsonProperty("startPrice") public BigDecimal startPrice;
    @JsonProperty("multiplier") public BigDecimal multiplier;
    @JsonProperty("minPrice") public BigDecimal minPrice;

    @Override
    public String toString() {
        // Only stayTime and routeLength appear in the text form; the id, names and prices are left
        // out.
        return "Option [stayTime=" + stayTime + ", routeLength=" + routeLength + "]";
    }
}
