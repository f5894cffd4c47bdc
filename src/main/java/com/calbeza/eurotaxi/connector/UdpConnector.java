/*
 * Runs a UDP link to a dispatch server. A receive thread reads datagrams, inflates gzipped ones,
 * parses them as JSON and routes them by their type field to handlers; the handlers send a
 * confirmation, drop repeats and outdated versions, and pass the message to registered listeners.
 * Outgoing messages are serialized with Gson, given the auth token, gzipped and sent through the
 * socket the receiver opened, so nothing goes out before startReceiver has created it. bookOrder
 * resends a booking request with growing delays until a receive-side handler sets the shared
 * volatile bookingResult or the time limit runs out.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calbeza.eurotaxi.App;
import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.BookingNotifier;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.connector.messages.BookOrderMessage;
import com.calbeza.eurotaxi.connector.messages.BookingResultConfirmation;
import com.calbeza.eurotaxi.connector.messages.JSONConvertible;
import com.calbeza.eurotaxi.connector.messages.NewOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class UdpConnector {

	/**
	 * Callbacks for parsed server messages. Listeners are called in registration order, on
	 * whatever thread the notify methods run on.
	 */
	public interface UdpMessageListener {
		public void onOrderRemoved(RemoveOrderMessage message);

		public void onNewOrder(NewOrderMessage message);

		public void onActionUnavailable(String errorMessage);

		public void onBookingSuccess(JSONObject receivedMessage);

		public void onKeepAlive(ReceiveKeepAliveMessage message);

		public void onOrderUpdated(UpdateOrderMessage message);

		public void onUnactiveDriver(String errorMessage);

		public void onEmptyImei(String errorMessage);
	}

	Context context;

	private static final String TAG = UdpConnector.class.getCanonicalName();

	/**
	 * Ids of messages already delivered, one set per message type. A repeated id is confirmed
	 * again but not delivered twice, and the sets only shrink in resetState.
	 */
	private final HashSet<Long> updateOrderIds = new HashSet<Long>();
	private final HashSet<Long> removeOrderIds = new HashSet<Long>();
	private final HashSet<Long> unavailableMessageIds = new HashSet<Long>();
	private final HashSet<Long> newOrderIds = new HashSet<Long>();
	private final HashSet<Long> bookingSuccessIds = new HashSet<Long>();

	/**
	 * Highest message id recorded per order id. The update, removal, new-order and booking-success
	 * handlers all share this map.
	 */
	private final HashMap<Long, Long> lastVersionByOrder = new HashMap<Long, Long>();

	public void resetState() {
		unavailableMessageIds.clear();
		removeOrderIds.clear();
		updateOrderIds.clear();
		newOrderIds.clear();
		bookingSuccessIds.clear();
		lastVersionByOrder.clear();
	}

	private CopyOnWriteArrayList<UdpMessageListener> listeners = new CopyOnWriteArrayList<UdpConnector.UdpMessageListener>();

	ConnectionManager connectionManager;

	public String authToken;

	AppSettings settings;

	InetAddress serverAddress;

	BookingNotifier bookingNotifier;

	String removeOrderMessage;

	/**
	 * Reused for every datagram. DatagramSocket.receive truncates a longer packet to these 576
	 * bytes.
	 */
	private byte[] receiveBuffer = new byte[576];

	private Thread receiveThread;

	/**
	 * The booking that bookOrder is currently resending. Receive-side handlers compare its id with
	 * incoming results; null means no booking is in progress.
	 */
	volatile BookOrderMessage pendingBooking;

	/**
	 * Written by receive-side handlers and polled by bookOrder after each sleep; null means no
	 * answer yet.
	 */
	private volatile ConnectionEvent bookingResult;

	ConnectionChecker activityTracker;
	String successMessage;

	OrderRepository orderManager;

	AcceptanceTimeSettings retryPolicy;

	String unfinishedBookingMessage;

	DatagramSocket socket;

	void sendNewOrderConfirmation(long id) {
		sendMessage(new NewOrderConfirmation(id));
	}

	void sendRemoveOrderConfirmation(long id) {
		sendMessage(new RemoveOrderConfirmation(id));
	}

	void sendBookingResultConfirmation(long id, long orderId) {
		sendMessage(new BookingResultConfirmation(id, orderId));
	}

	void sendUpdateOrderConfirmation(long id) {
		sendMessage(new UpdateOrderConfirmation(id));
	}

	/**
	 * Starts at most one receive thread. A second call while one is set only logs a warning.
	 */
	public void startReceiver() {
		Logger.info(TAG, "Turning receiver on");
		if (receiveThread != null) {
			Logger.warn(TAG, "Receiver already turned on");
			return;
		}
		receiveThread = new Thread("UdpConnector.receiveThread") {
			@Override
			public void run() {
				runReceiveLoop();
			}

		};
		receiveThread.start();
	}

	public void stopReceiver() {
		Logger.info(TAG, "Turning receiver off");
		if (receiveThread != null) {
			receiveThread.interrupt();
			// Clearing the field lets a later startReceiver create a fresh thread.
			receiveThread = null;
		}
		// Closing the socket ends the old thread's blocked receive, so it cannot take packets meant
		// for a thread started later; that thread opens a new socket.
		if (socket != null) {
			socket.close();
		}
		// Forces the next receive loop to resolve the host again. Until it does, buildPacket
		// refuses to send.
		serverAddress = null;
	}

	/**
	 * The outer loop reopens the socket and resolves the server again after errors; the inner loop
	 * reads packets until a timeout or an I/O error. A timeout just restarts reading, while other
	 * I/O errors first wait 15 seconds. After stopReceiver, the closed socket makes receive throw,
	 * and the sleep then throws InterruptedException at once because the interrupt flag is set,
	 * which ends the loop.
	 */
	private void runReceiveLoop() {
		Logger.info(TAG, "runReceiveLoop");
		try {
			String receivedString;
			while (true) {
				try {

					if (socket == null || socket.isClosed()) {
						socket = new DatagramSocket();
						socket.setSoTimeout(30000);
					}

					// The host falls back to a built-in default when the setting is absent or
					// empty. If reading the setting throws, the value already assigned is kept. A
					// failed lookup is an IOException and leads to the 15-second wait.
					if (serverAddress == null) {
						String host = "server.example";
						try {
							host = settings.getHost().getOr("server.example");
							if (host.length() == 0) {
								host = "server.example";
							}
						} catch (Exception e) {
							// keep whatever host value was obtained so far
						}
						serverAddress = InetAddress.getByName(host);
					}
					while (true) {
						DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
						socket.receive(packet);
						// Checked after each receive because a blocked receive does not react to
						// an interrupt.
						if (Thread.interrupted()) {
							Logger.info(TAG, "runReceiveLoop interrupted");
							return;
						}
						// Datagrams from any address other than the resolved server are skipped.
						if (!packet.getAddress().equals(serverAddress)) {
							continue;
						}

						if (GzipUtils.isGzipped(packet.getData())) {
							receivedString = GzipUtils.decompress(packet.getData());
						}
						else {
							// Plain packets are decoded from only the received length, using the
							// platform default charset.
							receivedString = new String(packet.getData(), 0, packet.getLength());
						}
						Logger.debug(TAG, "Received UDP packet. packet =  " + receivedString);
						processMessage(receivedString);
					}
				} catch (SocketTimeoutException e) {
					Logger.warn(TAG, "Timeout when reading from socket");
				} catch (IOException e) {
					Logger.warn(TAG, "Unknown error when receiving messages", e);
					Thread.sleep(15000);
				}
			}
		} catch (InterruptedException e) {
			Logger.info(TAG, "runReceiveLoop interrupted", e);
		} finally {
			Logger.info(TAG, "runReceiveLoop end");
		}
	}

	void processMessage(String json) {
		// Every packet from the server counts as activity, even one that then fails to parse.
		activityTracker.setLastActivityTime(new Date().getTime());
		try {
			JSONObject object = new JSONObject(json);
			dispatchMessage(json, object);
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to parse UDP message", e);
		}
	}

	/**
	 * A missing type field throws JSONException, which processMessage logs. Unknown types are
	 * logged and ignored. emptyImei, unactiveDriver and receiveKeepAlive go straight to their
	 * notify methods, with no confirmation or duplicate check.
	 */
	private void dispatchMessage(String json, JSONObject object) throws JSONException {

		String type = object.getString("type");

		switch (type) {

			case "actionUnavailable":
				handleActionUnavailable(object);
				break;
			case "emptyImei":
				notifyEmptyImei(object);
				break;
			case "unactiveDriver":
				notifyUnactiveDriver(object);
				break;
			case "bookingSuccessNotification":
				handleBookingSuccess(object);
				break;

			case "bookingFailedNotification":
				handleBookingFailed(json, object);
				break;
			case "newOrderSending":
				handleNewOrder(json, object);
				break;
			case "orderRemoval":
				handleOrderRemoval(json, object);
				break;
			case "receiveKeepAlive":
				notifyKeepAlive(json);
				break;
			case "orderUpdate":
				handleOrderUpdate(json, object);
				break;
			default:
				Logger.error(TAG, "Received unknown JSON. received = " + json);
		}
	}

	protected void handleOrderUpdate(String json, JSONObject object) throws JSONException {
		long orderId = object.getLong("orderId");
		long id = object.getLong("id");

		// The confirmation is sent before the duplicate check, so a message the server resends
		// because a confirmation was lost is answered every time.
		sendUpdateOrderConfirmation(id);
		if (updateOrderIds.contains(id)) {
			return;
		}
		updateOrderIds.add(id);

		// the version is recorded, and updates older than the last one are dropped
		if (isStaleVersion(orderId, id)) {
			return;
		}

		notifyOrderUpdate(json);
	}

	/**
	 * With 12 recorded for an order, ids 10 and 12 are stale, while 15 is recorded and passes.
	 * Because the map is shared across types, a removal with id 15 makes a later update with id 14
	 * for the same order stale.
	 */
	private boolean isStaleVersion(long orderId, long id) {
		Long last = lastVersionByOrder.get(orderId);
		if (last != null && last >= id) {
			return true;
		}
		lastVersionByOrder.put(orderId, id);
		return false;
	}

	protected void notifyOrderUpdate(String json) {
		UpdateOrderMessage message = UpdateOrderMessage.fromJson(json);
		for (UdpMessageListener listener : listeners) {
			listener.onOrderUpdated(message);
		}
	}

	protected void notifyKeepAlive(String json) {
		ReceiveKeepAliveMessage message = ReceiveKeepAliveMessage.fromJson(json);
		for (UdpMessageListener listener : listeners) {
			listener.onKeepAlive(message);
		}
	}

	protected void handleOrderRemoval(String json, JSONObject object) throws JSONException {
		long orderId = object.getLong("orderId");
		long id = object.getLong("id");
		sendRemoveOrderConfirmation(id);

		if (removeOrderIds.contains(id)) {
			return;
		}
		removeOrderIds.add(id);

		if (isStaleVersion(orderId, id)) {
			return;
		}

		notifyOrderRemoval(json);
	}

	protected void notifyOrderRemoval(String json) {
		RemoveOrderMessage message = RemoveOrderMessage.fromJson(json);
		for (UdpMessageListener listener : listeners) {
			listener.onOrderRemoved(message);
		}
	}

	protected void handleNewOrder(String json, JSONObject object) throws JSONException {
		long orderId = object.getLong("orderId");
		long id = object.getLong("id");
		sendNewOrderConfirmation(id);

		if (newOrderIds.contains(id)) {
			return;
		}
		newOrderIds.add(id);

		if (isStaleVersion(orderId, id)) {
			return;
		}

		notifyNewOrder(json);
	}

	protected void notifyNewOrder(String json) {
		NewOrderMessage message = NewOrderMessage.fromJson(json);
		for (UdpMessageListener listener : listeners) {
			listener.onNewOrder(message);
		}
	}

	/**
	 * No duplicate or version check here. Every failure notification is confirmed, passed to
	 * listeners as an order removal, and matched against the pending booking.
	 */
	protected void handleBookingFailed(String json, JSONObject object) throws JSONException {
		long orderId = object.getLong("orderId");
		long id = object.getLong("id");

		sendBookingResultConfirmation(id, orderId);
		notifyOrderRemoval(json);
		handleBookingFailure(orderId);
	}

	protected void handleBookingFailure(long orderId) {
		// Only a failure for the order bookOrder is waiting on sets its result and shows the
		// removal notification; any other is just logged.
		if (pendingBooking != null && orderId == pendingBooking.id) {
			bookingResult = ConnectionEvent.UNSUCCESSFULL_BOOKING;
			bookingNotifier.showNotification(removeOrderMessage, false);

		} else {
			Logger.warn(TAG, "Received wrong booking failed notification. receivedId = " + orderId + ", expectedId = " + pendingBooking);
		}
	}

	protected void handleBookingSuccess(JSONObject object) throws JSONException {
		long orderId = object.getLong("orderId");
		long id = object.getLong("id");

		sendBookingResultConfirmation(id, orderId);

		if (bookingSuccessIds.contains(id)) {
			return;
		}
		bookingSuccessIds.add(id);

		if (isStaleVersion(orderId, id)) {
			return;
		}

		notifyBookingSuccess(object, orderId);
	}

	/**
	 * Listeners are told first. A result for the pending booking then ends bookOrder's wait, while
	 * a success for any other order is shown as a notification with the order's route joined by
	 * commas, if the order is found.
	 */
	protected void notifyBookingSuccess(JSONObject object, long orderId) {
		for (UdpMessageListener listener : listeners) {
			listener.onBookingSuccess(object);
		}

		if (pendingBooking != null && orderId == pendingBooking.id) {
			bookingResult = ConnectionEvent.SUCCESSFULL_BOOKING;

		} else {
			Logger.warn(TAG, "Received wrong booking order confirmation. receivedId = " + orderId + ", currentBooking = " + pendingBooking);
			Order order = orderManager.findOrderById(orderId);
			if (order != null) {
				String text = successMessage + ": " + StringUtils.arrayToDelimitedString(order.extendedRoute, ", ");
				bookingNotifier.showNotification(text, true);
			} else {
				Logger.warn(TAG, "Received booking order confirmation, but couldn't find it in OrderManager. orderId = " + orderId);
			}
		}
	}

	/**
	 * Keyed by messageId, not id, and no confirmation is sent.
	 */
	protected void handleActionUnavailable(JSONObject object) throws JSONException {
		long messageId = object.getLong("messageId");

		// The result is set before the duplicate check, so even a repeated message ends a pending
		// bookOrder wait with ACTION_UNAVAILABLE; only the listener call is deduplicated.
		bookingResult = ConnectionEvent.ACTION_UNAVAILABLE;
		if (unavailableMessageIds.contains(messageId)) {
			return;
		}
		unavailableMessageIds.add(messageId);

		String errorMessage = object.getString("errorMessage");
		notifyActionUnavailable(errorMessage);
	}

	protected void notifyActionUnavailable(String errorMessage) {
		for (UdpMessageListener listener : listeners) {
			listener.onActionUnavailable(errorMessage);
		}
	}

	/**
	 * If errorMessage is missing, getString throws on the first listener, so no listener is
	 * called.
	 */
	protected void notifyUnactiveDriver(JSONObject object) {
		try {
			for (UdpMessageListener listener : listeners) {
				listener.onUnactiveDriver(object.getString("errorMessage"));
			}
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to receive UDP message", e);
		}
	}


	protected void notifyEmptyImei(JSONObject object) {
		try {
			for (UdpMessageListener listener : listeners) {
				listener.onEmptyImei(object.getString("errorMessage"));
			}
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to receive UDP message", e);
		}
	}


	/**
	 * Puts authToken into the message (JSONObject.put with null removes the key), gzips the text,
	 * and addresses it to the cached server address at the configured port or its default. A null
	 * address means the receiver has not resolved the host yet or was stopped, and raises
	 * ServerUnavailableException.
	 */
	private DatagramPacket buildPacket(JSONObject message) throws ServerUnavailableException, IOException {
		try {
			if (serverAddress == null) {
				throw new ServerUnavailableException();
			}
			message.put("authToken", authToken);
			byte[] compressedData = GzipUtils.compress(message.toString());
			int port = settings.getUdpPort().getOr(41337);
			return new DatagramPacket(compressedData, compressedData.length, serverAddress, port);
		} catch (UnsupportedEncodingException e) {
			Logger.info(TAG, "Received message of unsupported encoding. message = " + message, e);
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to put authToken to JSON. message = " + message, e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Blocks the calling thread. The loop counter adds the delay after it has grown, so it runs
	 * ahead of real time. With initial delay 1000, multiplier 2, no jitter and max booking time
	 * 5000: sends happen at 0 and 1000 ms, the counter goes 0, 2000, 6000, and the wait ends at
	 * 3000 ms with LOST_CONNECTION. A missing auth token also ends it with LOST_CONNECTION.
	 */
	public ConnectionEvent bookOrder(long orderId, int deliveryTime) throws InterruptedException, JSONException {
		Logger.info(TAG, "Booking order. id = " + orderId + ", deliveryTime = " + deliveryTime);

		// A booking still in progress only triggers a toast; the new request then replaces
		// pendingBooking.
		if (pendingBooking != null) {
			Logger.warn(TAG, "Tried to book new order while existing booking is in progress");
			showToast(unfinishedBookingMessage);
		}

		// A zero delivery time is sent as null.
		if (deliveryTime != 0) {
			pendingBooking = new BookOrderMessage(orderId, deliveryTime);
		} else {
			pendingBooking = new BookOrderMessage(orderId, null);
		}
		// Cleared so that a result left from an earlier booking is not returned.
		bookingResult = null;
		int timeout = retryPolicy.getInitialRetryDelay();
		for (int i = 0; i < retryPolicy.getMaxBookingTime(); i += timeout) {
			if (connectionManager.authToken == null) {
				break;
			}
			sendMessage(pendingBooking);
			Thread.sleep(timeout);
			if (bookingResult != null) {
				pendingBooking = null;
				return bookingResult;
			}
			timeout = nextRetryDelay(timeout);
		}

		pendingBooking = null;
		return ConnectionEvent.LOST_CONNECTION;
	}

	/**
	 * Multiplies the delay and adds random jitter between zero and timeout times the jitter
	 * factor, truncated to int. With timeout 1000, multiplier 1.5 and jitter 0.2, the result is
	 * 1500 to 1699.
	 */
	private int nextRetryDelay(int timeout) {
		double multiplier = retryPolicy.getRetryDelayMultiplier();
		double noise = (int) (timeout * (retryPolicy.getRetryDelayJitter() * Math.random()));
		return (int) (timeout * multiplier + noise);
	}

	void showToast(String message) {
		Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
	}

	void sendMessage(JSONConvertible message) {
		// Gson leaves out transient fields. The text is parsed again into a JSONObject so
		// buildPacket can add the token. Failures are logged and the message is dropped.
		String jsonString = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(message);
		try {
			JSONObject jsonMessage = new JSONObject(jsonString);
			Logger.info(TAG, "Sending UDP message. jsonString = " + jsonString);
			DatagramPacket packet = buildPacket(jsonMessage);
			if (socket != null) {
				socket.send(packet);
			} else {
				Log.w(TAG, "UDP socket not opened yet");
			}

		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to convert message to JSON. message = " + message, e);
		} catch (SocketException e) {
			Logger.warn(TAG, "Failed to send message because of SocketException", e);
		} catch (IOException e) {
			Logger.warn(TAG, "Failed to send message because of IOException", e);
		} catch (ServerUnavailableException e) {
			Logger.warn(TAG, "Failed to send message because of ServerUnavailableException", e);
		}
	}

	public void addListener(UdpMessageListener listener) {
		// Duplicates are ignored. The copy-on-write list lets the notify loops iterate while
		// listeners are added or removed on other threads.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(UdpMessageListener listener) {
		listeners.remove(listener);
	}
}
