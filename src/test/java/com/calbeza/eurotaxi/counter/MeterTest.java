/*
 * Robolectric tests of the AndroidCounter singleton against the CITY tariff that TestPeers serves
 * over REST. Each test plants a last-known GPS fix with fix() and starts the counter for an order.
 * It then advances the counter in one of two ways: until() waits on the counter's own timer, and
 * step() calls tick() directly. Both drain the main looper so results posted to the UI thread land
 * before the asserts. Counter state and totals are also read back from AppSettings, and
 * TestPeers.resetSingletons stands for an app restart between counters.
 */
package com.calbeza.eurotaxi.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.TestPeers;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The taxi meter: tariff from REST, ticks on GPS fixes, states, restore and keep-alive tariffs. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    // 10 per km and 5 per 10 min waiting, times 1.5: 15 per km, 0.75 per waiting minute
    static final String CITY = "{\"name\":\"City\",\"districtName\":\"Center\",\"priceForKm\":10,"
            + "\"priceForWaiting\":5,\"startPrice\":30,\"multiplier\":1.5,\"minPrice\":50}";
    Application app;
    TestPeers peers;
    AppSettings store;
    LocationManager lm;
    /**
     * Wall-clock base taken in setUp; every planted fix is stamped t0 plus whole seconds, so fix
     * times within a test are relative to it.
     */
    long t0;

    @Before
    public void setUp() throws Exception {
        t0 = System.currentTimeMillis();
        app = RuntimeEnvironment.getApplication();
        peers = new TestPeers(app);
        // Orders 7 and 8 get the same tariff; order 9 has no answer, which the tariff-less test
        // relies on.
        peers.answer("GET /orders/7", 200, CITY);
        peers.answer("GET /orders/8", 200, CITY);
        // Android requires this permission to read the last known location, and the planted fixes
        // are read that way.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        store = new AppSettings(app);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        peers.close();
    }

    /** Makes the last GPS fix the point `north` meters north of the start, `sec` s after t0. */
    Location fix(double north, long sec) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // A degree of latitude is about 111195 m (Earth radius 6371 km times pi over 180), so
        // north = 1000 shifts about 0.008993 degrees; with the longitude fixed, the distance
        // between two fixes is the given meters.
        l.setLatitude(50.45 + north / 111195.0);
        l.setLongitude(30.52);
        // 5 m passes the accuracy check; the mock test plants 51 m to get a fix rejected.
        l.setAccuracy(5);
        l.setTime(t0 + sec * 1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s, each draining the main looper first so work the
        // counter posted there runs; the final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    AndroidCounter start(long orderId) throws InterruptedException {
        AndroidCounter counter = AndroidCounter.getInstance(app);
        counter.startForOrder(orderId);
        // A tariff name appears only once the REST answer has been applied, so the counter can
        // price from here on.
        until(() -> counter.getTariffName() != null);
        return counter;
    }

    /** A new fix and one tick, handled on the UI thread. */
    void step(AndroidCounter counter, double north, long sec) {
        fix(north, sec);
        // Calls tick() directly instead of waiting for the timer, so each step adds exactly one
        // fix.
        counter.tick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Converts to double for delta comparisons; where the scale matters, the tests compare
     * toString() instead.
     */
    static double d(java.math.BigDecimal value) {
        return value.doubleValue();
    }

    @Test
    public void meterPricesADriveAndAWaitByTheTimer() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        // With a fix planted, the tariff request carries its coordinates; without one, the plain
        // order path is used.
        assertEquals("/orders/7?latitude=50.45&longitude=30.52", peers.nextRequest().path);
        assertEquals(CounterState.ON.ordinal(), (int) store.getCounterState().get());
        // Each round moves 200 m in 20 s, 10 m/s; the loop waits until the route passes 0.2 km
        // times i, less a 0.01 margin.
        for (int i = 1; i <= 5; i++) { // 1 km at 36 km/h, each fix taken by the next tick
            final double km = 0.2 * i - 0.01;
            fix(200 * i, 20 * i);
            until(() -> c.getRouteLength() > km);
        }
        // The car stops at 1000 m after its last move at 100 s, so standing until 145 s and then
        // 190 s gives 45 and then 90 elapsed seconds.
        fix(1000, 145);
        until(() -> c.getElapsedSeconds() == 45);
        fix(1000, 190);
        until(() -> c.getElapsedSeconds() == 90);
        assertEquals(1.0, c.getRouteLength(), 0.001);
        assertEquals(15.0, d(c.getRoutePrice()), 0.01);
        assertEquals("1.1250", c.getWaitingCost().toString()); // 1.50 min x 0.75
        // 30 start + 15 route + 1.125 waiting = 46.125.
        assertEquals(46.13, d(c.getTotalPrice()), 0.01);
        // The minimum replaces start plus route, but the waiting cost is still added on top: 50 +
        // 1.125.
        assertEquals(51.125, d(c.getFinalPrice()), 1e-9); // start + route 45.0 under the minimum 50
    }

    @Test
    public void slowSegmentsWaitAndHoldTheirDistanceAndTheMinimumSparesWaiting() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        step(c, 10, 10); // 3.6 km/h
        // 10 m in 10 s is too slow to count as driving, so those 10 s are waiting time and no
        // distance is added yet.
        assertEquals(10, c.getElapsedSeconds());
        assertEquals(0, c.getRouteLength(), 0);
        step(c, 110, 20); // 36 km/h: the held 10 m join the route, only the 100 m are priced
        assertEquals(0.110, c.getRouteLength(), 0.001);
        // The route is 0.110 km, but 1.5 = 0.1 km × 15, since the held 10 m are not priced.
        assertEquals(1.5, d(c.getRoutePrice()), 0.01);
        step(c, 110, 60);
        // Waiting is 10 s plus 40 s standing at 110 m. Minutes are rounded to two places before
        // the rate is applied: 0.83 × 0.75 = 0.6225, not the 0.625 an exact 50/60 would give.
        assertEquals("0.6225", c.getWaitingCost().toString()); // 50 s = 0.83 min
        // 1200 m in 120 s is 36 km/h; the priced route becomes 1.3 km × 15 = 19.5, so start plus
        // route is 49.5 and the total is 49.5 + 0.6225 = 50.1225.
        step(c, 1310, 180); // start + route 49.5 under the minimum 50, the total 50.12 over it
        // The final price is 50 + 0.6225 even though the total already exceeds 50, because the
        // minimum is compared with start plus route only.
        assertEquals(50.6225, d(c.getFinalPrice()), 1e-9);
        step(c, 1410, 190);
        assertEquals(c.getTotalPrice(), c.getFinalPrice()); // 30 + 21.0 over the minimum
    }

    @Test
    public void mockOlderAndInaccurateFixesAreNotCharged() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        // The mock flag is set on the fix already planted, before the counter reads it.
        fix(500, 10).setMock(true);
        c.tick();
        ShadowLooper.idleMainLooper();
        step(c, 600, 20); // the first fix after a mock one only moves the start
        step(c, 300, 15); // older
        // 51 m accuracy is rejected, while the 5 m default passes.
        fix(1000, 25).setAccuracy(51);
        c.tick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, c.getRouteLength(), 0);
        // Only the fix at 600 m was taken as the start, so 700 m adds 100 m: 0.1 km.
        step(c, 700, 30);
        assertEquals(0.1, c.getRouteLength(), 0.001);
    }

    @Test
    public void withoutAFixTheOrderTariffIsUsedAndTheFirstFixOnlyStarts() throws Exception {
        // No fix is planted before the start, so the request carries no coordinates and the
        // counter has no start point yet.
        AndroidCounter c = start(7);
        assertEquals("/orders/7", peers.nextRequest().path);
        // This first fix only sets the start; the next one, 100 m in 10 s, is the first charged.
        step(c, 0, 0);
        step(c, 100, 10);
        assertEquals(0.1, c.getRouteLength(), 0.001);
    }

    @Test
    public void withoutATariffTheMeterDoesNotTick() throws Exception {
        fix(0, 0);
        AndroidCounter c = AndroidCounter.getInstance(app);
        c.startForOrder(9); // 404 for the position, then for the order
        assertTrue(peers.nextRequest().path.startsWith("/orders/9?latitude="));
        assertEquals("/orders/9", peers.nextRequest().path);
        fix(100, 10);
        // Gives the counter's own timer real time to run; without a tariff, the planted 100 m move
        // must still not be charged.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, c.getRouteLength(), 0);
    }

    @Test
    public void pausePartiallyOnResumeAndOff() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        fix(100, 10);
        until(() -> c.getRouteLength() > 0.09);
        c.pause();
        assertEquals(CounterState.PAUSED.ordinal(), (int) store.getCounterState().get());
        fix(600, 20);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(0.1, c.getRouteLength(), 0.001);
        c.partiallyOn();
        assertEquals(CounterState.PARTIALLY_ON.ordinal(), (int) store.getCounterState().get());
        c.resume(); // the 500 m moved while paused are not charged
        ShadowLooper.idleMainLooper();
        assertEquals(CounterState.ON.ordinal(), (int) store.getCounterState().get());
        // The fix at 600 m taken during the pause is the start after resuming, so 700 m adds only
        // 100 m: 0.2 km × 15 = 3.0.
        fix(700, 30);
        until(() -> c.getRouteLength() > 0.19);
        assertEquals(3.0, d(c.getRoutePrice()), 0.01);
        c.turnOff();
        assertEquals(CounterState.OFF.ordinal(), (int) store.getCounterState().get());
        assertEquals(0, c.getRouteLength(), 0);
        assertEquals(0, d(c.getTotalPrice()), 0);
    }

    @Test
    public void storedTotalsComeBackForTheSameOrderOnly() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        // 100 m in 10 s is driven, then the car stands 30 s at the same point.
        step(c, 100, 10);
        step(c, 100, 40);
        // Waits for the totals to reach AppSettings, since the restored counter reads them from
        // there.
        until(() -> store.getTotalWaitingTime().get() == 30 && store.getTotalDistance().get() > 0.09);
        TestPeers.resetSingletons(); // restart
        AndroidCounter again = start(7);
        assertEquals(0.1, again.getRouteLength(), 0.001);
        assertEquals(30, again.getElapsedSeconds());
        assertEquals(1.5, d(again.getRoutePrice()), 0.01);
        TestPeers.resetSingletons();
        // The stored totals belong to order 7, so a counter started for order 8 begins at zero.
        AndroidCounter other = start(8);
        assertEquals(0, other.getRouteLength(), 0);
        assertEquals(0, other.getElapsedSeconds());
        assertEquals(0, d(other.getRoutePrice()), 0);
    }

    @Test
    public void keepAliveTariffChangesTheRatesAndAChangedRateRebases() throws Exception {
        fix(0, 0);
        AndroidCounter c = start(7);
        // 0.1 km driven, then 90 s standing from 10 s to 100 s.
        step(c, 100, 10);
        step(c, 100, 100);
        MainThreadUdpConnector udp = MainThreadUdpConnector.getInstance(app);
        // Keep-alive tariffs arrive over UDP, so the receiver must be running before peers.send.
        udp.startReceiver();
        // the same rates written otherwise: no rebase
        peers.send(udp, "{\"type\":\"receiveKeepAlive\",\"id\":1,\"tariff\":{\"name\":\"Same\",\"priceForKm\":15,"
                + "\"priceForWaiting\":7.5,\"multiplier\":1,\"minPrice\":50}}");
        // These are the same effective rates as CITY: 15 × 1 equals 10 × 1.5 per km, and 7.5 × 1
        // equals 5 × 1.5 per 10 minutes.
        until(() -> "Same".equals(c.getTariffName()));
        // stayTime 0 shows that nothing was rebased.
        assertEquals(0, c.stayTime, 0);
        // Night raises the rates to 20 per km and 10 per 10 minutes, that is 1.00 a minute.
        peers.send(udp, "{\"type\":\"receiveKeepAlive\",\"id\":2,\"tariff\":{\"name\":\"Night\",\"priceForKm\":20,"
                + "\"priceForWaiting\":10,\"startPrice\":99,\"multiplier\":1,\"minPrice\":60}}");
        until(() -> "Night".equals(c.getTariffName()));
        // The 90 s waited so far move into stayTime, so they stay priced at the old 0.75 a minute.
        assertEquals(90, c.stayTime, 0);
        assertEquals("1.1250", c.getWaitingCost().toString()); // the 90 s keep 0.75 a minute
        // Start plus route is 30 + 1.5 = 31.5, under 60, so the final price is 60 + 1.125.
        assertEquals(61.125, d(c.getFinalPrice()), 1e-9); // start stays 30, minimum 60
        step(c, 200, 110);
        assertEquals(3.5, d(c.getRoutePrice()), 0.01); // 1.5 + 0.1 km x 20
        step(c, 200, 170);
        assertEquals("2.1250", c.getWaitingCost().toString()); // and 60 s more at 1.00
    }
}
