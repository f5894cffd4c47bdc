/*
 * Periodically sends the driver's position to the server over UDP. startSending turns on location
 * updates and a Timer that builds a KeepAliveMessage at the interval from settings, once the
 * ConnectionManager holds an auth token; stopSending cancels the timer and turns updates off. Each
 * message carries a running counter, the current point and the device language. While an
 * unfinished order exists, it also carries that order's id, elapsed time, route length, price and
 * pause flag. A subclass has to set the collaborator fields before startSending.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.widget.Toast;

import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.connector.messages.KeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.counter.Counter;
import com.calbeza.eurotaxi.counter.GeographicalPoint3D;
import com.calbeza.eurotaxi.counter.OrientedLocationTracker;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class CoordinatesSender {
	UdpConnector keepAliveSender;
	OrientedLocationTracker gpsTracker;
	private static final String logTag = CoordinatesSender.class.getCanonicalName();
	Context context;
	Counter counter;
	private static int messageCounter = 0;
	AcceptanceTimeSettings settings;
	private Timer timer;
	ConnectionManager connectionManager;
	String unknownLocationText;
	String errorText;

	void showToast(String message) {
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void onKeepAliveReceived(ReceiveKeepAliveMessage message) {
	}

	public void startSending(){
		Logger.debug(logTag, "init CoordinatesSender");
		// A second start while running is ignored, so only one timer sends at a time.
		if (timer != null) return;
		gpsTracker.startUpdates();
		timer = new Timer();
		// The first run is immediate, then one runs every getSendingInterval milliseconds; ticks
		// without a token send nothing.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Only send once the driver is authenticated
				if (connectionManager.authToken != null) {
					sendCoordinates();
				}
			}
		}, 0, settings.getSendingInterval());
	}

	public void stopSending(){
		Logger.debug(logTag, "stopSendingCoordinates");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Location updates are stopped even when no timer was running.
		gpsTracker.stopUpdates();
	}

	private void sendCoordinates() {
		GeographicalPoint3D point = gpsTracker.getLocation();
		// A missing fix only shows a toast; the message is still sent with a null point.
		if (point == null){
			showToast(unknownLocationText);
		}
		Order order = OrderService.getInstance().getCurrentOrder();
		String language = context.getResources().getConfiguration().locale.getLanguage();

		KeepAliveMessage message;
		// An order in COUNTER_ORDER_FINISHED counts as no order, so only the counter, point and
		// language are filled in.
		if( order != null && !order.status.equals(OrderStatus.COUNTER_ORDER_FINISHED) ) {
			Boolean isPaused = order.status == OrderStatus.COUNTER_PAUSED;
			message = new KeepAliveMessage(
					messageCounter,
					point,
					order.orderId,
					counter.getElapsedSeconds(),
					counter.getRouteLength(),
					counter.getTotalPrice().doubleValue(),
					language,
					isPaused
			);
		} else {
			message = new KeepAliveMessage(
					messageCounter,
					point,
					null, null, null, null,
					language,
					null
			);
		}

		// The message counter is static and bumped after the message is built, so the first message
		// carries 0 while the log prints 1.
		synchronized (this) {
			messageCounter++;
		}
		keepAliveSender.sendMessage(message);
		Logger.debug(logTag, "Sent coordinates. coordinateMessageId = " + messageCounter + " point = " + (point == null ? "null" : point.toString()));
	}
}
