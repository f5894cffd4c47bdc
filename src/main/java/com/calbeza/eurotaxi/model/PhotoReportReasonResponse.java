/*
 * Photo report reason read from JSON, reached through the "reason" list of AuthenticationInfo,
 * with id, name, status text, nested types and images; unknown keys are ignored.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoReportReasonResponse {
	@JsonProperty("id") public int id;
	@JsonProperty("name") public String name;
	@JsonProperty("status") public String status;
	@JsonProperty("types") public List<PhotoReportReasonTypeResponse> typeList;
	@JsonProperty("images") public List<PhotoReportImageListResponse> imageList;

}
