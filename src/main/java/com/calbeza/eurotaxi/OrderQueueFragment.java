/*
 * Shows the order queue as a list of orders grouped under date headers. Every resume, and every
 * refreshAdapter call once the views exist, runs reload: it shows the progress bar, empties the
 * list and fetches orders from the connection manager's API service. showOrders converts them to
 * Orders, sorts them by their natural order and inserts a header string before the first order of
 * each day, labelling today and tomorrow. The items array is shared with the adapter and with the
 * click and update handlers, which index into it.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.PopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OrderQueueFragment extends Fragment implements TouchListener, UdpConnector.UdpMessageListener {
    ListView listView;
    ProgressBar progressBar;

    OrderRepository orderRepository;
    OrderQueueAdapter adapter;
    UdpConnector orderConnector;
    ConnectionManager connectorHelper;
    PopupWindowManager popupManager;

    OrderService orderService;

    String error_loading_orders;
    String today;
    String tomorrow;
    String its_current_order;

    /**
     * Starts empty so onOrderClicked and onOrderUpdated can run before the first load; setItems
     * replaces the reference and hands the same array to the adapter.
     */
    private Object[] items = new Object[]{};

    private static final String TAG = OrderQueueFragment.class.getCanonicalName() + ".lifecycle";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // Reloading on every resume refreshes the queue after returning from another screen.
        reload();
    }

    /**
     * Requires listView to be non-null. Also registers this fragment with the UDP connector;
     * onDetach removes it.
     */
    void refreshAdapter() {
        adapter.setShowDetails(true);
        listView.setAdapter(adapter);

        if (OrderService.getInstance() != null) {
            popupManager.dismissAll();
        }

        orderConnector.addListener(this);
        reload();
    }

    public void onOrderClicked(int position) {
        // Header strings share the index space with orders, so taps on them are ignored.
        if (!(items[position] instanceof Order)) return;
        orderService = OrderService.getInstance();
        Order order = (Order)items[position];
        Order currentOrder = orderService != null ? orderService.getCurrentOrder() : null;
        // Orders are matched by orderId, since the list holds objects built separately from the
        // service's current order.
        if (currentOrder != null && order.orderId == currentOrder.orderId) {
            Toast.makeText(App.getContext(), its_current_order, Toast.LENGTH_SHORT).show();
        } else {
            OrderDetailsActivity_.intent(getActivity()).order(order).start();
        }
    }

    void reload() {
        showProgress();
        // Clearing the list first keeps previously shown orders off screen while the fetch runs.
        setItems(new ArrayList().toArray());
        showOrders(this.connectorHelper.apiService.getOrders());
    }

    void showOrders(BasicOrderMessage[] orders) {
        hideProgress();
        ArrayList ordersForList = new ArrayList();

        // A null result only hides the progress bar and leaves the list empty, as reload cleared
        // it.
        if (orders == null) {
            return;
        }

        ArrayList<Order> orderList = new ArrayList<>();
        for (int i = 0; i < orders.length; ++i) {
            // One null entry abandons the whole result with an error toast, and the list stays
            // empty.
            if (orders[i] == null) {
                showError(error_loading_orders);
                return;
            } else {
                // Conversion needs the Activity, so orders are dropped if the fragment is detached
                // mid-loop.
                if (getActivity() != null) {
                    orderList.add(Order.fromDummyClassForOrders(orders[i], getActivity()));
                }
            }
        }

        Collections.sort(orderList);
        for (int i = 0; i < orderList.size(); ++i) {
            // Index 0 always opens a group; for sorted orders dated on days A, A and B the list
            // becomes header A, order, order, header B, order.
            if (i==0||!isSameDay(orderList, i)) {
                Date date = orderList.get(i).timeOfArrival;

                // Orders without an arrival time get no header; isSameDay groups consecutive ones
                // together.
                if (date!=null) {

                    // The header is the day, the upper-cased month name and the four-digit year,
                    // with the today or tomorrow label prefixed when it applies; month names
                    // follow the device locale.
                    String day = (String) DateFormat.format("dd", date);
                    String monthString = (String) DateFormat.format("MMMM", date);
                    String month = monthString.toUpperCase();
                    String year = (String) DateFormat.format("yyyy", date);

                    if (isToday(orderList.get(i))) {
                        ordersForList.add(today + " - " + day + " " + month + " " + year);
                    } else if (isTomorrow(orderList.get(i))) {
                        ordersForList.add(tomorrow + " - " + day + " " + month + " " + year);
                    } else {
                        ordersForList.add(day + " " + month + " " + year);
                    }
                }
            }
            ordersForList.add(orderList.get(i));
        }

        setItems(ordersForList.toArray());
    }


    /**
     * returns whether two orders lays in one day
     * @param orders array of orders
     * @param i index
     * @return true if orders lays in one day
     */
    boolean isSameDay(ArrayList<Order> orders, int i) {
        // Requires i >= 1, since it compares with the previous element. Days are compared through
        // formatDate text, where a missing date becomes the no_data string, so two dateless orders
        // match and a dateless order never matches a dated one.
        String day0 = formatDate(orders.get(i).timeOfArrival);
        String day1 = formatDate(orders.get(i - 1).timeOfArrival);
        if (day0 == null || day1 == null) {
            return day0 == null && day1 == null;
        } else {
            return day0.equals(day1);
        }
    }

    void setItems(Object[] items) {
        // Resetting the adapter makes the list redraw, which is how in-place edits from
        // onOrderUpdated become visible.
        this.items = items;
        adapter.setItems(this.items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Balances the addListener in refreshAdapter so the connector stops calling a detached
        // fragment.
        orderConnector.removeListener(this);
        Logger.log(TAG, "onDetach");
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    void showError(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        return true;
    }

    public String formatDate(Date date) {
        if (date != null) {
            // Day, month and two-digit year in the default time zone, so equal strings mean the
            // same calendar day.
            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy");
            return sdf.format(date);
        } else {
            return getString(R.string.no_data);
        }
    }

    public boolean isToday(Order order) {
        String todaysDate = formatDate(new Date());
        String orderDate = formatDate(order.timeOfArrival);
        return todaysDate.equals(orderDate);
    }

    public boolean isTomorrow(Order order) {
        // Tomorrow is found by adding 24 hours to the current time and formatting the resulting
        // day.
        String nextDate = formatDate(new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(1)));
        String orderDate = formatDate(order.timeOfArrival);
        return nextDate.equals(orderDate);
    }

    @Override
    public void onTap() {}

    @Override
    public void onNewOrder(NewOrderMessage message) {}

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {}

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {
        // A cancellation changes which orders and headers exist, so the list is rebuilt from the
        // API instead of patched.
        if (message.status.equals("cancelled")) {
            reload();
            return;
        }

        Order order = Order.fromDummyClassForOrders(message, getActivity());
        // An update for a listed order replaces it at the same position under its existing header;
        // an order not in the list falls through to a full reload.
        for (int i = 0; i < items.length; ++i) {
            Object item = items[i];
            if (item instanceof Order && ((Order)item).orderId == order.orderId) {
                items[i] = order;
                setItems(items);
                return;
            }
        }

        reload();
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {}

    @Override
    public void onActionUnavailable(String type) {}

    @Override
    public void onBookingSuccess(JSONObject json) {}

    @Override
    public void onUnactiveDriver(String type) { }

    @Override
    public void onEmptyImei(String type) { }
}
