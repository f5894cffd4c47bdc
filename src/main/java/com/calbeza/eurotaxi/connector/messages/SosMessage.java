/*
 * Outgoing sosMessage carrying longitude and latitude, either of which may be null.
 */
package com.calbeza.eurotaxi.connector.messages;

public class SosMessage implements JSONConvertible{

    public String type = "sosMessage";
    public Double longitude;
    public Double latitude;

    public SosMessage(Double longitude, Double latitude){
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Leaves both coordinates null.
     */
    public SosMessage(){}
}
