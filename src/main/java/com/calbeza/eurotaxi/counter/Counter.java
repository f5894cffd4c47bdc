/*
 * Meters a fare from GPS fixes. A one-second timer feeds each fix to the track filter, and each
 * step counts as either driving distance or waiting seconds depending on speed; both are priced
 * with the current tariff. startForOrder sets the order id and registers for UDP messages before
 * turnOn fetches a tariff, because calculateTariff sends that id; applyTariff then starts the
 * timer. Keep-alive messages can change rates mid-trip, and running totals are saved to
 * counterStore on ticks so a restart on the same order can restore them.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Counter implements UdpConnector.UdpMessageListener{
    private static final String TAG = Counter.class.getCanonicalName();
    /**
     * Seconds spent below the stop speed limit; getWaitingCost prices them per minute.
     */
    public long elapsedTime = 0;
    /**
     * Milliseconds of ticks whose fix the track filter rejected; each rejection adds 1000,
     * matching the one-second tick.
     */
    int missingCoordinateTime = 0;
    public double stayTime;
    OrientedLocationTracker locationProvider;
    ConnectionManager tariffSource;
    TrackFilter coordinateProcessor;
    Context context;
    UdpConnector orderConnector;
    AppSettings counterStore;
    AcceptanceTimeSettings settings;
    private Timer timer;
    private Location lastLocation;
    private boolean ticking;
    private boolean mockLocationDetected = false;
    private String tariffName;
    private String districtName;

    /**
     * Correction banked when the waiting rate changes, so minutes already waited keep their old
     * rate; getWaitingCost adds it.
     */
    private BigDecimal accumulatedPrice = new BigDecimal(0.0);
    private BigDecimal pricePerKm = new BigDecimal(0.0);
    private BigDecimal pricePerWaiting = new BigDecimal(0.0);
    private BigDecimal startPrice = new BigDecimal(0.0);
    private BigDecimal minPrice = new BigDecimal(0.0);
    private BigDecimal routePrice = new BigDecimal(0.0);
    private double routeLength = 0;
    /**
     * Distance of the latest slow step; each slow step overwrites it, so only the last one is
     * added to routeLength when moving resumes.
     */
    private double pendingDistance = 0;
    public Long orderId = null;
    String unknownLocationMessage;

    public Counter() {
        routeLength = 0;

        if(coordinateProcessor != null) {
            coordinateProcessor.reset();
        }
    }

    public void resetProcessor(){
        coordinateProcessor.reset();
    }

    /**
     * Persists the state by enum ordinal, so the order of the CounterState constants is part of
     * the stored format.
     */
    private void setState(CounterState newState) {
        counterStore.getCounterState().put(newState.ordinal());
    }

    /**
     * Also registers this counter with the UDP connector, so onKeepAlive receives tariff updates
     * for the trip.
     */
    public void setOrderId(long orderId) {
        this.orderId = orderId;
        orderConnector.addListener(this);
    }

    /**
     * The id must be set before turnOn, since calculateTariff sends it with the tariff request.
     */
    public void startForOrder(long orderId){
        setOrderId(orderId);
        turnOn();
    }

    public void partiallyOn() {
        stopTimer();
        setState(CounterState.PARTIALLY_ON);
    }

    public void pause() {
        stopTimer();
        setState(CounterState.PAUSED);
    }

    public void resume() {
        // A non-accumulating pass moves lastLocation to the newest fix, so distance covered while
        // paused is neither priced nor counted as waiting.
        processLocation(false);
        startTimer();
        setState(CounterState.ON);
    }

    /**
     * Clears the in-memory totals and order id but not the totals saved in counterStore;
     * applyTariff restores those only for a later order with the same id.
     */
    public void turnOff() {
        stopTimer();
        Logger.info(TAG, "Counter was turned off");
        setState(CounterState.OFF);
        orderId = null;
        routeLength = 0;
        pendingDistance = 0;
        elapsedTime = 0;
        accumulatedPrice = BigDecimal.ZERO;
        stayTime = 0;
        routePrice = BigDecimal.ZERO;
        coordinateProcessor.reset();
        startPrice = BigDecimal.ZERO;
        minPrice = BigDecimal.ZERO;
        lastLocation = null;
        resetProcessor();
    }

    public void turnOn() {
        Logger.info(TAG, "Counter was turned on");
        setState(CounterState.ON);
        lastLocation = locationProvider.getLastGpsLocation();
        calculateTariff();
    }

    void calculateTariff(){
        Option option = null;
        // Asks for a location-specific tariff first, then falls back to the order's tariff when
        // there is no fix or the first call returns null.
        if(locationProvider.getLastGpsLocation() != null) {
            option = tariffSource.apiService.getOptions(orderId, locationProvider.getLastGpsLocation().getLatitude(), locationProvider.getLastGpsLocation().getLongitude());
        }
        if (option == null) {
            option = tariffSource.apiService.getOption(orderId);
        }
        applyTariff(option);
    }

    public void applyTariff(Option tariff) {
        // Rates and waiting totals are cleared first; with a null tariff they stay zero and the
        // timer is not started.
        pricePerKm = new BigDecimal(0.0);
        pricePerWaiting = new BigDecimal(0.0);
        minPrice = new BigDecimal(0.0);
        stayTime = 0;
        accumulatedPrice = BigDecimal.ZERO;

        if (tariff != null) {
            Logger.info(TAG, "Received tariff for order. orderId = " + orderId + ", tariff = " + tariff.toString());
            updateTariff(tariff, true);
            // Restore the stored totals when the counter continues the same order
            if(counterStore.getCounterOrderId().exists()) {
                long storedOrderId = counterStore.getCounterOrderId().get();
                // The larger value of each pair wins. Example: tariff routeLength 2.0 and stored
                // 3.5 give 3.5. routePrice is replaced outright by the stored price, which
                // processLocation saved from routePrice.
                if (this.orderId != null && storedOrderId == this.orderId) {
                    System.out.println(111);
                    stayTime = Math.max(stayTime, counterStore.getTotalWaitingTime().get());
                    routeLength = Math.max(routeLength,counterStore.getTotalDistance().get());
                    elapsedTime = Math.max(elapsedTime, (int)stayTime);
                    routePrice =  new BigDecimal(counterStore.getTotalPrice().get());
                }
            }
            // All four rates are rounded to two decimals, half up; for example, 0.605 becomes
            // 0.61.
            pricePerKm = pricePerKm.setScale(2, RoundingMode.HALF_UP);
            pricePerWaiting = pricePerWaiting.setScale(2, RoundingMode.HALF_UP);
            startPrice = startPrice.setScale(2, RoundingMode.HALF_UP);
            minPrice = minPrice.setScale(2, RoundingMode.HALF_UP);
            startTimer();
        }
    }

    public void updateTariff(Option tariff, boolean first){
        // Both rates scale by the tariff multiplier, and the waiting rate is first divided by ten.
        // Example: priceForWaiting 5 and multiplier 1.2 give 0.5 × 1.2 = 0.60 per minute of
        // waiting.
        BigDecimal newPricePerKm = tariff.priceForKm.multiply(tariff.multiplier);
        BigDecimal newPricePerWaiting = tariff.priceForWaiting.divide(BigDecimal.valueOf(10)).multiply(tariff.multiplier);
        // On a later update with a changed rate, the current totals are taken as the new base and
        // the processor's distances are reset. The first call skips this. The minutes waited so far
        // keep the old rate: getWaitingCost prices all minutes at the current one, so the
        // difference is banked in accumulatedPrice.
        if(!first && (pricePerKm.compareTo(newPricePerKm) != 0 || pricePerWaiting.compareTo(newPricePerWaiting) != 0)){
            BigDecimal waitingTime = new BigDecimal(elapsedTime).divide(new BigDecimal(60.0), 2,  RoundingMode.HALF_UP);
            // Example: 150 s waited is 2.50 min. Going from 0.60 to 0.80 adds 2.50 × −0.20 =
            // −0.50, so getWaitingCost then returns −0.50 + 2.50 × 0.80 = 1.50, the same as at the
            // old rate.
            accumulatedPrice = accumulatedPrice.add(waitingTime.multiply(pricePerWaiting.subtract(newPricePerWaiting)));
            stayTime = getElapsedSeconds();
            routeLength = getRouteLength();
            coordinateProcessor.resetDistances();
        }
        pricePerKm = newPricePerKm;
        pricePerWaiting = newPricePerWaiting;
        minPrice = tariff.minPrice;
        // Only the first update takes the start price and the tariff's waiting time and route
        // length as starting totals; keep-alive updates leave them alone.
        if(first){
            startPrice = tariff.startPrice;
            stayTime = tariff.stayTime;
            routeLength = tariff.routeLength;
        }
        tariffName = tariff.name;
        districtName = tariff.districtName;
    }

    public void startTimer() {
        // Any earlier timer is cancelled first, so a restart does not leave a second schedule
        // running. The first tick fires at once, then every 1000 ms on the timer's own thread.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                ticking = true;
                tick();
            }

        }, 0, 1000);
    }

    private void stopTimer() {
        // ticking goes false before the cancel, which stops processLocation from writing totals to
        // counterStore while stopped.
        ticking = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void tick() {
        processLocation(true);
    }

    public void stopProcessing(){
        coordinateProcessor.flushStoppedDistance();
    }

    public double getRouteLength() {
        return routeLength;
    }

    public long getElapsedSeconds() {
        return elapsedTime;
    }




    public BigDecimal getWaitingCost() {
        // Minutes are rounded to two decimals before pricing. Example: 95 s is 1.58 min; at 0.60 a
        // minute that is 0.9480, plus any banked correction.
        BigDecimal waitingTime = new BigDecimal(elapsedTime).divide(new BigDecimal(60.0), 2,  RoundingMode.HALF_UP);
        return accumulatedPrice.add(waitingTime.multiply(pricePerWaiting));
    }

    public BigDecimal getRoutePrice() {
        return routePrice;
    }

    public BigDecimal getMinPrice() {
        return minPrice;
    }

    public BigDecimal getTotalPrice() {
        return getWaitingCost().add(getRoutePrice()).add(startPrice);
    }

    public BigDecimal getFinalPrice() {
        // minPrice is a floor for the start and route part only; waiting is added on top. Example:
        // route 3.00, start 2.00, waiting 1.50, minimum 8.00: 5.00 is below 8.00, so the result is
        // 9.50 instead of 6.50.
        BigDecimal totalPrice = getTotalPrice();
        BigDecimal withoutWaitingPrice = totalPrice.subtract(getWaitingCost());
        if (withoutWaitingPrice.compareTo(minPrice) < 0) {
            return minPrice.add(getWaitingCost());
        } else {
            return totalPrice;
        }
    }

    /**
     * Of the connector callbacks, only onKeepAlive acts; the rest do nothing here.
     */
    @Override
    public void onNewOrder(NewOrderMessage newOrderMessage) {
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage removeOrderMessage) {

    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage updateOrderMessage) {

    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage receiveKeepAliveMessage) {

        // A tariff in a keep-alive goes through updateTariff as a later update, so totals are
        // rebased if the rates changed and the start price stays.
        if (receiveKeepAliveMessage.tariff != null) {
            updateTariff(receiveKeepAliveMessage.tariff, false);
        }
    }

    @Override
    public void onActionUnavailable(String rejectBookingMessage) {

    }

    @Override
    public void onBookingSuccess(JSONObject bookingSuccessMessage) {

    }

    @Override
    public void onUnactiveDriver(String unactiveDriverMessage) {

    }

    @Override
    public void onEmptyImei(String emptyImeiMessage) {

    }

    public String getTariffName() {
        return tariffName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public BigDecimal getPricePerKm() {
        return pricePerKm;
    }

    /**
     * Only ticks pass accumulate = true; only those add distance and waiting time.
     */
    public void processLocation(boolean accumulate) {
        Location location = locationProvider.getLastGpsLocation();
        if(location != null) {
            // A mock fix is dropped and flagged. The next real fix then replaces lastLocation
            // without adding distance, so the step across the mock fix is not billed.
            if(location.isFromMockProvider()) {
                mockLocationDetected = true;
                return;
            }

            if(lastLocation != null &&  location.getTime() < lastLocation.getTime()) {
                return;
            }

            GeographicalPoint3D geoPoint = new GeographicalPoint3D(location);
            // A rejected point counts as one missing second. After 60 in a row the
            // unknown-location message is shown and the count starts over; one accepted point also
            // clears it.
            if (!coordinateProcessor.addPoint(geoPoint)) {
                missingCoordinateTime += 1000;
                if (missingCoordinateTime >= 60000) {
                    missingCoordinateTime = 0;
                    Toast.makeText(context, unknownLocationMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Logger.debug(TAG, "Added coordinate to coordinateProcessor: " + geoPoint);
                missingCoordinateTime = 0;

                if (orderId != null) {
                    // Totals are saved only while the timer runs and an order is set; these are
                    // the values applyTariff restores for the same order id.
                    if (ticking) {
                        counterStore.edit()
                                .setCounterOrderId()
                                .put(orderId)
                                .setTotalWaitingTime()
                                .put(getElapsedSeconds())
                                .setTotalDistance()
                                .put((float)routeLength)
                                .setTotalPrice()
                                .put(routePrice.floatValue())
                                .apply();
                    }
                }
            }

            // This runs whether or not the filter accepted the point. Only strictly newer fixes
            // advance lastLocation, and distance accrues only on ticks, after a real fix, once a
            // previous fix exists.
            if(lastLocation == null
                    || location.getTime() - lastLocation.getTime() > 0) {
                if(accumulate && !mockLocationDetected && lastLocation != null) {
                    accumulateDistance(lastLocation, location);
                }
                mockLocationDetected = false;
                lastLocation = location;
            }
        }
    }

    private void accumulateDistance(Location lastLocation, Location location) {
        // The processor's distance is divided by 1000 before it is added to routeLength and priced
        // with pricePerKm.
        double distance = coordinateProcessor.distanceBetween(lastLocation, location) / 1000.0;
        double speed = coordinateProcessor.speedKmh(lastLocation, location);
        // Below the speed limit the time counts as waiting; the distance is held back until moving again
        if (speed < settings.getStopSpeedLimit()) {
            pendingDistance = distance;
            // Integer division truncates to whole seconds: a 1999 ms gap adds 1 s.
            elapsedTime += (location.getTime() - lastLocation.getTime()) / 1000;
        } else {
            routeLength += distance;
            if (pendingDistance > 0) {
                routeLength += pendingDistance;
                pendingDistance = 0;
            }
            // Only this step's distance is priced, so held-back distance lengthens the route
            // without adding to routePrice. Example: pending 0.02, then 0.05 at 1.20 gives
            // routeLength +0.07 but routePrice +0.06.
            routePrice = routePrice.add(new BigDecimal(distance).multiply(pricePerKm));
        }
    }

    public long getElapsedTime() {
        return elapsedTime;
    }
}
