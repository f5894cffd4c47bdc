/*
 * Tracks the device position from every location provider and its compass heading from the
 * accelerometer and magnetometer. Fixes from the listener installed by startUpdates become
 * GeographicalPoint3D values, and each distinct fix recomputes a travel course before listeners
 * get the raw Location and its mock flag. Sensor events yield an azimuth that is smoothed over ten
 * readings, corrected by magnetic declination once a position is known, and stored as a throttled
 * bearing. The manager, settings and permission fields are not set here and must be filled before
 * any public location method runs.
 */
package com.calbeza.eurotaxi.counter;

import android.Manifest;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.PermissionHelper;

import java.util.HashSet;
import java.util.List;

public class OrientedLocationTracker implements SensorEventListener {
    private static final String TAG = OrientedLocationTracker.class.getCanonicalName();

    /**
     * A set, so adding the same listener twice registers it once; the notification order is
     * unspecified.
     */
    private HashSet<LocationUpdateListener> listeners = new HashSet<>();

    LocationManager locationManager;
    SensorManager sensorManager;
    AcceptanceTimeSettings settings;
    long lastFixTime;

    GeographicalPoint3D previousLocation;
    GeographicalPoint3D currentLocation;

    LocationListener locationListener;

    PermissionHelper permissionChecker;
    Context context;

    /**
     * In degrees: azimuth plus declination, or the plain magnetic azimuth while no position is
     * known.
     */
    Double trueBearing = null;
    Double lastReportedBearing = null;
    /**
     * In degrees, from the formula in updateLocation; null until two distinct fixes have been
     * seen.
     */
    Double course = null;
    private BearingAverager bearingAverager = new BearingAverager(10);
    private double azimuth = Double.NaN;
    /**
     * The last reading of each sensor; the rotation matrix is rebuilt from both on every event of
     * either type.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magnetometerValues = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientationAngles = new float[3];

    private long lastBearingUpdate = -1;
    private final double minUpdateIntervalMs = 50.0;
    private final double minBearingChange = 0.5;

    /**
     * A fix equal to the current one (same coordinates, accuracy and time) is ignored, so
     * repeating a fix does not overwrite course with that of a zero-length step. A null fix is not
     * ignored: it moves current into previous and clears current, which leaves course as it was.
     */
    private void updateLocation(GeographicalPoint3D location) {
        if (location != null && location.equals(currentLocation)) {
            return;
        }
        this.previousLocation = currentLocation;
        currentLocation = location;

        if (previousLocation != null && currentLocation != null) {
            // Initial great-circle bearing from the previous fix to the current one, normalised to
            // [0, 360).
            double y = Math.sin(Math.toRadians(currentLocation.longitude - previousLocation.longitude)) *
                    Math.cos(Math.toRadians(currentLocation.latitude));
            double x = Math.cos(Math.toRadians(previousLocation.latitude)) * Math.sin(Math.toRadians(currentLocation.latitude)) -
                    Math.sin(Math.toRadians(previousLocation.latitude)) * Math.cos(Math.toRadians(currentLocation.latitude)) * Math.cos(Math.toRadians(currentLocation.longitude - previousLocation.longitude));
            double deg = (Math.toDegrees(Math.atan2(y, x)) + 360 ) % 360;
            // The bearing is stored mirrored. A small step due east at the equator gives atan2 =
            // 90, so deg is 90 and course is 270.
            this.course = 360 - deg;
        }
    }

    /**
     * Returns the GPS provider's cached fix only if it exists, its accuracy is within the
     * configured maximum and it is at most ten seconds old. Otherwise, or without fine-location
     * permission, it returns null.
     */
    public Location getLastGpsLocation() {
        if (!hasLocationPermission()) {
            return null;
        }
        Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsLoc == null ||
                gpsLoc.getAccuracy() > settings.getMaxAccuracy() ||
                gpsLoc.getTime() < System.currentTimeMillis() - 10 * 1000) {
            return null;
        } else {
            return gpsLoc;
        }
    }

    public GeographicalPoint3D getLocation() {
        if (!hasLocationPermission()) {
            return null;
        }

        // Runs only while no fix is held. It seeds one from the first enabled provider whose last
        // known location is non-null; a null from a provider keeps currentLocation null, so the
        // loop goes on.
        if (currentLocation == null) {
            List<String> providers = locationManager.getProviders(true);
            for (String providerName : providers) {
                updateLocation(toPoint(locationManager.getLastKnownLocation(providerName), course));
                if (currentLocation != null) {
                    break;
                }
            }
        }
        return currentLocation;
    }

    public void stopUpdates() {
        if (!hasLocationPermission()) {
            return;
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void startUpdates() {
        if (!hasLocationPermission()) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastFixTime = System.currentTimeMillis();
                // course is read before updateLocation recomputes it, so the new point's heading
                // is the course between the two earlier fixes.
                updateLocation(toPoint(location, course));
                if (location != null) {
                    // Listeners see the mock flag before the location itself; a null location
                    // skips the flag but is still passed on.
                    notifyMockState(location.isFromMockProvider());
                }
                notifyLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // getProviders(false) also lists disabled providers; each one is asked for every fix, with
        // no minimum time or distance.
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
        updateLocation(toPoint(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), course));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnetometerValues, 0, 3);
                break;
        }

        // Uses the latest copy of both sensors; orientationAngles[0] is the azimuth in radians,
        // which is smoothed before it is turned into degrees.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            bearingAverager.addSample(orientationAngles[0]);
            azimuth = Math.toDegrees(bearingAverager.getMean());
        }

        updateBearing();
    }

    private void updateBearing() {
        if (Double.isNaN(azimuth)) {
            return; // Don't update if there's no initial azimuth value
        }
        if(currentLocation == null) {
            Log.w(TAG, "Location is NULL bearing is not true north!");
            trueBearing = azimuth;
        } else {
            // Declination is added, so the value can fall outside 0 to 360; for example, azimuth
            // -10 with declination 5 gives -5.
            trueBearing = getTrueBearing(currentLocation);
        }

        // Both the 50 ms gap and a 0.5 degree change are required. lastBearingUpdate starts at -1
        // and lastReportedBearing at null, so the first value is always taken.
        if (System.currentTimeMillis() - lastBearingUpdate > minUpdateIntervalMs) {
            if (lastReportedBearing == null || Math.abs(lastReportedBearing - trueBearing) >= minBearingChange) {
                lastReportedBearing = trueBearing;
                lastBearingUpdate = System.currentTimeMillis();
            }
        }
    }

    private double getTrueBearing(GeographicalPoint3D location) {
        return azimuth + getMagneticField(location).getDeclination();
    }

    /**
     * Builds the field model for the fix's position and altitude at the current time; its
     * declination is in degrees east of true north.
     */
    private GeomagneticField getMagneticField(GeographicalPoint3D loc) {
        return new GeomagneticField((float) loc.latitude, (float) loc.longitude,
                (float) loc.altitude, System.currentTimeMillis());
    }

    /**
     * Stamps the point with the current wall-clock time in whole seconds instead of the Location's
     * own time.
     */
    private GeographicalPoint3D toPoint(Location location, Double bearing) {
        if (location == null) {
            return null;
        }

        return new GeographicalPoint3D(location.getLongitude(),
                location.getLatitude(),
                location.getAltitude(),
                location.getAccuracy(),
                System.currentTimeMillis() / 1000,
                bearing);
    }

    /**
     * Only fine location is checked, and each public location method returns early without it.
     */
    boolean hasLocationPermission() {
        return permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners from inside its callback.
     */
    private synchronized void notifyLocation(Location loc) {
        for (LocationUpdateListener l : (HashSet<LocationUpdateListener>)this.listeners.clone()) {
            l.onLocation(loc);
        }
    }

    private synchronized void notifyMockState(boolean isMock) {
        for (LocationUpdateListener l : (HashSet<LocationUpdateListener>)this.listeners.clone()) {
            l.onMockStateChanged(isMock);
        }
    }

    public synchronized void addListener(LocationUpdateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(LocationUpdateListener listener) {
        listeners.remove(listener);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface LocationUpdateListener {
        public void onLocation(Location location);

        public void onMockStateChanged(boolean isMock);
    }
}
