/*
 * Enum of four connection and booking event kinds with no fields.
 */
package com.calbeza.eurotaxi.connector;

public enum ConnectionEvent {
	ACTION_UNAVAILABLE,
	LOST_CONNECTION,
	SUCCESSFULL_BOOKING,
	UNSUCCESSFULL_BOOKING
}
