/*
 * Adds up the distance travelled from a stream of fixes by smoothing their Cartesian positions
 * with a nine-state constant-acceleration Kalman filter. The first accepted fix starts the filter.
 * Each later fix predicts over the time since the previous accepted fix, corrects with the
 * measured position and reads the filtered velocity. Moving steps add the gap from the last anchor
 * to totalDistance and advance the anchor. At or below the stationary speed, the anchor stays and
 * the gap is held in stoppedDistance. settings must be set before addPoint.
 */
package com.calbeza.eurotaxi.counter;

import android.location.Location;

import com.calbeza.eurotaxi.AcceptanceTimeSettings;

import java.util.ArrayList;
import java.util.Date;

import Jama.Matrix;

public class TrackFilter {
    /**
     * Every accepted fix, used for the time step; it is non-empty whenever cartesianPoints is,
     * because the first branch fills both.
     */
    private ArrayList<GeographicalPoint3D> points = new ArrayList<>();
    private PositionFilter kalmanFilter;
    private double totalDistance;
    private double pendingDistance;

    AcceptanceTimeSettings settings;

    /**
     * Anchor points: the first measurement, then each filtered point taken while moving. Distance
     * is measured from the last one.
     */
    private ArrayList<CartesianPoint3D> cartesianPoints = new ArrayList<>();
    /**
     * The gap from the anchor to the latest stationary filtered point; each stationary fix
     * replaces it rather than adding to it.
     */
    private double stoppedDistance = 0;
    private boolean stationary = false;
    private long lastMovingTime = new Date().getTime()/1000;

    public boolean addPoint(GeographicalPoint3D p) {
        // A rejected fix changes no state and returns false.
        if (p.accuracy > settings.getMaxAccuracy()) {
            return false;
        }
        CartesianPoint3D pc = p.toCartesianPoint3D();
        if (cartesianPoints.isEmpty()) {
            // The initial process noise uses a time constant of 10, scaled by this fix's variance;
            // the initial velocity and acceleration are zero.
            kalmanFilter = createKalmanFilter(10.0, p.accuracy * p.accuracy);
            kalmanFilter.setState(new Matrix(new double[][]{{pc.x, 0, 0, pc.y, 0, 0, pc.z, 0, 0}}).transpose());
            cartesianPoints.add(pc);
        } else {
            kalmanFilter.setMeasurementNoise(Matrix.identity(3, 3).times(p.accuracy * p.accuracy));
            // The time step is in the units of GeographicalPoint3D.time. If two fixes share a
            // time, the transition becomes identity and the process noise zero.
            double deltaTime = p.time - points.get(points.size() - 1).time;
            // Per axis, x' = x + dt·v + dt²/2·a and v' = v + dt·a; for example, dt 2 gives the row
            // 1, 2, 2.
            kalmanFilter.setStateTransition(new Matrix(new double[][]{
                    {1.0, deltaTime, deltaTime*deltaTime/2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                    {0.0, 1.0, deltaTime, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                    {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                    {0.0, 0.0, 0.0, 1.0, deltaTime, deltaTime*deltaTime/2.0, 0.0, 0.0, 0.0},
                    {0.0, 0.0, 0.0, 0.0, 1.0, deltaTime, 0.0, 0.0, 0.0},
                    {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0},
                    {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, deltaTime, deltaTime*deltaTime/2.0},
                    {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, deltaTime},
                    {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0}
            }));
            // Same block pattern as in createKalmanFilter, scaled by 2.5. For example, dt 2 gives
            // 32, 16, 8 in the first row, so 80, 40, 20 after scaling.
            kalmanFilter.setProcessNoise(new Matrix(new double[][]{
                    {Math.pow(deltaTime, 5), Math.pow(deltaTime, 4), Math.pow(deltaTime, 3), 0, 0, 0, 0, 0, 0},
                    {Math.pow(deltaTime, 4), Math.pow(deltaTime, 3), Math.pow(deltaTime, 2), 0, 0, 0, 0, 0, 0},
                    {Math.pow(deltaTime, 3), Math.pow(deltaTime, 2), Math.pow(deltaTime, 1), 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, Math.pow(deltaTime, 5), Math.pow(deltaTime, 4), Math.pow(deltaTime, 3), 0, 0, 0},
                    {0, 0, 0, Math.pow(deltaTime, 4), Math.pow(deltaTime, 3), Math.pow(deltaTime, 2), 0, 0, 0},
                    {0, 0, 0, Math.pow(deltaTime, 3), Math.pow(deltaTime, 2), Math.pow(deltaTime, 1), 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, Math.pow(deltaTime, 5), Math.pow(deltaTime, 4), Math.pow(deltaTime, 3)},
                    {0, 0, 0, 0, 0, 0, Math.pow(deltaTime, 4), Math.pow(deltaTime, 3), Math.pow(deltaTime, 2)},
                    {0, 0, 0, 0, 0, 0, Math.pow(deltaTime, 3), Math.pow(deltaTime, 2), Math.pow(deltaTime, 1)},
            }).times(2.5));
            kalmanFilter.predict();
            kalmanFilter.update(new Matrix(new double[][]{{pc.x, pc.y, pc.z}}).transpose());
            // Indices 0, 3 and 6 hold positions and 1, 4 and 7 hold velocities, matching the rows
            // of the observation matrix.
            CartesianPoint3D filteredPoint = new CartesianPoint3D(kalmanFilter.state.get(0, 0),
                    kalmanFilter.state.get(3, 0),
                    kalmanFilter.state.get(6, 0));
            double vx = kalmanFilter.state.get(1, 0);
            double vy = kalmanFilter.state.get(4, 0);
            double vz = kalmanFilter.state.get(7, 0);
            // Speed is the magnitude of the filtered velocity, in metres per time unit of the
            // fixes.
            if (Math.sqrt(vx * vx + vy * vy + vz * vz) <= settings.getStationarySpeed()) {
                stationary = true;
                stoppedDistance = filteredPoint.distanceTo(cartesianPoints.get(cartesianPoints.size() - 1));
                lastMovingTime = new Date().getTime()/1000;
            } else {
                stationary = false;
                // Resuming movement adds the step from the anchor, which spans the held stop
                // distance, so that is dropped; the filtered point becomes the new anchor.
                totalDistance += filteredPoint.distanceTo(cartesianPoints.get(cartesianPoints.size()-1));
                stoppedDistance = 0;
                cartesianPoints.add(filteredPoint);
            }
        }
        points.add(p);
        return true;
    }

    /**
     * Adds the held stop gap once and clears it, so calling this twice does not count the gap
     * twice.
     */
    public void flushStoppedDistance() {
        totalDistance += stoppedDistance;
        stoppedDistance = 0;
    }

    /**
     * The control matrix and vector are zero, so prediction has no control term, and the
     * observation matrix reads positions only. With timeConst 10, row 0 of the transition is 1,
     * 10, 50.
     */
    public static PositionFilter createKalmanFilter(double timeConst, double vk) {
        PositionFilter pf = new PositionFilter();
        pf.setCovariance(Matrix.identity(9,9));
        pf.setStateTransition(new Matrix(new double[][]{
                {1.0, timeConst, timeConst*timeConst/2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                {0.0, 1.0, timeConst, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 1.0, timeConst, timeConst*timeConst/2.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 0.0, 1.0, timeConst, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, timeConst, timeConst*timeConst/2.0},
                {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, timeConst},
                {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0}
        }));
        pf.setControlMatrix(new Matrix(new double[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0}}).transpose());
        pf.setControlVector(new Matrix(new double[][]{{0}}));
        pf.setProcessNoise(new Matrix(new double[][]{
                {Math.pow(timeConst, 5), Math.pow(timeConst, 4), Math.pow(timeConst, 3), 0, 0, 0, 0, 0, 0},
                {Math.pow(timeConst, 4), Math.pow(timeConst, 3), Math.pow(timeConst, 2), 0, 0, 0, 0, 0, 0},
                {Math.pow(timeConst, 3), Math.pow(timeConst, 2), Math.pow(timeConst, 1), 0, 0, 0, 0, 0, 0},
                {0, 0, 0, Math.pow(timeConst, 5), Math.pow(timeConst, 4), Math.pow(timeConst, 3), 0, 0, 0},
                {0, 0, 0, Math.pow(timeConst, 4), Math.pow(timeConst, 3), Math.pow(timeConst, 2), 0, 0, 0},
                {0, 0, 0, Math.pow(timeConst, 3), Math.pow(timeConst, 2), Math.pow(timeConst, 1), 0, 0, 0},
                {0, 0, 0, 0, 0, 0, Math.pow(timeConst, 5), Math.pow(timeConst, 4), Math.pow(timeConst, 3)},
                {0, 0, 0, 0, 0, 0, Math.pow(timeConst, 4), Math.pow(timeConst, 3), Math.pow(timeConst, 2)},
                {0, 0, 0, 0, 0, 0, Math.pow(timeConst, 3), Math.pow(timeConst, 2), Math.pow(timeConst, 1)},
        }).times(vk));
        pf.setObservationMatrix(new Matrix(new double[][]{
                {1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0}
        }));
        return pf;
    }

    /**
     * Clears the running totals only; the filter, the anchors and any held stoppedDistance remain.
     */
    public void resetDistances() {
        totalDistance = 0;
        pendingDistance = 0;
    }

    /**
     * Also empties both point lists, so the next accepted fix builds a new Kalman filter from
     * scratch.
     */
    public void reset() {
        totalDistance = 0;
        pendingDistance = 0;
        stoppedDistance = 0;
        stationary = false;
        lastMovingTime = new Date().getTime()/1000;
        cartesianPoints = new ArrayList<>();
        points = new ArrayList<>();
    }

    public double distanceBetween(Location loc1, Location loc2) {
        return loc1.distanceTo(loc2);
    }

    /**
     * Whole seconds come from integer division, then m/s × 3.6 gives km/h: 100 m over 10 s gives
     * 36 km/h. Fixes less than one second apart give a zero divisor and an infinite or NaN result.
     */
    public double speedKmh(Location loc1, Location loc2) {
        long timeDeltaSec = (loc2.getTime() - loc1.getTime()) / 1000;
        return (distanceBetween(loc1, loc2)/ (double) timeDeltaSec)*3.6;
    }
}
