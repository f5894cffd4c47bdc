// Stand-in for org.springframework.http.HttpAuthentication (from Spring for Android); not the real
// library. Only the type is provided, as needed by RestClientHeaders.setAuthentication.
package org.springframework.http;

/** Value of an HTTP Authorization header. */
public abstract class HttpAuthentication {
    public abstract String getHeaderValue();
}
