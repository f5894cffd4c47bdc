/*
 * Circular sector described only by its radius, fixed at construction.
 */
package com.calbeza.eurotaxi.model;

public class RoundSector {

	private double radius;

	public RoundSector(double radius){
		this.radius = radius;
	}

	public double getRadius(){
		return radius;
	}
}
