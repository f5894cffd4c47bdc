/*
 * Polygon sector given by Mapbox LatLng corners; the caller's list is kept and returned itself,
 * not copied.
 */
package com.calbeza.eurotaxi.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class PolygonSector {

	private ArrayList<LatLng> cornersCoords;

	public PolygonSector(ArrayList<LatLng> cornersCoords){
		this.cornersCoords = cornersCoords;
	}

	public  ArrayList<LatLng> getCornersCoords(){
		return cornersCoords;
	}
}
