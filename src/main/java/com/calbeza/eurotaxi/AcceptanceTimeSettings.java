/*
 * Declares the values that shape the app's timing and filtering: the acceptance times offered to
 * the driver, keep-alive and booking resend timing, which location fixes are used and when the car
 * counts as standing or waiting, and list animation. One implementation supplies every value.
 * Callers read the values through these getters rather than holding their own constants.
 */
package com.calbeza.eurotaxi;

/**
 * Tunable values of the app: the acceptance times offered to the driver, keep-alive and booking
 * retry timing, location filtering and list animation.
 */
public interface AcceptanceTimeSettings {

    /** Smallest acceptance time offered, in minutes. */
    int getMinTime();

    /** Largest acceptance time offered, in minutes. */
    int getMaxTime();

    /** Below this time the small step is used, from it on the large step. */
    int getStepThreshold();

    /**
     * Step, in minutes, between offered times below the step threshold. With a minimum of 3, a
     * threshold of 5 and a step of 2, the next time after 3 is 5.
     */
    int getSmallStep();

    /**
     * Step, in minutes, between offered times from the step threshold on. Starting at 5 with a
     * step of 5, this gives 10, 15 and so on up to the largest time.
     */
    int getLargeStep();

    /** Keep-alive interval in milliseconds. */
    long getSendingInterval();

    /** Delay before the first booking resend, in milliseconds. */
    int getInitialRetryDelay();

    /** How long a booking is retried, in milliseconds. */
    int getMaxBookingTime();

    double getRetryDelayMultiplier();

    /** Up to this share of a retry delay is added at random. */
    double getRetryDelayJitter();

    /** Fixes less accurate than this, in meters, are not used. */
    double getMaxAccuracy();

    /** At or below this filtered speed, in meters per second, the car counts as standing. */
    double getStationarySpeed();

    /** Below this speed, in km/h, the meter counts waiting time. */
    double getStopSpeedLimit();

    /** Seconds after which a shown forced order is reported as received; 0 turns it off. */
    int getForcedReceivedDelay();

    /** Add and remove animation time of the order list, in milliseconds. */
    long getItemAnimationDuration();

    boolean ignoreClicksWhileBusy();
}
