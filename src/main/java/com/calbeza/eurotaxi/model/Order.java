/*
 * Order model built from server messages, refreshed in place by later update messages, and passed
 * between Android components as a Parcel holding its Jackson JSON text. fromDummyClassForOrders
 * creates a new order and maps the server status string; updateFromMessage refreshes route, money,
 * time and contact fields but leaves status, cost, orderId, callSign and backgroundColor as they
 * were. Identity rests on orderId alone for equals and hashCode, while the natural ordering puts
 * SOS orders first, then earlier arrival times.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Order implements Parcelable, Comparable<Order> {

	public static final String TAG = Order.class.getCanonicalName();

	/**
	 * One shared mapper serves both writeToParcel and CREATOR, so the parcel content is whatever
	 * Jackson writes for this order's fields.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	/* Public fields */

	public long orderId;
	public String phone;
	public String route;
	public BigDecimal cost;
	public Date timeOfArrival;
	public Date receiveTime;
	public Date onPlaceTime;
	public Date bookingTime;
	public String comment;
	public double[] startCoords;
	public String[] extendedRoute;
	public BigDecimal tipAmount;
	public BigDecimal commissionAmount;
	public OrderStatus status;
	public Date preOrderTime;
	public boolean isSos;
	public String callSign;
	public String[] tags;
	public String backgroundColor;

	/* Class constructing */

	public static Order fromDummyClassForOrders(BasicOrderMessage message, Context context) {

		// Builds an order from a server message. message.status must not be null. Status is
		// set only for "accepted", "arrived" and "landed"; any other value leaves it null.
		Order order = new Order();
		order.backgroundColor = message.backgroundColor;
		Resources res = context.getResources();

		order.extendedRoute = message.route;
		// Route parts are joined with a blank line between them, e.g. ["A", "B"] becomes "A\n\nB";
		// a null route shows the no_data string instead.
		order.route = order.extendedRoute != null ?
				TextUtils.join("\n\n", order.extendedRoute) :
				res.getString(R.string.no_data);
		order.startCoords = message.startCoords;
		order.cost = message.cost;
		order.comment = message.comment;
		order.orderId = message.orderId;
		order.tipAmount = message.tipAmount;
		order.commissionAmount = message.commissionAmount;
		order.callSign = message.callSign;
		order.isSos = message.isSos;
		order.tags = message.tags;

		try {
			order.phone = message.phone;
		} catch ( Exception e ) {
			Logger.warning(TAG, "Unknown phone", e);
			order.phone = res.getString(R.string.unknown_phone);
		}

		order.preOrderTime = message.preOrderTime;
		// A pre-order uses its pre-order time as the arrival time; otherwise the message's arrival
		// time is taken.
		if ( message.preOrderTime == null )
			order.timeOfArrival = message.arrivalTime;
		else if ( message.preOrderTime != null )
			order.timeOfArrival = message.preOrderTime;

		order.onPlaceTime = message.onPlaceTime;
		order.bookingTime = message.bookingTime;

		if ( message.status.equals("accepted") )
			order.status = OrderStatus.CONFIRMED;
		else if ( message.status.equals("arrived") )
			order.status = OrderStatus.ARRIVED;
		else if(message.status.equals("landed")){
			// A landed order with a non-zero cost is LANDED; with a null or zero cost, e.g. 0.00,
			// it becomes COUNTER_ON only when the forced-counter setting is on, and LANDED
			// otherwise.
			if(order.cost!=null && order.cost.floatValue() != 0){
				order.status = OrderStatus.LANDED;
			}
			else{
				if(ForcedSettingsProvider.getInstance(context).isCounterForced()){
					order.status=OrderStatus.COUNTER_ON;
				}
				else {
					order.status = OrderStatus.LANDED;
				}
			}
		}

		return order;
	}

	/**
	 * Refreshes this order from an update message while keeping status, cost, orderId, callSign,
	 * backgroundColor and receiveTime. A null phone in the message is replaced by the
	 * unknown_phone string.
	 */
	public void updateFromMessage(UpdateOrderMessage message, Context context) {
		this.extendedRoute = message.route;

		Resources res = context.getResources();

		this.route = this.extendedRoute == null ?
				res.getString(R.string.no_data) :
				TextUtils.join("\n\n", this.extendedRoute);

		this.startCoords = message.startCoords;
		this.comment = message.comment;
		this.tipAmount = message.tipAmount;
		this.commissionAmount = message.commissionAmount;
		this.isSos = message.isSos;
		this.tags = message.tags;

		this.phone = message.phone == null ? res.getString(R.string.unknown_phone) : message.phone;
		this.preOrderTime = message.preOrderTime;

		this.timeOfArrival = message.preOrderTime == null ? message.arrivalTime : message.preOrderTime;

		this.onPlaceTime = message.onPlaceTime;
		this.bookingTime = message.bookingTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			// The whole order goes into the parcel as one JSON string; a serialization failure is
			// rethrown unchecked because writeToParcel cannot declare IOException.
			dest.writeString(OBJECT_MAPPER.writeValueAsString(this));
		} catch ( IOException e ) {
			Logger.error(TAG, "Cannot create parcelable from order", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A pre-order is any order with preOrderTime set; in that case the builders also use that time
	 * as timeOfArrival.
	 */
	public boolean isPreorder(){
		return preOrderTime != null;
	}

	// Restores Order objects from parcels
	public static final Creator<Order> CREATOR = new Creator<Order>() {

		// Reads back the single JSON string written by writeToParcel; text that Jackson cannot
		// parse is rethrown as a RuntimeException.
		public Order createFromParcel(Parcel in) {
			try {
				return OBJECT_MAPPER.readValue(in.readString(), Order.class);
			} catch ( IOException e ) {
				Logger.error(TAG, "Cannot create order from parcelable", e);
				throw new RuntimeException(e);
			}
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

	/**
	 * SOS orders sort before all others; within the same SOS flag, a null arrival time comes
	 * first, then arrival times in ascending order. For example, an SOS order arriving at 10:00
	 * still precedes a non-SOS order arriving at 09:00.
	 */
	@Override
	public int compareTo(Order order) {
		if ( isSos && !order.isSos ) {
			return -1;
		} else if ( !isSos && order.isSos ) {
			return 1;
		} else {
			if( this.timeOfArrival == null ){
				return order.timeOfArrival == null ? 0 : -1;
			} else {
				return order.timeOfArrival == null ? 1 : this.timeOfArrival.compareTo(order.timeOfArrival);
			}
		}
	}

	/**
	 * Equality uses orderId only, matching hashCode, so an updated instance of the same order
	 * counts as equal in collections. Because classes must match exactly, a subclass instance
	 * never equals a plain Order.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Order order = (Order) o;

		if (orderId != order.orderId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(orderId).hashCode();
	}

	public static class Comparators {

		/**
		 * Both orders must have receiveTime set, since it is dereferenced directly and a null
		 * throws NullPointerException; the builders in this class never assign it.
		 */
		public static Comparator<Order> RECEIVE_TIME_ASC = new Comparator<Order>() {
			@Override
			public int compare(Order lhs, Order rhs) {
				return lhs.receiveTime.compareTo(rhs.receiveTime);
			}
		};

		/**
		 * Same comparison with the operands swapped, so the most recently received orders come
		 * first.
		 */
		public static Comparator<Order> RECEIVE_TIME_DESC = new Comparator<Order>() {
			@Override
			public int compare(Order lhs, Order rhs) {
				return rhs.receiveTime.compareTo(lhs.receiveTime);
			}
		};

	}
}
