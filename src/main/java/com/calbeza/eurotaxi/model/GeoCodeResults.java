/*
 * JSON reply whose "results" array Jackson reads into a list of Address objects; other fields are
 * ignored.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoCodeResults {
	@JsonProperty("results") public List<Address> addresses;

}
