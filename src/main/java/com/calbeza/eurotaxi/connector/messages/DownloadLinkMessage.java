/*
 * Holds a single appLink string from the JSON; any other keys are ignored on read.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadLinkMessage {
    @JsonProperty("appLink")
    public String appLink;
}
