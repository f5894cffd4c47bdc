/*
 * Keeps a fixed-size ring of angle samples in radians and recomputes their circular mean after
 * every addition. The mean is atan2 of the summed sines and cosines, so angles on either side of
 * ±π average correctly. Until the ring first fills, only the samples written so far count.
 */
package com.calbeza.eurotaxi.counter;

public class BearingAverager {
    private double[] samples;
    private int capacity;
    private int index;
    /**
     * NaN until the first sample arrives, so callers can tell that no mean exists yet.
     */
    private double mean = Double.NaN;
    private boolean filled;

    public BearingAverager(int size) {
        this.capacity = size;
        this.index = 0;
        samples = new double[size];
    }

    public void addSample(double sample) {
        samples[index] = sample;
        if (index == capacity-1) {
            index = 0;
            filled = true;
        } else {
            index++;
        }
        computeMean();
    }

    public double getMean() {
        return mean;
    }

    private void computeMean() {
        int len = capacity;
        if (!filled) {
            len = index;
        }

        if (len == 1) {
            mean = samples[0];
            return;
        }

        double numeratorSum = 0;
        double denominatorSum = 0;

        for (int i = 0; i < len; i++) {
            double sample = samples[i];
            numeratorSum += Math.sin(sample);
            denominatorSum += Math.cos(sample);
        }
        // The result lies in (-π, π]; for example, samples 3.0 and -3.0 have sines that cancel and
        // a negative cosine sum, which gives π, not 0.
        mean = Math.atan2(numeratorSum, denominatorSum);
    }
}
