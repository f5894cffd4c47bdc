/*
 * Holds the two HTTP clients used to reach the server, the DriverApi service and a RestClient for
 * file uploads, and keeps their root URL, auth header, error handler and timeouts in step. A
 * subclass must assign apiService, appConfig and serverSettings and then call initialize, which
 * creates the RestClient and points both clients at the stored server. Listeners hear about
 * readiness changes only when notifyListeners is called.
 */
package com.calbeza.eurotaxi.connector;

import android.text.TextUtils;
import android.util.Log;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.ApplicationConfig;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayList;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class ConnectionManager {
	private static final String logTag = ConnectionManager.class.getCanonicalName();
	public DriverApi apiService;
	public RestClient restClient;
	public Geocoder geocoder;
	public String authToken;
	private ArrayList<ConnectionStateListener> listeners = new ArrayList<>();
	ApplicationConfig appConfig;
	AppSettings serverSettings;

	public interface ConnectionStateListener {
		void onStateChanged(boolean ready);
	}

	public void clearAuthToken() {
		this.authToken = null;
	}

	public void addListener(ConnectionStateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectionStateListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void setAuthToken(String token) {
		authToken = token;
		// Both clients get fresh SimpleClientHttpRequestFactory objects here, and these carry none
		// of the timeouts set by applyTimeouts, so applyTimeouts has to run after this call for
		// those limits to hold.
		apiService.getRestTemplate().setRequestFactory(new SimpleClientHttpRequestFactory());
		restClient.getRestTemplate().setRequestFactory(new SimpleClientHttpRequestFactory());
		// Logs only whether a token exists, not its value.
		Logger.debug(logTag, "Set authToken. authToken is " + (token == null ? "null" : "set"));
		apiService.setHeader("X-Auth-Token", token);
		restClient.setHeader("X-Auth-Token", token);
	}

	public void setServer(String host, int port) {
		String serverUrl = buildServerUrl(host, port);
		apiService.setRootUrl(serverUrl);
		restClient.setRootUrl(serverUrl);
	}

	// Falls back to the default host and port when none are stored
	private void applyServerSettings() {
		String host = serverSettings.getHost().get();
		Integer port = serverSettings.getHttpPort().get();
		if (TextUtils.isEmpty(host)) host = "api.fleet.example";
		// A missing, zero or negative port falls back to 443, which buildServerUrl turns into an
		// https address.
		if (port == null || port <= 0) port = 443;
		setServer(host, port);
	}

	private String buildServerUrl(String host, int port) {
		if (port == 443) {
			return "https://" + host;
		} else {
			return "http://" + host + ":" + port;
		}
	}

	/**
	 * Computes the same URL that applyServerSettings uses, from the current settings, without
	 * changing either client.
	 */
	public String getServerUrl() {
		String host = serverSettings.getHost().get();
		Integer port = serverSettings.getHttpPort().get();
		if (TextUtils.isEmpty(host)) host = "api.fleet.example";
		if (port == null || port <= 0) port = 443;
		return buildServerUrl(host, port);
	}

	public void notifyListeners(boolean ready) {
		for (ConnectionStateListener listener : listeners) {
			listener.onStateChanged(ready);
		}
	}

	public void applyTimeouts() {
		ArrayList<ClientHttpRequestFactory> factories = new ArrayList<ClientHttpRequestFactory>() {
			{
				add(apiService.getRestTemplate().getRequestFactory());
				add(restClient.getRestTemplate().getRequestFactory());
			}
		};

		for (ClientHttpRequestFactory factory : factories) {
			if (factory instanceof SimpleClientHttpRequestFactory) {
				Log.d("HTTP", "HttpUrlConnection is used");
				SimpleClientHttpRequestFactory f = (SimpleClientHttpRequestFactory) factory;
				// 10000 ms gives a ten-second connect and read limit; factories of any other type
				// keep their own values.
				f.setConnectTimeout(10000);
				f.setReadTimeout(10000);
			} else if (factory instanceof HttpComponentsClientHttpRequestFactory) {
				Log.d("HTTP", "HttpClient is used");
				HttpComponentsClientHttpRequestFactory f = (HttpComponentsClientHttpRequestFactory) factory;
				f.setReadTimeout(10000);
				f.setConnectTimeout(10000);
			}
		}
	}

	public void initialize() {
		apiService.setRestErrorHandler(appConfig);
		restClient = new RestClient();
		restClient.setRestErrorHandler(appConfig);
		// Must come after the RestClient is created, since setServer writes the root URL into both
		// clients.
		applyServerSettings();
	}
}
