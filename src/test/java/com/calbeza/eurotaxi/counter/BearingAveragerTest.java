/*
 * Checks that BearingAverager keeps only its newest samples, two here, and averages them as angles
 * on a circle, so values on either side of the plus-minus pi wrap average to pi rather than zero.
 */
package com.calbeza.eurotaxi.counter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BearingAveragerTest {

    @Test
    public void circularMeanOfTheSamplesHeld() {
        BearingAverager averager = new BearingAverager(2);
        averager.addSample(1.0);
        assertEquals(1.0, averager.getMean(), 1e-9); // one sample is its own mean
        averager.addSample(Math.PI - 0.1);
        averager.addSample(-Math.PI + 0.1); // replaces the oldest; across the wrap the mean is pi
        assertEquals(Math.PI, Math.abs(averager.getMean()), 1e-9);
    }
}
