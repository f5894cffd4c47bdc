/*
 * Jackson-mapped geocoding result holding formatted address text and its geometry; unknown JSON
 * fields are ignored when reading.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {
	@JsonProperty("formatted_address") public String formatted_address;
	@JsonProperty("geometry") public Geometry geometry;

}
