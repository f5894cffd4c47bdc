/*
 * Startup step that reads the stored HTTP and UDP port settings; if either read throws, both
 * settings are removed together, even one that read fine.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;

import com.calbeza.eurotaxi.AppSettings;

public class Migration {
	public static void run(Context context) {
		AppSettings appSettings = new AppSettings(context);
		try {
			// values that cannot be read as Integer are removed
			Integer httpPort = appSettings.getHttpPort().get();
			Integer udpPort = appSettings.getUdpPort().get();
		} catch ( Exception e ) {
			appSettings.getHttpPort().remove();
			appSettings.getUdpPort().remove();
		}
	}
}
