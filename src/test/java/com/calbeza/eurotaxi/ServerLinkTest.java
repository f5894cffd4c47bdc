/*
 * Exercises the app's link to the server under Robolectric against the HTTP and UDP peers of
 * TestPeers. setUp stores credentials and a login answer, start creates OrderService, which logs
 * in, and the tests then read what reached the peers and what the app's singletons hold. The
 * keep-alive, watchdog and REST tests build on that logged-in state, polling with await while the
 * main looper is drained. TestPeers.resetSingletons lets one test run several cases from a fresh
 * state, and the watchdog's timer task is run directly through reflection instead of waiting for
 * its timer.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.*;
import com.calbeza.eurotaxi.connector.messages.*;
import com.calbeza.eurotaxi.counter.*;
import com.calbeza.eurotaxi.model.*;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 1-4: login at start, keep-alives, watchdog, REST calls; against the peers of TestPeers. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    Application app;
    TestPeers peers;
    AppSettings settings;
    OrderService service;
    /**
     * The log tag under which failed calls are logged, counted by the failure tests.
     */
    static final String HANDLER = ApplicationConfig.class.getCanonicalName();
    /**
     * Every AuthenticationInfo the config listener receives, in order; cleared per case where a
     * test runs several.
     */
    final List<AuthenticationInfo> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        peers = new TestPeers(app);
        settings = new AppSettings(app);
        // Written through the raw preference keys, the same ones noTokenWithoutASuccessfulLogin
        // overwrites per case.
        settings.getSharedPreferences().edit().putString("callSign", "101").putString("password", "1111").commit();
        // One reason, 7, with two photo types; only "back" has an image on the server.
        peers.answer("POST /drivers/login", 200, "{\"authToken\":\"tok\",\"code\":\"OK\",\"reason\":[{\"id\":7,\"name\":\"Weekly\","
                + "\"types\":[{\"id\":\"front\",\"name\":\"Front\"},{\"id\":\"back\",\"name\":\"Back\"}],"
                + "\"images\":[{\"typeId\":\"back\",\"path\":\"/p/back.jpg\"}]}]}");
    }

    @After
    public void tearDown() {
        peers.close();
    }

    /**
     * Unlike BooleanSupplier, lets conditions throw checked exceptions such as those from
     * reflection.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * At most 150 polls 100 ms apart, about 15 s, with the main looper drained before each sleep.
     */
    static void await(Check condition) throws Exception {
        for (int i = 0; i < 150 && !condition.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    UdpConnector udp() {
        return MainThreadUdpConnector.getInstance(app);
    }

    void start() {
        // The listener is added before the service starts, so the login answer cannot be missed.
        ApplicationConfigFactory.getInstance(app).addListener(seen::add);
        service = Robolectric.buildService(OrderService.class).create().get();
    }

    /** Starts the service; its posted work (starting the keep-alive timer) runs once logged in. */
    long startLoggedIn() throws InterruptedException {
        start();
        // Waits up to about 15 s for the token, without draining the looper, so the posted timer
        // start runs only afterwards.
        for (int i = 0; i < 150 && AppConnectionManager.getInstance(app).authToken == null; i++) {
            Thread.sleep(100);
        }
        // Taken just before draining the looper, so it is no later than the moment the keep-alive
        // timer starts.
        long timerStart = System.currentTimeMillis();
        ShadowLooper.idleMainLooper();
        return timerStart;
    }

    /** Order 42 becomes the current order the way the server confirms a booking. */
    Order bookOrder42() throws Exception {
        // Granting overlay drawing in the shadow lets the booking confirmation go through.
        ShadowSettings.setCanDrawOverlays(true);
        Order order = new Order();
        order.orderId = 42;
        order.extendedRoute = new String[]{"Soborna St, 1"};
        // The order must be known locally before the UDP confirmation arrives; the wait then
        // checks that the service adopted this very instance.
        CachedOrderRepository.getInstance(app).addOrder(order);
        peers.send(udp(), "{\"type\":\"bookingSuccessNotification\",\"id\":900,\"orderId\":42}");
        await(() -> service.getCurrentOrder() == order);
        return order;
    }

    static void assertTimeouts(RestTemplate template) throws Exception {
        for (String name : new String[]{"connectTimeout", "readTimeout"}) {
            // Both the connect and read timeouts must be 10000 ms, read from the template's
            // request factory.
            assertEquals(10000, TestPeers.field(SimpleClientHttpRequestFactory.class, name).get(template.getRequestFactory()));
        }
    }

    // ---- job 1: login

    @Test
    public void loginAtStartHandsTheTokenOn() throws Exception {
        start();
        TestPeers.Request login = peers.nextRequest();
        assertEquals("POST /drivers/login", login.method + " " + login.path);
        // The login itself is sent without a token.
        assertNull(login.header("X-Auth-Token"));
        JSONObject body = new JSONObject(login.bodyText());
        assertEquals("101", body.getString("callSign"));
        assertEquals("1111", body.getString("password"));
        assertEquals(app.getPackageName(), body.getString("applicationId"));
        await(() -> !seen.isEmpty());
        assertEquals("tok", seen.get(0).authToken);
        // The token reaches the listener, the stored settings and the UDP connector.
        assertEquals("tok", settings.getLastAuthToken().get());
        assertTrue(settings.isLoggedOn().get());
        assertEquals("tok", udp().authToken);

        List<ReportReason> reasons = ReportReasonStoreSingleton.getInstance(app).getReportReasons();
        assertEquals(1, reasons.size());
        assertEquals("Weekly", reasons.get(0).getName());
        List<PhotoType> types = reasons.get(0).getPhotoTypeList();
        // Photo types keep their order; only the type with a server image gets a remote path.
        assertNull(types.get(0).getRemotePath());
        assertEquals("/p/back.jpg", types.get(1).getRemotePath());

        AppConnectionManager manager = AppConnectionManager.getInstance(app);
        // Calls made after login carry the token on both REST clients, even a send with no files.
        manager.apiService.getBalance();
        assertEquals("tok", peers.nextRequest().header("X-Auth-Token"));
        assertNotNull(manager.restClient.sendFilesForReason(7, Collections.emptyMap()));
        assertEquals("tok", peers.nextRequest().header("X-Auth-Token"));
        assertTimeouts(manager.apiService.getRestTemplate());
        assertTimeouts(manager.restClient.getRestTemplate());
    }

    /** Wrong credentials, a failing login call or no stored call sign: no token anywhere, no keep-alive. */
    @Test
    public void noTokenWithoutASuccessfulLogin() throws Exception {
        // Bounds how long the peers wait for a UDP packet, so the final check that no keep-alive
        // arrives ends after 1.5 s.
        peers.udp.setSoTimeout(1500);
        // Rejected credentials, a server error, and an empty call sign.
        String[][] cases = {{"101", "200", "{\"authToken\":null,\"code\":\"WrongCredentials\"}"},
                {"101", "500", "{}"}, {"", "200", "{\"authToken\":\"never\"}"}};
        for (String[] c : cases) {
            // Each case starts from fresh singletons, so no token or state carries over.
            TestPeers.resetSingletons();
            seen.clear();
            ShadowLog.clear();
            settings.getSharedPreferences().edit().putString("callSign", c[0]).commit();
            peers.answer("POST /drivers/login", Integer.parseInt(c[1]), c[2]);
            start();
            // With an empty call sign no login request may come within 1 s; otherwise one must
            // come within 15 s.
            assertEquals(c[0].isEmpty(), peers.requests.poll(c[0].isEmpty() ? 1 : 15, TimeUnit.SECONDS) == null);
            if (c[1].equals("500")) {
                // A 500 answer is logged once by the error handler and never reaches the listener.
                await(() -> ShadowLog.getLogsForTag(HANDLER).size() == 1);
            } else if (!c[0].isEmpty()) {
                await(() -> !seen.isEmpty());
                assertEquals("WrongCredentials", seen.get(0).code);
            }
            // Waits for the UDP socket to open, so the missing keep-alive is not just a connector
            // that has not started yet.
            await(() -> TestPeers.field(UdpConnector.class, "socket").get(udp()) != null);
            assertNull(peers.receive());
            assertNull(AppConnectionManager.getInstance(app).authToken);
            assertNull(AppConnectionManager.getInstance(app).apiService.getHeader("X-Auth-Token"));
            assertNull(udp().authToken);
            assertFalse(settings.isLoggedOn().get());
            assertEquals("", settings.getLastAuthToken().get());
            // The listener hears only an answer with status 200.
            assertTrue(c[1].equals("200") || seen.isEmpty());
            // The service is destroyed before the next case creates another.
            service.onDestroy();
        }
    }

    @Test
    public void serverUrlFromHostAndPortAndMigrationOfBadPorts() {
        // Port 443 gives https without a port, an empty host falls back to a default host, and
        // port 0 also gives https.
        Object[][] cases = {{"10.1.2.3", 8080, "http://10.1.2.3:8080"}, {"h.example", 443, "https://h.example"},
                {"", 8080, "http://api.fleet.example:8080"}, {"h.example", 0, "https://h.example"}};
        for (Object[] c : cases) {
            TestPeers.resetSingletons();
            settings.getSharedPreferences().edit().putString("host", (String) c[0]).putInt("httpPort", (Integer) c[1]).commit();
            AppConnectionManager manager = AppConnectionManager.getInstance(app);
            assertEquals(c[2], manager.getServerUrl());
            assertEquals(c[2], manager.apiService.getRootUrl());
            assertEquals(c[2], manager.restClient.getRootUrl());
        }
        SharedPreferences prefs = settings.getSharedPreferences();
        // The HTTP port is stored as a String, a type the settings do not expect.
        prefs.edit().putString("httpPort", "web").putInt("udpPort", 5000).commit();
        com.calbeza.eurotaxi.model.Migration.run(app);
        // A non-integer HTTP port makes the migration remove both ports, even the valid UDP one.
        assertFalse(settings.getHttpPort().exists() || settings.getUdpPort().exists());
        TestPeers.resetSingletons();
        // With no stored port left, the URL uses https for the stored host.
        assertEquals("https://h.example", AppConnectionManager.getInstance(app).getServerUrl());
        prefs.edit().putInt("httpPort", 8080).putInt("udpPort", 5000).commit();
        com.calbeza.eurotaxi.model.Migration.run(app);
        // Valid integer ports survive the migration.
        assertEquals(8080, (int) settings.getHttpPort().get());
        assertEquals(5000, (int) settings.getUdpPort().get());
    }

    // ---- job 2: keep-alives

    @Test
    public void keepAliveEverySendingIntervalAfterLogin() throws Exception {
        // The locale qualifier must come back in every keep-alive.
        RuntimeEnvironment.setQualifiers("uk");
        long timerStart = startLoggedIn();
        JSONObject first = peers.receive();
        JSONObject second = peers.receive();
        // The first keep-alive goes out when the timer starts and the second one interval later;
        // 9900 ms leaves 100 ms of slack on a 10 s interval.
        assertTrue(System.currentTimeMillis() - timerStart >= 9900);
        for (JSONObject message : new JSONObject[]{first, second}) {
            assertEquals("keepAlive", message.getString("type"));
            assertEquals("tok", message.getString("authToken"));
            assertEquals("uk", message.getString("locale"));
            // Without location permission there is no point, and with no current order there are
            // no order fields.
            assertTrue(message.isNull("point") && noOrder(message));
        }
        // Message ids count up by one per message.
        assertEquals(first.getInt("id") + 1, second.getInt("id"));
        ShadowLooper.idleMainLooper();
        // A missing location is also reported to the driver in a toast.
        assertEquals(app.getString(R.string.unknown_location), ShadowToast.getTextOfLatestToast());
    }

    static boolean noOrder(JSONObject message) {
        // True only when all three order fields are absent or null.
        return message.isNull("orderId") && message.isNull("price") && message.isNull("isOrderOnPause");
    }

    /** One keep-alive now: the sender's timer sends at its start. */
    JSONObject sendNow() throws Exception {
        AppCoordinatesSender sender = AppCoordinatesSender.getInstance(app);
        // Restarting the timer sends one keep-alive at once instead of waiting a full interval.
        sender.stopSending();
        sender.startSending();
        ShadowLooper.idleMainLooper();
        JSONObject message = peers.receive();
        // Other UDP messages may arrive first and are skipped.
        while (!message.getString("type").equals("keepAlive")) {
            message = peers.receive();
        }
        // Stopped again so that no later keep-alive reaches the next read.
        sender.stopSending();
        return message;
    }

    /** A fix gives the position; a current order adds its counter figures, paused or not; a finished one none. */
    @Test
    public void positionAndCurrentOrderFigures() throws Exception {
        // With fine location granted and the network provider enabled, its last known fix becomes
        // the keep-alive point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(49.2331);
        fix.setLongitude(28.4682);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        startLoggedIn();
        JSONObject point = peers.receive().getJSONObject("point");
        // Stopped so that each sendNow later reads only its own message.
        AppCoordinatesSender.getInstance(app).stopSending();
        assertEquals(49.2331, point.getDouble("latitude"), 1e-9);
        assertEquals(28.4682, point.getDouble("longitude"), 1e-9);

        Order order = bookOrder42();
        Option tariff = new Option();
        tariff.priceForKm = tariff.multiplier = BigDecimal.ONE;
        tariff.priceForWaiting = BigDecimal.valueOf(20);
        tariff.startPrice = BigDecimal.valueOf(40);
        tariff.minPrice = BigDecimal.ZERO;
        tariff.routeLength = 2.5;
        AndroidCounter.getInstance(app).updateTariff(tariff, true);
        // 90 s of elapsed counter time, which comes back as stayTime.
        AndroidCounter.getInstance(app).elapsedTime = 90;
        JSONObject message = sendNow();
        assertEquals(42, message.getLong("orderId"));
        assertEquals(90, message.getLong("stayTime"));
        assertEquals(2.5, message.getDouble("routeLength"), 1e-9);
        assertEquals(43.0, message.getDouble("price"), 1e-9);
        assertFalse(message.getBoolean("isOrderOnPause"));
        // A paused counter still sends the order's figures but marks them paused.
        order.status = OrderStatus.COUNTER_PAUSED;
        assertTrue(sendNow().getBoolean("isOrderOnPause"));
        // Once the order is finished, keep-alives carry no order fields at all.
        order.status = OrderStatus.COUNTER_ORDER_FINISHED;
        message = sendNow();
        assertTrue(noOrder(message));
    }

    // ---- job 3: watchdog. Instead of waiting for its 60 s timer, a check runs the timer's own task.

    final AtomicInteger lost = new AtomicInteger();

    AppConnectionChecker startWatchdog() {
        service = Robolectric.buildService(OrderService.class).create().get();
        AppConnectionChecker checker = AppConnectionChecker.getInstance(app);
        // Counts every lost-connection report made to listeners.
        checker.addListener(lost::incrementAndGet);
        return checker;
    }

    static void check(ConnectionChecker checker, boolean silentForTenMinutes) throws Exception {
        // 601 000 ms is just over ten minutes without activity; 0 means activity right now.
        checker.setLastActivityTime(System.currentTimeMillis() - (silentForTenMinutes ? 601_000 : 0));
        ShadowLooper.idleMainLooper();
        tick(checker);
    }

    static void tick(ConnectionChecker checker) throws Exception {
        // The nested class $1 is the checker's TimerTask; its constructor takes the checker, so
        // one check can run without the timer.
        java.lang.reflect.Constructor<?> task = Class.forName(ConnectionChecker.class.getName() + "$1")
                .getDeclaredConstructor(ConnectionChecker.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(checker)).run();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void silenceTellsTheVisibleAppOncePerOutageAndAPacketEndsIt() throws Exception {
        // With no call sign no login runs, leaving only the watchdog to act.
        settings.getSharedPreferences().edit().remove("callSign").commit();
        AppConnectionChecker checker = startWatchdog();
        // A visible main activity makes an outage go to the listeners rather than to a
        // notification.
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertNotNull(checker.timer);
        check(checker, false);
        assertEquals(0, lost.get());
        check(checker, true);
        // Another silent tick does not report again: one report per outage, and the timer is
        // stopped.
        tick(checker);
        assertEquals(1, lost.get());
        assertNull(checker.timer);

        long before = System.currentTimeMillis();
        peers.send(udp(), "{\"type\":\"receiveKeepAlive\",\"id\":1}");
        // An incoming packet moves lastActivityTime forward.
        await(() -> (long) TestPeers.field(ConnectionChecker.class, "lastActivityTime").get(checker) >= before);
        // With recent activity a tick reports nothing new.
        tick(checker);
        assertEquals(1, lost.get());
        // A fresh silence counts as a new outage and is reported again.
        check(checker, true);
        assertEquals(2, lost.get());
        // Since the app was visible, no notification was posted.
        assertEquals(0, notifications().size());
    }

    /** Hidden app: a notification opening the main screen; visible with a current order: no stop. */
    @Test
    public void notificationWhenHiddenAndNoStopDuringAnOrder() throws Exception {
        AppConnectionChecker checker = startWatchdog();
        // Without a visible activity the outage posts a notification and leaves the listeners
        // untouched.
        check(checker, true);
        assertEquals(0, lost.get());
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(app.getString(R.string.warning), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.inform_driver_connection_timed_out), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("CONNECTION_TIMED_OUT", intent.getAction());

        // With a current order and popups enabled, the outage is reported to the listeners but the
        // timer keeps running.
        bookOrder42();
        AppPopupWindowManager.getInstance(app).enabled = true;
        check(checker, false);
        check(checker, true);
        assertEquals(1, lost.get());
        assertNotNull(checker.timer);
    }

    // ---- job 4: DriverApi as the app's connection manager holds it

    DriverApi api() throws Exception {
        AppConnectionManager manager = AppConnectionManager.getInstance(app);
        // Sets the token and the timeouts on the manager's own DriverApi, so calls go out as the
        // app sends them.
        manager.setAuthToken("tok");
        manager.applyTimeouts();
        return manager.apiService;
    }

    /** Answers the request, makes the call, checks what reached the server; returns the call's result. */
    <T> T call(String request, String answer, String body, Callable<T> call) throws Exception {
        String[] methodAndPath = request.split(" ");
        // Answers are keyed by method and path, so the query string is stripped here but still
        // checked on the received request.
        peers.answer(methodAndPath[0] + " " + methodAndPath[1].split("\\?")[0], 200, answer);
        T result = call.call();
        TestPeers.Request seen = peers.nextRequest();
        assertEquals(request, seen.method + " " + seen.path);
        assertEquals("tok", seen.header("X-Auth-Token"));
        assertEquals("application/json", seen.header("Accept"));
        // The received body must match exactly; calls without a body send an empty string.
        assertEquals(body, seen.bodyText());
        return result;
    }

    @Test
    public void eachCallAsItsImplementationWritesIt() throws Exception {
        DriverApi api = api();
        assertNotNull(call("POST /drivers/logout", "{}", "{}", api::logout));
        assertEquals(5, call("GET /orders/free", "[{\"id\":5}]", "", api::getOrders)[0].id);
        assertEquals("landed", call("GET /drivers/acceptedOrders", "[{\"status\":\"landed\"}]", "", api::getOrderHistory)[0].status);
        assertEquals("12.50", call("GET /drivers/getBalance", "{\"balance\":\"12.50\"}", "", api::getBalance).balance);
        assertEquals(3.0, call("GET /drivers/app/distanceSteps", "[0.5,1,3]", "", api::getDistanceSteps)[2], 0);
        // Coordinates travel as query parameters.
        assertEquals("City", call("GET /orders/42?latitude=50.45&longitude=30.52", "{\"name\":\"City\"}", "",
                () -> api.getOptions(42, 50.45, 30.52)).name);
        call("GET /orders/42", "{}", "", () -> api.getOption(42));
        assertEquals("3", call("GET /orders/account/", "[{\"orders\":\"3\"}]", "", api::getStatistics)[0].orders);
        // A day key and a month key both go into the same path.
        call("GET /orders/dayHistory/2024-05-01", "[]", "", () -> api.getSpendings("2024-05-01"));
        call("GET /orders/dayHistory/2026/12", "[]", "", () -> api.getSpendings("2026/12")); // a month key
        call("GET /orders/42/paymentStatus", "{}", "", () -> api.getPaymentStatus(42));
        call("POST /orders", "{}", "{}", api::createOrder);
        call("POST /orders/42/cancel", "{}", "{\"cancelReason\":\"client-refused\"}",
                () -> api.cancelOrder(42, new CancelOrderMessage(CancelReason.CLIENT_REFUSED)));
        call("POST /orders/42/reject", "{}", "{}", () -> api.rejectOrder(42));
        call("POST /orders/42/landPassenger", "{}", "{}", () -> api.completeOrder(42));
        call("POST /orders/42/arrivalOnPlace", "{}", "{}", () -> api.confirmArrival(42));
        call("POST /orders/42/finishTrip", "{}", "{\"routeLength\":7.5,\"price\":120.0}",
                () -> api.finishTrip(42, new TripFinishingMessage(7.5, 120)));
        call("POST /orders/42/book", "{}", "{}", () -> api.bookOrder(42));
        // Void calls are wrapped to return null, and their answers are empty.
        call("POST /orders/createSos", "", "{\"type\":\"sosMessage\",\"longitude\":30.52,\"latitude\":50.45}",
                () -> { api.sendSos(new SosMessage(30.52, 50.45)); return null; });
        call("POST /drivers/user/token", "", "{\"refreshedToken\":\"fcm-1\"}",
                () -> { api.registerFcmToken(new FCMTokenMessage("fcm-1")); return null; });

        call("PATCH /orders/42/forcedReceived", "{}", "{}", () -> api.forcedReceived(42));
    }

    /** With the app's handler a failure is logged and gives null (void calls return); without, it throws. */
    @Test
    public void failedCallsGoToTheErrorHandlerOrThrow() throws Exception {
        DriverApi api = api();
        peers.answer("GET /drivers/getBalance", 500, "{}");
        peers.answer("POST /orders/createSos", 500, "{}");
        ShadowLog.clear();
        // With the app's handler, a failed call that returns a value gives null and a void call
        // just returns, each logging once.
        assertNull(api.getBalance());
        api.sendSos(new SosMessage());
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(HANDLER);
        assertEquals(2, logged.size());
        // The logged throwable is the HTTP server error.
        assertTrue(logged.get(1).throwable instanceof HttpServerErrorException);
        // Once the handler is removed, failures throw and nothing more is logged.
        api.setRestErrorHandler(null);
        assertThrows(HttpServerErrorException.class, api::getBalance);
        assertThrows(HttpServerErrorException.class, () -> api.sendSos(new SosMessage()));
        assertEquals(2, ShadowLog.getLogsForTag(HANDLER).size());
    }
}
