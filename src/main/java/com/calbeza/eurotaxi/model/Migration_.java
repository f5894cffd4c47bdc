/*
 * Subclass that holds a Context and is made only through getInstance_; rebind swaps the stored
 * context, and init_ is empty, so nothing else runs.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;

public final class Migration_ extends Migration {
	private Context context_;

	private Migration_(Context context) {
		context_ = context;
		init_();
	}

	public static Migration_ getInstance_(Context context) {
		return new Migration_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	private void init_() {
	}
}
