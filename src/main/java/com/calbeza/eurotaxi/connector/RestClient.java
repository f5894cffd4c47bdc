/*
 * REST client for multipart file uploads. It implements the same client interfaces as DriverApi,
 * so ConnectionManager can give it the same root URL, auth header, error handler and timeouts.
 * Header setters only fill a map, and sendFilesForReason, the one request method, copies just the
 * X-Auth-Token entry from that map into its request. A 404 answer becomes an empty DummyResponse;
 * other Spring errors either propagate or go to the registered handler.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.connector.messages.DummyResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.NestedRuntimeException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class RestClient implements org.androidannotations.rest.spring.api.RestClientErrorHandling, org.androidannotations.rest.spring.api.RestClientHeaders, org.androidannotations.rest.spring.api.RestClientRootUrl, org.androidannotations.rest.spring.api.RestClientSupport {

	private RestTemplate restTemplate = new RestTemplate();
	private org.androidannotations.rest.spring.api.RestErrorHandler errorHandler;
	private HashMap<String, String> defaultHeaders = new HashMap<String, String>();
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String baseUrl = "";

	public RestClient() {
		// Replaces the default converters with JSON, plain text and form converters; the form
		// converter is what writes the multipart body built below.
		restTemplate.getMessageConverters().clear();
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
	}

	public DummyResponse sendFilesForReason( long reasonId, Map<String, FileSystemResource> files ) {

		try {
			HttpHeaders httpHeaders = new HttpHeaders();
			httpHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("multipart/form-data")));
			httpHeaders.set("Content-Type", "multipart/form-data");
			// Headers stored under any other key, such as Cookie or Authorization, are not sent
			// with this request.
			httpHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

			MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

			// Each map entry becomes one form part named by its key; an empty map still posts an
			// empty form.
			for( Map.Entry<String, FileSystemResource> entry: files.entrySet() ){
				form.add(entry.getKey(), entry.getValue());
			}

			final HttpEntity<Object> entity = new HttpEntity<Object>( form, httpHeaders );

			HashMap<String, Object> urlVariables = new HashMap<String, Object>();

			urlVariables.put("reasonId", reasonId);

			ResponseEntity<DummyResponse> response;

			response = restTemplate.exchange(
					baseUrl.concat("/drivers/{reasonId}/send"),
					HttpMethod.POST,
					entity,
					DummyResponse.class,
					urlVariables
			);

			return response.getBody();
		} catch (final NestedRuntimeException e) {

			// A missing resource is treated as an empty answer
			if (e instanceof HttpStatusCodeException){
				HttpStatusCodeException status = (HttpStatusCodeException) e;

				if( status.getStatusCode().equals( HttpStatus.NOT_FOUND) ) {
					return new DummyResponse();
				}
			}

			// Without a handler the exception propagates; with one, the handler runs and the
			// method returns null.
			if (errorHandler == null)
				throw e;
			errorHandler.onRestClientExceptionThrown(e);
		}

		return null;
	}

	@Override
	public void setRestErrorHandler(org.androidannotations.rest.spring.api.RestErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	@Override
	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	@Override
	public void setRootUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public String getRootUrl() { return baseUrl; }

	/**
	 * A replacement template keeps its own converters and request factory, not the ones set in the
	 * constructor or by applyTimeouts.
	 */
	@Override
	public void setRestTemplate(RestTemplate restTemplate) { this.restTemplate = restTemplate; }

	@Override
	public String getHeader(String name) { return headers.get(name); }

	@Override
	public String getCookie(String name) {
		String cookie = headers.get("Cookie");
		// Only one cookie fits in the Cookie header: after setCookie("a","1"), getCookie("a")
		// gives "1" and any other name gives null.
		return cookie != null && cookie.startsWith(name + "=") ? cookie.substring(name.length() + 1) : null;
	}

	/**
	 * Overwrites the whole Cookie header, so setting a second cookie drops the first.
	 */
	@Override
	public void setCookie(String name, String value) { headers.put("Cookie", name + "=" + value); }

	@Override
	public void setAuthentication(org.springframework.http.HttpAuthentication auth) { headers.put("Authorization", auth.getHeaderValue()); }

	/**
	 * Encodes user:password with the platform default charset; setAuthentication, setHttpBasicAuth
	 * and setBearerAuth all overwrite the same Authorization entry.
	 */
	@Override
	public void setHttpBasicAuth(String user, String password) { headers.put("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes())); }

	@Override
	public void setBearerAuth(String token) { headers.put("Authorization", "Bearer " + token); }
}
