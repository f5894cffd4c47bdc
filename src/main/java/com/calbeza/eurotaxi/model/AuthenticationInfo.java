package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationInfo {
	@JsonProperty("authToken") public String authToken;
	@JsonProperty("code") public String code;
	@JsonProperty("message") public String message;
	@JsonProperty("url") public String url;
	/**
	 * Bound from the JSON key "reason", not "reasonList".
	 */
	@JsonProperty("reason") public List<PhotoReportReasonResponse> reasonList;

	/**
	 * True only for exactly "UpdateApp"; the match is case-sensitive, and a missing code is false.
	 */
	public boolean isUpdateMandatory() {
		return "UpdateApp".equals(code);
	}
}
