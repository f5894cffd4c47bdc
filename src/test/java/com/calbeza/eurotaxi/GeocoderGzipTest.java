/*
 * Plain JUnit tests: one geocodes through a local HTTP server set as proxy and checks both the
 * request line and the parsed results, the other round-trips a packet through the gzip helpers and
 * checks magic-number detection.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;

import com.calbeza.eurotaxi.connector.GoogleGeocoder;
import com.calbeza.eurotaxi.connector.GzipUtils;
import com.calbeza.eurotaxi.model.GeoCodeResults;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipException;

/** Jobs 5 and 6: the geocoder's call and the gzip helpers of the UDP path (plain JUnit). */
public class GeocoderGzipTest {

    /** The base URL is fixed (maps host, port 80): the test server acts as HTTP proxy (http.proxyHost/Port). */
    @Test
    public void geocodeReadsTheResultsForAnAddress() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One-element array so the handler lambda can hand back the request line.
        String[] seen = new String[1];
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] body = ("{\"results\":[{\"formatted_address\":\"Soborna St, 1\","
                    + "\"geometry\":{\"location\":{\"lat\":49.2,\"lng\":28.4}}}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Through a proxy the client sends the absolute URL in the request line, which is why the
        // assertion includes scheme and host; the space is encoded as %20.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            GeoCodeResults results = new GoogleGeocoder(null).geocode("Soborna St, 1");
            assertEquals("GET http://maps.google.com/maps/api/geocode/json?address=Soborna%20St,%201&sensor=true", seen[0]);
            assertEquals(1, results.addresses.size());
            assertEquals("Soborna St, 1", results.addresses.get(0).formatted_address);
            assertEquals(28.4, results.addresses.get(0).geometry.location.lng, 0);
            assertEquals(49.2, results.addresses.get(0).geometry.location.lat, 0);
        } finally {
            // Cleared in finally so later tests in the same JVM do not go through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** The receiver decompresses its whole 576-byte buffer: bytes after the stream must not matter. */
    @Test
    public void gzipAsTheUdpPathUsesItAndTheMagicCheck() throws Exception {
        String json = "{\"type\":\"keepAlive\",\"id\":3,\"locale\":\"uk\"}";
        byte[] packet = GzipUtils.compress(json);
        assertTrue(GzipUtils.isGzipped(packet));
        // Padding to 576 bytes first with zeros, then with 0x55, checks that decompression stops
        // at the end of the gzip stream.
        byte[] buffer = Arrays.copyOf(packet, 576);
        assertEquals(json, GzipUtils.decompress(buffer));
        Arrays.fill(buffer, packet.length, 576, (byte) 0x55);
        assertEquals(json, GzipUtils.decompress(buffer));

        // Detection needs both magic bytes in order: null, a single byte, the reversed pair and
        // plain text are all rejected, and decompressing plain text throws.
        assertFalse(GzipUtils.isGzipped(null));
        assertFalse(GzipUtils.isGzipped(new byte[]{0x1f}));
        assertFalse(GzipUtils.isGzipped(new byte[]{(byte) 0x8b, 0x1f}));
        assertFalse(GzipUtils.isGzipped(json.getBytes()));
        assertThrows(ZipException.class, () -> GzipUtils.decompress(json.getBytes()));
    }
}
