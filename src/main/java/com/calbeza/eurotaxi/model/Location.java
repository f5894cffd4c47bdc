/*
 * Latitude and longitude read from JSON "lat" and "lng"; a key absent from the JSON leaves that
 * value at 0.0.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
	@JsonProperty("lat") public double lat;
	@JsonProperty("lng") public double lng;

}
