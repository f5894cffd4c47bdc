/*
 * Holds a geographic fix (longitude and latitude in degrees, altitude, accuracy, time and an
 * optional heading) and converts it to Earth-centred Cartesian coordinates on a sphere of radius R
 * metres. Three constructors fill it from explicit values, a Parcel or an Android Location, and
 * the last two leave heading null. Equality and hashing cover every numeric field except heading,
 * so two fixes that differ only in heading are equal.
 */
package com.calbeza.eurotaxi.counter;

import android.location.Location;
import android.os.Parcel;
import android.support.annotation.Keep;

import java.util.Objects;

@Keep
public class GeographicalPoint3D {
    public Double heading;
    public double longitude;
    public double latitude;
    public double altitude;
    public double time;
    public double accuracy;

    /**
     * Sphere radius in metres, used by both conversions.
     */
    private static double R = 6371302;

    public GeographicalPoint3D(double longitude, double latitude, double altitude,
                               double accuracy, long time, Double heading) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = time;
        this.heading = heading;
    }


    /**
     * Reads exactly three doubles in the order longitude, latitude, altitude; accuracy and time
     * stay 0.
     */
    public GeographicalPoint3D(Parcel in) {
        double[] coordinates = new double[3];
        in.readDoubleArray(coordinates);
        this.longitude = coordinates[0];
        this.latitude = coordinates[1];
        this.altitude = coordinates[2];
    }

    public GeographicalPoint3D(Location location) {
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }

    /**
     * Ignores altitude and projects onto the sphere's surface; for example, latitude 0 and
     * longitude 0 give (R, 0, 0).
     */
    CartesianPoint3D toCartesianPoint3D() {
        double x = R * Math.cos(latitude / 180 * Math.PI) * Math.cos(longitude / 180 * Math.PI);
        double y = R * Math.cos(latitude / 180 * Math.PI) * Math.sin(longitude / 180 * Math.PI);
        double z = R * Math.sin(latitude / 180 * Math.PI);
        return new CartesianPoint3D(x,y,z);
    }

    /**
     * Chord length between the two fixes, with each placed at R plus its own altitude, so height
     * difference counts. The axes are ordered differently from toCartesianPoint3D, which does not
     * change the distance.
     */
    double getDistanceTo(GeographicalPoint3D to) {
        double x0 = (altitude + R) * Math.cos(latitude / 180 * Math.PI) * Math.sin(longitude / 180 * Math.PI);
        double y0 = (altitude + R) * Math.sin(latitude / 180 * Math.PI);
        double z0 = (altitude + R) * Math.cos(latitude / 180 * Math.PI) * Math.cos(longitude / 180 * Math.PI);

        double x1 = (to.altitude + R) * Math.cos(to.latitude / 180 * Math.PI) * Math.sin(to.longitude / 180 * Math.PI);
        double y1 = (to.altitude + R) * Math.sin(to.latitude / 180 * Math.PI);
        double z1 = (to.altitude + R) * Math.cos(to.latitude / 180 * Math.PI) * Math.cos(to.longitude / 180 * Math.PI);

        return Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0) + (z1-z0)*(z1-z0));
    }

    public String toString() {
        return longitude + " " + latitude + " " + altitude + " " + accuracy + " " + heading;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeographicalPoint3D that = (GeographicalPoint3D) o;
        return Double.compare(that.longitude, longitude) == 0 &&
                Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.altitude, altitude) == 0 &&
                Double.compare(that.accuracy, accuracy) == 0 &&
                Double.compare(that.time, time) == 0;
    }

    @Override
    public int hashCode() {

        return Objects.hash(longitude, latitude, altitude, accuracy, time);
    }
}
