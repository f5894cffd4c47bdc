/*
 * Stands up the two network peers the app talks to in tests, an HTTP server and a UDP socket on
 * the loopback address, and writes their ports into the app's settings. The HTTP handler records
 * every request into a queue that nextRequest drains with a timeout, and replies from the table
 * that answer fills. receive and send exchange JSON with the app over UDP. resetSingletons runs
 * both on construction and on close, stopping and clearing the app's static instances. Build one
 * per test and close it afterwards.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import com.calbeza.eurotaxi.connector.GzipUtils;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the tests: a test HTTP server and a UDP peer on 127.0.0.1 that the app is pointed at
 * through its settings, and a reset of the app's process-wide singletons between tests.
 */
public final class TestPeers implements AutoCloseable {

    /** A request the HTTP server received. */
    public static final class Request {
        public String method;
        public String path;
        /**
         * handle stores the keys lower-cased and keeps only the first value of each header, so
         * header() lower-cases its argument to match; a header sent twice shows only its first
         * value.
         */
        public Map<String, String> headers = new HashMap<>();
        public byte[] body;

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public final HttpServer http;
    public final DatagramSocket udp;
    /**
     * Filled on the server's handler thread and drained by nextRequest on the test thread; the
     * blocking queue hands requests between the two.
     */
    public final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /** Answers by "METHOD /path" (path without query): status and JSON body; unknown ones get 404. */
    public final Map<String, Object[]> answers = new HashMap<>();

    /**
     * OkHttp is installed and the singletons are cleared before anything else, so no app object
     * left from an earlier test keeps the old host or ports; port 0 lets each socket take any free
     * port, which is then read back for the settings.
     */
    public TestPeers(Context context) throws IOException {
        installOkHttp();
        resetSingletons();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Bounds each receive to 15 s, after which receive returns null instead of blocking the
        // test.
        udp.setSoTimeout(15000);
        // commit writes synchronously, so the settings are stored before the constructor returns.
        new AppSettings(context).getSharedPreferences().edit()
                .putString("host", "127.0.0.1")
                .putInt("httpPort", http.getAddress().getPort())
                .putInt("udpPort", udp.getLocalPort())
                .commit();
    }

    /**
     * Gives the JVM an OkHttp-based HttpURLConnection, as Android has (the JVM's own refuses PATCH).
     * Once per JVM: a factory can be set only once, so a second install is skipped.
     */
    public static synchronized void installOkHttp() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadyInstalled) {
            // an earlier test or class loader of this JVM installed it
        }
    }

    public void answer(String methodAndPath, int status, String json) {
        answers.put(methodAndPath, new Object[]{status, json});
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        // The full URI, query included, is recorded for the test, while the lookup below uses the
        // path alone: an answer for "GET /orders" also serves "GET /orders?page=2".
        request.path = exchange.getRequestURI().toString();
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        request.body = readAll(exchange.getRequestBody());
        requests.add(request);
        Object[] answer = answers.get(request.method + " " + exchange.getRequestURI().getPath());
        // With no registered answer the reply is 404 with the body {}.
        int status = answer == null ? 404 : (Integer) answer[0];
        byte[] body = (answer == null ? "{}" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer there is no body, used when an answer's JSON is empty;
        // otherwise the exact byte count is announced.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public Request nextRequest() throws InterruptedException {
        // Waits up to 15 s and returns null if no request came, rather than blocking forever.
        return requests.poll(15, TimeUnit.SECONDS);
    }

    /** The next message the app sent to the UDP peer, unzipped, or null after the timeout. */
    public JSONObject receive() throws Exception {
        // A datagram longer than 4096 bytes is cut to the buffer; copyOf below trims the buffer to
        // the bytes actually received.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            udp.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        byte[] data = java.util.Arrays.copyOf(buffer, packet.getLength());
        // Decompresses only when GzipUtils.isGzipped accepts the data; otherwise the bytes are
        // read as plain text.
        return new JSONObject(GzipUtils.isGzipped(data) ? GzipUtils.decompress(data) : new String(data));
    }

    /** Sends a message, gzipped, to the app's open UDP socket (its receiver must be running). */
    public void send(UdpConnector connector, String json) throws Exception {
        DatagramSocket appSocket = null;
        // Reads the connector's private socket until it is open, up to 100 tries 50 ms apart
        // (about 5 s), since its receiver may still be opening it; the message then goes to that
        // socket's local port.
        for (int i = 0; i < 100 && (appSocket == null || appSocket.isClosed()); i++) {
            appSocket = (DatagramSocket) field(UdpConnector.class, "socket").get(connector);
            if (appSocket == null || appSocket.isClosed()) {
                Thread.sleep(50);
            }
        }
        byte[] data = GzipUtils.compress(json);
        udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), appSocket.getLocalPort()));
    }

    @Override
    public void close() {
        // stop(0) ends the server without waiting for exchanges in progress; clearing the
        // singletons again keeps anything started during the test from running into the next one.
        http.stop(0);
        udp.close();
        resetSingletons();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * getDeclaredField finds only fields declared by exactly this class, private ones included;
     * inherited fields are not found.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Stops the running parts of the app's singletons and forgets them, so the next test builds
     * them anew on its own application.
     */
    public static void resetSingletons() {
        // Names are relative to com.calbeza.eurotaxi and each class must declare a static field
        // named instance; a missing class or field stops the reset with an IllegalStateException
        // naming the entry.
        String[] singletons = {
                "connector.MainThreadUdpConnector", "connector.AppConnectionChecker", "connector.AppCoordinatesSender",
                "connector.AppConnectionManager", "CachedOrderRepository", "orderpopups.AppPopupWindowManager",
                "PermissionHelperSingleton", "ReportReasonStoreSingleton", "ForcedSettingsProvider",
                "BookingNotifierFactory", "ApplicationConfigFactory", "counter.AndroidCounter",
                "counter.TrackFilterSingleton", "counter.SensorLocationTracker", "utils.AppStorage", "service.OrderService"};
        for (String name : singletons) {
            try {
                Field instance = field(Class.forName("com.calbeza.eurotaxi." + name), "instance");
                Object value = instance.get(null);
                // The running part is stopped before the reference is dropped, since afterwards
                // nothing here can reach it; closing a UdpConnector's socket also frees its port
                // and ends any receive blocked on it with an exception.
                if (value instanceof UdpConnector) {
                    ((UdpConnector) value).stopReceiver();
                    DatagramSocket socket = (DatagramSocket) field(UdpConnector.class, "socket").get(value);
                    if (socket != null) {
                        socket.close();
                    }
                } else if (value instanceof com.calbeza.eurotaxi.connector.ConnectionChecker) {
                    ((com.calbeza.eurotaxi.connector.ConnectionChecker) value).stopChecking();
                } else if (value instanceof com.calbeza.eurotaxi.connector.CoordinatesSender) {
                    ((com.calbeza.eurotaxi.connector.CoordinatesSender) value).stopSending();
                } else if (value instanceof com.calbeza.eurotaxi.counter.Counter) {
                    ((com.calbeza.eurotaxi.counter.Counter) value).pause();
                }
                // Runs even when instance was already null, so an entry never built during the
                // test simply stays empty.
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
