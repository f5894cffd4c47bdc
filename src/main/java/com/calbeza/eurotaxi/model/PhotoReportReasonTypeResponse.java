/*
 * Photo report reason type, read from JSON as a string id and name.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PhotoReportReasonTypeResponse {
	@JsonProperty("id") public String id;
	@JsonProperty("name") public String name;

}
