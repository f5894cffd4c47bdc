/*
 * Turns a free-text address into GeoCodeResults; GoogleGeocoder implements it.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.model.GeoCodeResults;

public interface Geocoder {

    public GeoCodeResults geocode(String address);
}
