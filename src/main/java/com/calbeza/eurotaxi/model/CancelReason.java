/*
 * Cancellation reasons whose toString returns lowercase hyphenated text instead of the constant
 * name, e.g. "client-refused" for CLIENT_REFUSED.
 */
package com.calbeza.eurotaxi.model;

public enum CancelReason {
	POLICE("police"),
	BREAKDOWN("breakdown"),
	OTHER("other"),
	CLIENT_REFUSED("client-refused"),
	ACCIDENTAL_ACCEPT("accidental-accept"),
	;

	private String name;

	CancelReason(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
