/*
 * Payload bundling call sign, password, IMEI, app version, locale, application id, an update flag
 * and nested analytics into one JSON object.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverInfoMessage {

    /**
     * Copies every argument into the matching field without checks, so null arguments become null
     * fields.
     */
    public DriverInfoMessage(String callSign, String password, String imei, String appVersion,
                             String locale, String applicationId, Boolean ignoreUpdate, AnalyticsData analyticsData){
        this.callSign = callSign;
        this.password = password;
        this.imei = imei;
        this.appVersion = appVersion;
        this.locale = locale;
        this.applicationId = applicationId;
        this.ignoreUpdate = ignoreUpdate;
        this.analyticsData = analyticsData;
    }

    @JsonProperty("callSign")
    public String callSign;

    @JsonProperty("password")
    public String password;

    @JsonProperty("imei")
    public String imei;

    @JsonProperty("appVersion")
    public String appVersion;

    @JsonProperty("locale")
    public String locale;

    @JsonProperty("applicationId")
    public String applicationId;

    /**
     * Boxed Boolean, so it can be null, unlike a primitive flag.
     */
    @JsonProperty("ignoreUpdate")
    public Boolean ignoreUpdate;

    /**
     * Nested object written as its own JSON object holding the installedApps array.
     */
    @JsonProperty("analyticsData")
    public AnalyticsData analyticsData;
}
