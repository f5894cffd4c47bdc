/*
 * Runs a linear Kalman filter on Jama matrices. Every matrix is supplied through the setters.
 * predict projects the state and its covariance forward, and update blends in an observation.
 * predict must run before each update, because update reads predictedState and errorCovariance.
 */
package com.calbeza.eurotaxi.counter;

import Jama.Matrix;

public class PositionFilter {
    protected Matrix state;
    protected Matrix predictedState;
    protected Matrix stateTransition;
    protected Matrix controlMatrix;
    protected Matrix controlVector;
    protected Matrix processNoise;
    protected Matrix observationMatrix;
    protected Matrix measurementNoise;
    protected Matrix covariance;
    protected Matrix errorCovariance;

    public void predict () {
        this.predictedState = this.stateTransition.times(this.state).plus(this.controlMatrix.times(this.controlVector));
        this.errorCovariance = this.stateTransition.times(this.covariance).times(this.stateTransition.transpose()).plus(this.processNoise);
    }

    public void update (Matrix observation) {

        // Innovation covariance: the predicted uncertainty seen through the observation matrix,
        // plus measurement noise; it must be invertible to form the gain.
        Matrix s = this.observationMatrix.times(this.errorCovariance).times(this.observationMatrix.transpose()).plus(this.measurementNoise);
        // The gain weighs the prediction against the observation; larger measurement noise shrinks
        // it, so each observation moves the state less.
        Matrix k = this.errorCovariance.times(this.observationMatrix.transpose()).times(s.inverse());

        this.state = this.predictedState.plus(k.times(observation.minus(this.observationMatrix.times(this.predictedState))));

        // The updated covariance is (I − K·H)·P, built from the predicted covariance; it becomes
        // the input to the next predict.
        this.covariance = Matrix.identity(this.errorCovariance.getRowDimension(), this.errorCovariance.getColumnDimension())
                .minus(k.times(this.observationMatrix))
                .times(this.errorCovariance);
    }

    public void setState(Matrix state) {
        this.state = state;
    }

    public void setStateTransition(Matrix stateTransition) {
        this.stateTransition = stateTransition;
    }

    public void setControlMatrix(Matrix controlMatrix) {
        this.controlMatrix = controlMatrix;
    }

    public void setControlVector(Matrix controlVector) {
        this.controlVector = controlVector;
    }

    public void setProcessNoise(Matrix processNoise) {
        this.processNoise = processNoise;
    }

    public void setObservationMatrix(Matrix observationMatrix) {
        this.observationMatrix = observationMatrix;
    }

    public void setMeasurementNoise(Matrix measurementNoise) {
        this.measurementNoise = measurementNoise;
    }

    public void setCovariance(Matrix covariance) {
        this.covariance = covariance;
    }
}
