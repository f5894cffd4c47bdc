/*
 * One daily statistics entry read from JSON: a structured date plus order, sum, gain and comment
 * kept as raw strings; unknown keys are skipped.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.model.StatisticsDate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsDailyOrder {

    @JsonProperty("date")
    public StatisticsDate date;

    @JsonProperty("order")
    public String order;

    @JsonProperty("sum")
    public String sum;

    @JsonProperty("gain")
    public String gain;

    @JsonProperty("comment")
    public String comment;
}
