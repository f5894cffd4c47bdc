package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * used for methods which do not receive any results
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class DummyResponse {
}
