/*
 * Keeps the set of known orders in memory and announces changes on the default EventBus. addOrder
 * ignores an order whose id is already stored, stamps its receive time and posts OrderAddedEvent.
 * Removal posts OrderRemovedEvent for the order passed in. NewOrderMessage data is converted into
 * an Order, including parsing the arrival time and joining route points with the comment into
 * display text. Most methods lock on the repository, but getOrders returns the set itself, not a
 * copy.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.events.order.OrderAddedEvent;
import com.calbeza.eurotaxi.events.order.OrderRemovedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class OrderRepository {

    final static String TAG = OrderRepository.class.getCanonicalName();

    /**
     * Uniqueness by orderId comes from addOrder's check; the set itself relies on Order's own
     * equality.
     */
    private HashSet<Order> orders = new HashSet<>();

    public synchronized HashSet<Order> getOrders(){
        return orders;
    }

    public synchronized void clearOrders(){ orders.clear(); }

    public synchronized boolean addOrder(Order order) {
        // A duplicate id returns false with no event and leaves the stored order untouched.
        if(findOrderById(order.orderId)!=null) return false;
        order.receiveTime = new Date();
        orders.add(order);
        // The event is posted after the add, so subscribers that query the repository find the new
        // order.
        postOrderAdded(order);
        return true;
    }

    public boolean addOrderFromMessage(NewOrderMessage orderMessage) {
        Order newOrder = toOrder(orderMessage);
        return addOrder(newOrder);
    }

    public Order removeOrder(Order order) {
        if(order != null) {
            synchronized (this) {
                // Removes the stored instance with the same id, which can be a different object
                // from the one passed; the event carries the passed order and is posted even when
                // nothing stored matched.
                orders.remove(findOrderById(order.orderId));
                postOrderRemoved(order);
            }
            return order;
        }
        return null;
    }

    public Order removeOrderById(long orderId){
        // An unknown id makes findOrderById return null, and removeOrder then returns null without
        // posting.
        return removeOrder(findOrderById(orderId));
    }

    /**
     * Linear scan returning the first order with this id, or null.
     */
    public synchronized Order findOrderById(long orderId){
        Order orderToReturn = null;
        for(Order order : orders){
            if(order.orderId == orderId){
                orderToReturn = order;
                break;
            }
        }
        return orderToReturn;
    }

    private Order toOrder(NewOrderMessage orderMessage) {
        Order order = new Order();

        String[] route = orderMessage.route;

        String routeText = buildRoute(route, orderMessage.comment);

        // Locale.US fixes English day and month names, so parsing does not depend on the device
        // language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.US);

        if(orderMessage.preOrderTime != null){
            order.preOrderTime = orderMessage.preOrderTime;
        }else{
            order.preOrderTime = null;
        }

        // A missing arrival time falls back to preOrderTime; a parse failure is logged and leaves
        // timeOfArrival unset.
        if(orderMessage.timeOfArrival != null){
            try {
                order.timeOfArrival = sdf.parse(orderMessage.timeOfArrival);
            } catch (ParseException e) {
                Logger.log(TAG, "Failed to parse preOrderTime. preOrderTime = " + orderMessage.preOrderTime, e);
            }
        }else {
            order.timeOfArrival = order.preOrderTime;
        }

        order.comment = orderMessage.comment;
        order.route = routeText;
        order.startCoords = orderMessage.startCoords;
        order.phone = orderMessage.phone;
        order.extendedRoute = route;
        order.cost = orderMessage.cost;
        order.orderId = orderMessage.orderId;
        order.commissionAmount = orderMessage.commissionAmount;
        order.tipAmount = orderMessage.tipAmount;
        order.backgroundColor = orderMessage.backgroundColor;
        order.callSign = orderMessage.callSign;
        order.isSos = orderMessage.isSos;

        return order;
    }

    /**
     * For route A, B, C and comment x the result is "A x", then "B" and "C", each after a blank
     * line. An empty or null route returns the comment alone, which may be null, and null points
     * become empty strings.
     */
    private String buildRoute(String[] route, String comment){
        if(route == null || route.length == 0) {
            return comment;
        }

        String routeText = nullToEmpty(route[0]);
        if(comment != null) {
            routeText += " " + comment;
        }

        for(int i = 1; i < route.length; i++) {
            routeText += "\n\n" + nullToEmpty(route[i]);
        }
        return routeText;
    }

    private void postOrderAdded(Order order) {
        EventBus.getDefault().post(new OrderAddedEvent(order));
    }

    private void postOrderRemoved(Order order) {
        EventBus.getDefault().post(new OrderRemovedEvent(order));
    }

    private String nullToEmpty(String s) {
        return (s != null ? s : "");
    }
}
