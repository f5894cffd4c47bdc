/*
 * JSON wrapper that holds only the "location" point of an Address; extra keys are ignored.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry {
	@JsonProperty("location") public Location location;

}
