/*
 * Final Order subclass carrying a Context, built via getInstance_ and rebound via rebind; since
 * Order.equals compares exact classes, it never equals a plain Order with the same orderId.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Order_ extends Order {
	private Context context_;

	private Order_(Context context) {
		context_ = context;
		init_();
	}

	public static Order_ getInstance_(Context context) {
		return new Order_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	private void init_() {
	}

}
