/*
 * Tests TrackFilterSingleton's distance counting and SensorLocationTracker's location, course and
 * compass bearing under Robolectric. Fixes are fed through the shadow LocationManager and sensor
 * samples go straight to onSensorChanged. Each test first builds a TestPeers, which clears the
 * app's singletons, so getInstance makes a fresh filter or tracker on this test's application;
 * tearDown clears them again. The filter's private totals are read by reflection to see what each
 * point added.
 */
package com.calbeza.eurotaxi.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;

import com.calbeza.eurotaxi.TestPeers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track filter and the location tracker with its compass. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    Application app;
    TestPeers peers;
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        peers = new TestPeers(app);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).removeProvider(LocationManager.PASSIVE_PROVIDER); // it would repeat every fix
    }

    @After
    public void tearDown() {
        peers.close();
    }

    /** A point `north` meters north of 50.45/30.52 at second `sec`. */
    static GeographicalPoint3D point(double north, long sec, double accuracy) {
        // Only the second coordinate moves: north meters become north / 111195 degrees, so north
        // 10 adds about 0.0000899; the time is the fixed base plus sec.
        return new GeographicalPoint3D(30.52, 50.45 + north / 111195.0, 0, accuracy, 1700000000L + sec, null);
    }

    /**
     * TrackFilterSingleton is passed here as a TrackFilter, so the double fields totalDistance and
     * stoppedDistance are looked up on TrackFilter itself.
     */
    static double field(TrackFilter filter, String name) throws Exception {
        java.lang.reflect.Field f = TrackFilter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(filter);
    }

    @Test
    public void filterCountsAboutTenMetersAStepAtTenMetersASecond() throws Exception {
        // Twenty-one points 10 m and 1 s apart, all with accuracy 5, must each be accepted; from
        // the eleventh step on each must add 10 m within 0.5, while earlier steps need only sum to
        // the 200 m total.
        TrackFilterSingleton f = TrackFilterSingleton.getInstance(app);
        double total = 0;
        for (int i = 0; i <= 20; i++) {
            assertTrue(f.addPoint(point(10 * i, i, 5)));
            double step = field(f, "totalDistance") - total;
            total += step;
            if (i > 10) {
                assertEquals(10, step, 0.5);
            }
        }
        assertEquals(200, total, 0.5);
        // A point 290 m ahead with accuracy 51 is refused and leaves the total alone; a point in
        // the same second with accuracy 50 is taken and adds its 10 m, so 50 is the highest
        // accuracy accepted here.
        assertFalse(f.addPoint(point(500, 21, 51)));
        assertEquals(total, field(f, "totalDistance"), 0);
        assertTrue(f.addPoint(point(210, 21, 50)));
        assertEquals(10, field(f, "totalDistance") - total, 0.5);
    }

    @Test
    public void filterHoldsAStationaryStretchUntilMovingAndResets() throws Exception {
        TrackFilterSingleton f = TrackFilterSingleton.getInstance(app);
        for (int i = 0; i <= 6; i++) {
            f.addPoint(point(i % 2, i, 5)); // a 1 m jitter in place
        }
        double held = field(f, "stoppedDistance");
        assertTrue(held > 0 && held < 1); // the offset from where it stopped, not a sum of offsets
        assertEquals(0, field(f, "totalDistance"), 0);
        f.resetDistances(); // keeps the held distance
        assertEquals(held, field(f, "stoppedDistance"), 0);
        // Moves on at 10 m a second until the held distance drops to zero; i < 20 caps the wait at
        // thirteen points.
        for (int i = 7; field(f, "stoppedDistance") > 0; i++) {
            assertTrue(i < 20);
            f.addPoint(point(10 * (i - 6), i, 5));
        }
        assertTrue(field(f, "totalDistance") > held);
        f.reset(); // the next point seeds the filter anew, however far
        // After reset a 5000 m jump is not counted: only the 10 m to the following point may add
        // to the total.
        f.addPoint(point(5000, 40, 5));
        f.addPoint(point(5010, 41, 5));
        assertTrue(field(f, "totalDistance") < 10);
    }

    /**
     * Time is in milliseconds, as Location keeps it.
     */
    static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    /**
     * Feeds one gravity sample along the z axis, then one magnetic sample; with {-20, 0, -40} the
     * horizontal field points along negative x, so the top of the device faces 90 degrees.
     */
    void compass(OrientedLocationTracker t, float[] magnetic) {
        t.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, 9.81f}).build()); // lying flat
        t.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(magnetic).build());
    }

    @Test
    public void trackerSeedsNotifiesAndGivesCourseAndCompassBearing() throws Exception {
        // Only the network provider has a last known fix, at 48/11, so the 48.0 latitude read
        // right after getInstance shows the tracker seeding its location from that provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 48.0, 11.0, 30, System.currentTimeMillis()));
        SensorLocationTracker t = SensorLocationTracker.getInstance(app);
        assertEquals(48.0, t.getLocation().latitude, 0);
        List<Object> events = new ArrayList<>();
        t.addListener(new OrientedLocationTracker.LocationUpdateListener() {
            public void onLocation(Location location) {
                events.add(location);
            }

            public void onMockStateChanged(boolean isMock) {
                events.add(isMock);
            }
        });
        t.startUpdates();
        Location a = fix(LocationManager.GPS_PROVIDER, 50.45, 30.52, 5, System.currentTimeMillis());
        Location b = fix(LocationManager.GPS_PROVIDER, 50.45, 30.53, 5, System.currentTimeMillis());
        b.setMock(true);
        shadowOf(lm).simulateLocation(a);
        shadowOf(lm).simulateLocation(b);
        ShadowLooper.idleMainLooper();
        // A mock-state report comes before the fix that carries it: false precedes a and true
        // precedes the mock fix b.
        assertEquals(Arrays.asList(false, a, true, b), events);
        // From a to b only longitude grows, a bearing of 90, stored as 360 - 90 = 270.
        assertEquals(270, t.course, 0.01); // due east, counted as 360 - bearing
        compass(t, new float[]{-20, 0, -40}); // magnetic north on the left: facing east
        // The expected bearing adds the declination at b's position, so the compass is corrected
        // using the last fix; without one it stays magnetic, as the last test shows.
        float declination = new GeomagneticField(50.45f, 30.53f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, t.trueBearing, 0.01);
        assertEquals(t.trueBearing, t.lastReportedBearing, 0);
        t.stopUpdates();
        // stopUpdates must remove every listener it registered with the LocationManager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionTheTrackerGivesNothing() {
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 50.45, 30.52, 5, System.currentTimeMillis()));
        SensorLocationTracker t = SensorLocationTracker.getInstance(app);
        t.startUpdates();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNull(t.getLastGpsLocation());
        assertNull(t.getLocation());
    }

    @Test
    public void lastGpsFixMustBeAccurateAndRecent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorLocationTracker t = SensorLocationTracker.getInstance(app);
        long now = System.currentTimeMillis();
        // The limits lie between these cases: accuracy 50 at 9 s old comes back as the same
        // object, accuracy 51 is refused even when fresh, and 11 s old is refused even at accuracy
        // 5.
        Location good = fix(LocationManager.GPS_PROVIDER, 50.45, 30.52, 50, now - 9000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, good);
        assertSame(good, t.getLastGpsLocation());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50.45, 30.52, 51, now));
        assertNull(t.getLastGpsLocation());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 50.45, 30.52, 5, now - 11000));
        assertNull(t.getLastGpsLocation());
    }

    @Test
    public void courseHoldsAtAnyLatitudeAndCompassWithoutLocationIsMagnetic() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorLocationTracker t = SensorLocationTracker.getInstance(app);
        compass(t, new float[]{-20, 0, -40}); // no location yet: no declination; the first sample alone
        assertEquals(90, t.trueBearing, 0.01);
        t.startUpdates();
        // Two fixes at latitude 48 moving 0.01 degrees of longitude west, a bearing of 270 stored
        // as 360 - 270 = 90.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.0, 11.01, 5, 1));
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.0, 11.0, 5, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(90, t.course, 0.01); // due west
    }
}
