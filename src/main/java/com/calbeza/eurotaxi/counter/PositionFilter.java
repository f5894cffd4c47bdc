package com.calbeza.eurotaxi.counter;

/**
 * All matrices must be set through the setters before predict. update reads predictedState and
 * errorCovariance, so predict must run before each update.
 */
public class PositionFilter {
    protected a.b_2 state;
    protected a.b_2 predictedState;
    protected a.b_2 stateTransition;
    protected a.b_2 processNoise;
    protected a.b_2 measurementNoise;
    protected a.b_2 measurement;
    protected a.b_2 observationMatrix;
    protected a.b_2 gain;
    protected a.b_2 covariance;
    protected a.b_2 errorCovariance;

    /**
     * Writes only predictedState and errorCovariance; state and covariance are left as they are.
     */
    public void predict () {
        this.predictedState = this.stateTransition.c(this.state).a(this.processNoise.c(this.measurementNoise));
        this.errorCovariance = this.stateTransition.c(this.covariance).c(this.stateTransition.f()).a(this.measurement);
    }

    /**
     * Replaces state and covariance. The new covariance takes the dimensions of errorCovariance.
     */
    public void update (a.b_2 observation) {

        a.b_2 s = this.observationMatrix.c(this.errorCovariance).c(this.observationMatrix.f()).a(this.gain);
        a.b_2 k = this.errorCovariance.c(this.observationMatrix.f()).c(s.g());

        this.state = this.predictedState.a(k.c(observation.b(this.observationMatrix.c(this.predictedState))));

        this.covariance = a.b_2.b(this.errorCovariance.d(), this.errorCovariance.e())
                .b(k.c(this.observationMatrix))
                .c(this.errorCovariance);
    }

    public void setState(a.b_2 state) {
        this.state = state;
    }

    public void setStateTransition(a.b_2 stateTransition) {
        this.stateTransition = stateTransition;
    }

    public void setProcessNoise(a.b_2 processNoise) {
        this.processNoise = processNoise;
    }

    public void setMeasurementNoise(a.b_2 measurementNoise) {
        this.measurementNoise = measurementNoise;
    }

    public void setMeasurement(a.b_2 measurement) {
        this.measurement = measurement;
    }

    public void setObservationMatrix(a.b_2 observationMatrix) {
        this.observationMatrix = observationMatrix;
    }

    public void setGain(a.b_2 gain) {
        this.gain = gain;
    }

    public void setCovariance(a.b_2 covariance) {
        this.covariance = covariance;
    }
}
