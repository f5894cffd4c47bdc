/*
 * One row of statistics JSON keyed by a StatisticsDate, with orders, income, outcome, gain, trips,
 * penalty and commission all kept as strings as received. Jackson can use the no-argument
 * constructor, and the full constructor sets every field in declaration order.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsEntry {

	@JsonProperty("date") public StatisticsDate date;
	@JsonProperty("orders") public String orders;
	@JsonProperty("income") public String income;
	@JsonProperty("outcome") public String outcome;
	@JsonProperty("gain") public String gain;
	@JsonProperty("trips") public String trips;
	@JsonProperty("penalty") public String penalty;
	@JsonProperty("commission") public String commission;

	public StatisticsEntry() {
	}

	public StatisticsEntry(StatisticsDate date, String orders, String income, String outcome, String gain, String trips, String penalty, String commission) {
		this.date = date;
		this.orders = orders;
		this.income = income;
		this.outcome = outcome;
		this.gain = gain;
		this.trips = trips;
		this.penalty = penalty;
		this.commission = commission;
	}
}
