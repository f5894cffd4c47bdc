/*
 * Jackson fills typeId and path from the JSON fields of the same names and skips any other fields.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A photo the server already has for a photo type of a report reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoReportImageListResponse {
	@JsonProperty("typeId") public String typeId;
	@JsonProperty("path") public String path;

}
