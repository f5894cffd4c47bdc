/*
 * Five tab identifiers with no data or behavior attached.
 */
package com.calbeza.eurotaxi.model;

public enum TabName {
	AIR,
	TRIP,
	ORDER_LIST,
	OFFICE,
	NEWS
	;
}
