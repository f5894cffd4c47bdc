/*
 * Looks up an address through the Google Maps geocoding JSON endpoint and maps the reply onto
 * GeoCodeResults. The constructor reduces the template to a single Jackson converter. geocode then
 * sends a GET with an Accept: application/json header and the address bound as a query variable.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.model.GeoCodeResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class GoogleGeocoder implements Geocoder {

    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Plain http root; the path and query are appended per call by concatenation.
     */
    private String mapsBaseUrl = "http://maps.google.com/maps/api";
    
    
    public GoogleGeocoder(Context context) {
        // After clearing, Jackson is the only converter, so a reply in a format it cannot read
        // makes exchange throw.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
    }

    
    @Override
    public GeoCodeResults geocode(String address) {
        HttpHeaders requestHeaders = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        
        acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
        requestHeaders.setAccept(acceptableMediaTypes);
        HttpEntity requestEntity = new HttpEntity(requestHeaders);
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // Bound by name to {address} and percent-encoded during expansion, so a space becomes %20;
        // sensor=true is a fixed part of the query.
        urlVariables.put("address", address);
        
        // There is no try/catch, so any RestClientException from exchange goes straight to the
        // caller.
        ResponseEntity<GeoCodeResults> responseEntity = restTemplate.exchange(mapsBaseUrl.concat("/geocode/json?address={address}&sensor=true"), HttpMethod.GET, requestEntity, GeoCodeResults.class, urlVariables);

        return responseEntity.getBody();
    }
}
