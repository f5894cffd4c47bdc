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

/**
 * Multipart upload client; base URL, headers and error handler come through the implemented setter
 * interfaces.
 */
public class RestClient implements org.a.b.a.a.a_2, org.a.b.a.a.b_2, org.a.b.a.a.c_2, org.a.b.a.a.d {

	private RestTemplate restTemplate = new RestTemplate();
	private org.a.b.a.a.e errorHandler;
	private HashMap<String, String> defaultHeaders = new HashMap<String, String>();
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String baseUrl = "";

	public RestClient() {
		// Replaces Spring's default converters. The order matters because the first converter that
		// accepts a type handles it: JSON, then text, then form.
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
			// Only the stored X-Auth-Token entry is sent; other stored headers are not used here.
			httpHeaders.set("X-Auth-Token", headers.get("X-Auth-Token"));

			MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

			// Each key becomes a form part name; an empty map sends a form with no parts.
			for( Map.Entry<String, FileSystemResource> entry: files.entrySet() ){
				form.add(entry.getKey(), entry.getValue());
			}

			final HttpEntity<Object> entity = new HttpEntity<Object>( form, httpHeaders );

			HashMap<String, Object> urlVariables = new HashMap<String, Object>();

			urlVariables.put("reasonId", reasonId);

			ResponseEntity<DummyResponse> response;

			// For example, reasonId 42 posts to the base URL plus /drivers/42/send.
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

			// Without a handler every other Spring error is rethrown; with one it is passed on and
			// null is returned.
			if (errorHandler == null)
				throw e;
			errorHandler.a(e);
		}

		return null;
	}

	@Override
	public void a(org.a.b.a.a.e errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public void a(String key, String value) {
		// A later value for the same key replaces the earlier one.
		headers.put(key, value);
	}

	@Override
	public RestTemplate a() {
		return restTemplate;
	}

	@Override
	public void a(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
