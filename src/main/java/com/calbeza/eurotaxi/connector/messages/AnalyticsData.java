/*
 * Wraps a string array so it is written as one installedApps array field.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsData {

    /**
     * Keeps the caller's array reference, so later changes to that array show up here.
     */
    public AnalyticsData(String[] apps){
        installedApps = apps;
    }

    @JsonProperty
    public String[] installedApps;
}
