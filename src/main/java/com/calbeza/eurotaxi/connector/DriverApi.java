/*
 * Declares the driver's REST calls to the server, one method per request, with the root URL,
 * headers and error handler supplied through the extended client interfaces. AppConnectionManager
 * uses EurotaxiServerConnector as the instance. ConnectionManager sets its root URL, its error
 * handler and the X-Auth-Token header that later calls carry. Per-order calls take the order id as
 * a long.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.FCMTokenMessage;
import com.calbeza.eurotaxi.connector.messages.PaymentStatusResponse;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.counter.Option;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsEntry;

public interface DriverApi extends org.androidannotations.rest.spring.api.RestClientErrorHandling, org.androidannotations.rest.spring.api.RestClientHeaders, org.androidannotations.rest.spring.api.RestClientRootUrl, org.androidannotations.rest.spring.api.RestClientSupport {

	/**
	 * Calls with no useful body return DummyResponse; sendSos and registerFcmToken return nothing.
	 */
	DummyResponse logout();

	AuthenticationInfo authenticateDriver(DriverInfoMessage driverInfoMessage);

	BasicOrderMessage[] getOrders();

	Option getOptions(long orderId, double currentLatitude, double currentLongitude);

	Option getOption(long orderId);

	void sendSos(SosMessage sosMessage);

	CreateOrderResponse createOrder();

	DummyResponse cancelOrder(long orderId, CancelOrderMessage cancelOrderMessage);

	DummyResponse rejectOrder(long orderId);

	DummyResponse bookOrder(long orderId);

	DummyResponse completeOrder(long orderId);

	DummyResponse confirmArrival(long orderId);

	DummyResponse finishTrip(long orderId, TripFinishingMessage tripFinishingMessage);

	DummyResponse forcedReceived(long orderId);

	BasicOrderMessage[] getOrderHistory();

	PaymentStatusResponse getPaymentStatus(long orderId);

	BalanceResponse getBalance();

	double[] getDistanceSteps();

	StatisticsEntry[] getStatistics();

	Spending[] getSpendings(String dateKey);

	void registerFcmToken(FCMTokenMessage fcmTokenMessage);
}
