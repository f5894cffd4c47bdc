/*
 * One spending record from statistics JSON: a StatisticsDate plus comment, sum, gain and time kept
 * as unparsed strings. Jackson can use the empty constructor, while the full one sets every field
 * directly.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Spending {
	@JsonProperty("date") public StatisticsDate date;
	@JsonProperty("comment") public String comment;
	@JsonProperty("sum") public String sum;
	@JsonProperty("gain") public String gain;
	@JsonProperty("time") public String time;

	public Spending(){
	}

	public Spending(StatisticsDate date, String comment, String sum, String gain, String time) {
		this.date = date;
		this.comment = comment;
		this.sum = sum;
		this.gain = gain;
		this.time = time;
	}

}
