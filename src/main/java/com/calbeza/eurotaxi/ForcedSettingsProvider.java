/*
 * Returns fixed values for every setting, one instance per process. With a minimum of 3, a
 * threshold of 5 and steps of 2 and 5, the offered times run 3, then 3+2=5, then 10, 15 and on to
 * 60. A booking resend first waits 1000 ms, with up to 200 ms added at random (0.2 of 1000).
 * Booking is retried for 10000 ms in all. Fixes worse than 50 m are not used.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * The app's fixed settings, one instance per process. The acceptance times (3, 5, 10, ... 60)
 * match the default acceptanceTimeOptions of AppSettings.
 */
public final class ForcedSettingsProvider implements AcceptanceTimeSettings {

    private static ForcedSettingsProvider instance;

    private ForcedSettingsProvider() {
    }

    /**
     * The context is not used, and every caller gets the same object.
     */
    public static synchronized ForcedSettingsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ForcedSettingsProvider();
        }
        return instance;
    }

    /** Whether a landed order without a cost is priced by the meter. */
    public boolean isCounterForced() {
        // Always false, so a landed order without a cost is not priced by the meter.
        return false;
    }

    @Override
    public int getMinTime() {
        return 3;
    }

    @Override
    public int getMaxTime() {
        return 60;
    }

    @Override
    public int getStepThreshold() {
        return 5;
    }

    @Override
    public int getSmallStep() {
        return 2;
    }

    @Override
    public int getLargeStep() {
        return 5;
    }

    @Override
    public long getSendingInterval() {
        // A keep-alive is sent every 10 seconds.
        return 10000;
    }

    @Override
    public int getInitialRetryDelay() {
        return 1000;
    }

    @Override
    public int getMaxBookingTime() {
        return 10000;
    }

    @Override
    public double getRetryDelayMultiplier() {
        return 1.5;
    }

    @Override
    public double getRetryDelayJitter() {
        return 0.2;
    }

    @Override
    public double getMaxAccuracy() {
        return 50;
    }

    @Override
    public double getStationarySpeed() {
        // 0.5 m/s is 1.8 km/h. At or below that filtered speed, the car counts as standing.
        return 0.5;
    }

    @Override
    public double getStopSpeedLimit() {
        return 5;
    }

    @Override
    public int getForcedReceivedDelay() {
        // Not 0, so a shown forced order is reported as received after 10 seconds.
        return 10;
    }

    @Override
    public long getItemAnimationDuration() {
        return 300;
    }

    @Override
    public boolean ignoreClicksWhileBusy() {
        return true;
    }
}
