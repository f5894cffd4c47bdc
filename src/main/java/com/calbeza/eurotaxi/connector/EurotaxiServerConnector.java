/*
 * Implements DriverApi as a hand-written Spring RestTemplate client for the taxi driver backend.
 * Each request method builds headers asking for JSON and, except for authenticateDriver, copies
 * the X-Auth-Token entry of authHeaders. It expands any {id} or other URI variables, then calls
 * exchange on baseUrl joined with a fixed path and returns the deserialized body. Before calls can
 * reach and authorize against the server, setRootUrl must supply the host and
 * setHeader("X-Auth-Token", ...) the token. Each method routes a NestedRuntimeException through
 * the same branch: it rethrows it when errorHandler is null, otherwise hands it to the handler and
 * returns null or nothing.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.FCMTokenMessage;
import com.calbeza.eurotaxi.connector.messages.PaymentStatusResponse;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.counter.Option;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * Request methods read authHeaders, baseUrl and errorHandler at call time, so a token, root or
 * handler set later applies from the next call on.
 */
public final class EurotaxiServerConnector implements DriverApi {
	
	
    /**
     * All request methods go through this one template; the constructor sets its converters and
     * URI handler.
     */
    private RestTemplate restTemplate;
    
    public EurotaxiServerConnector(Context context ) {
    
         this.restTemplate = new RestTemplate();
   
    
         this.pendingHeaders = new HashMap<String, String>();
         this.authHeaders = new HashMap<String, String>();
         // Starts empty, so until setRootUrl runs each request URL is only its path, e.g.
         // "/orders/free", with no host.
         this.baseUrl = "";
    
		// Clearing the defaults leaves exactly the three converters added below, and RestTemplate
		// tries them in list order for both request bodies and responses. Message objects such as
		// TripFinishingMessage can only be written by the Jackson converter, so they go out as
		// JSON.
		restTemplate.getMessageConverters().clear();
		
		restTemplate.getMessageConverters().add(
				new MappingJackson2HttpMessageConverter());
		restTemplate.getMessageConverters().add(
				new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(
				new FormHttpMessageConverter());
		// Variables expand into the path as a whole, so a "/" in one (a month key "2026/12") stays a "/".
		DefaultUriBuilderFactory uriFactory = new DefaultUriBuilderFactory();
		uriFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.URI_COMPONENT);
		uriFactory.setParsePath(false);
		restTemplate.setUriTemplateHandler(uriFactory);
		
 	    }
    
    
    @Override
    public RestTemplate getRestTemplate() {
        return this.restTemplate;
    }
    
    @Override
    public void setRootUrl(String baseUrl) {
        // The root is stored as given and joined to each path by plain concatenation, so a root
        // ending in "/" gives a double slash before every path.
        this.baseUrl = baseUrl;
    }

    
    @Override
    public void setHeader(String headerName, String headerValue) {
        // Replaces any earlier value for the same name. Of all names, request methods forward only
        // X-Auth-Token, so this is where the auth token has to be put.
        this.authHeaders.put(headerName, headerValue);
    }

    
    @Override
    public void setRestErrorHandler(org.androidannotations.rest.spring.api.RestErrorHandler errorHandler) {
        // Each failure consults the handler current at that moment, so passing null later restores
        // rethrowing.
        this.errorHandler = errorHandler;
    }
    
    
    @Override
    public BasicOrderMessage[] getOrders() {
        // GET /orders/free with the body read straight into an array. An empty JSON array gives a
        // zero-length array, while a handled failure gives null, so callers must tell the two
        // apart.
        try {	   
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            
            // Only JSON is requested; the reply's own content type then decides which converter
            // reads the body.
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            
            requestHeaders.setAccept(acceptableMediaTypes);
            
            // If no token was set, authHeaders.get returns null and that null is what is passed
            // here.
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
                        
            // exchange is the RestTemplate call that takes an HttpEntity, and the custom headers
            // can only travel in that entity.
            ResponseEntity<BasicOrderMessage[]> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/free"), HttpMethod.GET, requestEntity, BasicOrderMessage[].class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            // With a handler set, the exception is reported and swallowed, and the method returns
            // null instead of a result.
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public BasicOrderMessage[] getOrderHistory() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            ResponseEntity<BasicOrderMessage[]> responseEntity = restTemplate.exchange(baseUrl.concat("/drivers/acceptedOrders"), HttpMethod.GET, requestEntity, BasicOrderMessage[].class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public BalanceResponse getBalance() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            ResponseEntity<BalanceResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/drivers/getBalance"), HttpMethod.GET, requestEntity, BalanceResponse.class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public double[] getDistanceSteps() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            ResponseEntity<double[]> responseEntity = restTemplate.exchange(baseUrl.concat("/drivers/app/distanceSteps"), HttpMethod.GET, requestEntity, double[].class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    /**
     * Fetches one order, passing the position as query parameters. Values are bound by name from
     * urlVariables, so map order does not matter. Each value is expanded from its toString form,
     * e.g. orderId 42, latitude 50.45 and longitude 30.52 give
     * "/orders/42?latitude=50.45&longitude=30.52".
     */
    @Override
    public Option getOptions(long orderId, double latitude, double longitude) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            
            // Keys must match the {latitude}, {id} and {longitude} placeholders exactly, because a
            // placeholder with no key makes expansion throw an IllegalArgumentException, which the
            // catch below does not take. Double.toString switches to exponent form below 0.001, so
            // a latitude of 0.0001 is sent as "1.0E-4".
            urlVariables.put("latitude", latitude);
            urlVariables.put("id", orderId);
            urlVariables.put("longitude", longitude);
            
            ResponseEntity<Option> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}?latitude={latitude}&longitude={longitude}"), HttpMethod.GET, requestEntity, Option.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public Option getOption(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<Option> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}"), HttpMethod.GET, requestEntity, Option.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public StatisticsEntry[] getStatistics() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            ResponseEntity<StatisticsEntry[]> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/account/"), HttpMethod.GET, requestEntity, StatisticsEntry[].class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public Spending[] getSpendings(String date) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("date", date);
            ResponseEntity<Spending[]> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/dayHistory/{date}"), HttpMethod.GET, requestEntity, Spending[].class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public PaymentStatusResponse getPaymentStatus(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<PaymentStatusResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/paymentStatus"), HttpMethod.GET, requestEntity, PaymentStatusResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public DummyResponse logout() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);      
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            // The body is an empty LinkedMultiValueMap, as in every other POST or PATCH here that
            // sends no message object; the first converter in the list that accepts it writes it.
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/drivers/logout"), HttpMethod.POST, requestEntity, DummyResponse.class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    /**
     * POSTs /orders/{id}/arrivalOnPlace with an empty body. Compare forcedReceived, which PATCHes
     * /orders/{id}/forcedReceived.
     */
    @Override
    public DummyResponse confirmArrival(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);           
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/arrivalOnPlace"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public void registerFcmToken(FCMTokenMessage message) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
                    
            HttpEntity requestEntity = new HttpEntity(message, requestHeaders);
            // A null response class makes exchange skip reading any response body.
            restTemplate.exchange(baseUrl.concat("/drivers/user/token"), HttpMethod.POST, requestEntity, (Class) null);
             
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                
            }
        }
    }
    
    
    @Override
    public AuthenticationInfo authenticateDriver(DriverInfoMessage message) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            HttpEntity requestEntity = new HttpEntity(message, requestHeaders);
            ResponseEntity<AuthenticationInfo> responseEntity = restTemplate.exchange(baseUrl.concat("/drivers/login"), HttpMethod.POST, requestEntity, AuthenticationInfo.class);
            
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public DummyResponse rejectOrder(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/reject"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    /**
     * POSTs /orders/{id}/book with an empty body.
     */
    @Override
    public DummyResponse bookOrder(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/book"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public DummyResponse completeOrder(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/landPassenger"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public CreateOrderResponse createOrder() {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            ResponseEntity<CreateOrderResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders"), HttpMethod.POST, requestEntity, CreateOrderResponse.class);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public DummyResponse finishTrip(long orderId, TripFinishingMessage finishingMsg) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(finishingMsg, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/finishTrip"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public DummyResponse cancelOrder(long orderId, CancelOrderMessage cancelMessage) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            HttpEntity requestEntity = new HttpEntity(cancelMessage, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/cancel"), HttpMethod.POST, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    
    
    @Override
    public void sendSos(SosMessage message) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
                           
            HttpEntity requestEntity = new HttpEntity(message, requestHeaders);
            restTemplate.exchange(baseUrl.concat("/orders/createSos"), HttpMethod.POST, requestEntity, (Class) null);
             
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                
            }
        }
    }
    
    
    @Override
    public DummyResponse forcedReceived(long orderId) {
        try {
            HttpHeaders requestHeaders = new HttpHeaders();
            List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
            acceptableMediaTypes.add(MediaType.parseMediaType("application/json"));
            requestHeaders.setAccept(acceptableMediaTypes);
            
            requestHeaders.set("X-Auth-Token", authHeaders.get("X-Auth-Token"));
            
            MultiValueMap<String, Object> requestMapParts = new LinkedMultiValueMap<String, Object>();
            HttpEntity requestEntity = new org.springframework.http.HttpEntity<MultiValueMap<String, Object>>(requestMapParts, requestHeaders);
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("id", orderId);
            ResponseEntity<DummyResponse> responseEntity = restTemplate.exchange(baseUrl.concat("/orders/{id}/forcedReceived"), HttpMethod.PATCH, requestEntity, DummyResponse.class, urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            if (errorHandler == null) {
                throw e;
            } else {
                errorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }
    

    @Override
    public String getRootUrl() { return baseUrl; }

    @Override
    public void setRestTemplate(RestTemplate restTemplate) { this.restTemplate = restTemplate; }

    @Override
    public String getHeader(String headerName) { return authHeaders.get(headerName); }

    @Override
    public String getCookie(String name) {
        String cookie = authHeaders.get("Cookie");
        // Matches only the single pair stored by setCookie: after setCookie("session", "abc"),
        // getCookie("session") strips "session=" and returns "abc". getCookie("sess") returns
        // null, because "session=abc" does not start with "sess=".
        return cookie != null && cookie.startsWith(name + "=") ? cookie.substring(name.length() + 1) : null;
    }

    @Override
    public void setCookie(String name, String value) { authHeaders.put("Cookie", name + "=" + value); }

    @Override
    public void setAuthentication(org.springframework.http.HttpAuthentication auth) { authHeaders.put("Authorization", auth.getHeaderValue()); }

    @Override
    public void setHttpBasicAuth(String user, String password) {
        // Encodes "user:password" with the platform default charset; user "a" and password "b"
        // give "Basic YTpi".
        authHeaders.put("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
    }

    /**
     * A token "abc" is stored as "Bearer abc".
     */
    @Override
    public void setBearerAuth(String token) { authHeaders.put("Authorization", "Bearer " + token); }

    /* Instance variables */
    
        private String baseUrl;
	private HashMap<String, String> pendingHeaders;
	/**
	 * Values from every setter land here keyed by header name, but request methods copy only its
	 * X-Auth-Token entry into outgoing headers.
	 */
	private HashMap<String, String> authHeaders;
	/**
	 * Null means rethrow. Otherwise failures go to its onRestClientExceptionThrown, and methods that return a value
	 * give null.
	 */
	private org.androidannotations.rest.spring.api.RestErrorHandler errorHandler;

    
    }
