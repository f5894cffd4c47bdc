/*
 * Serves as the base screen for a single order. Its collaborators are package fields that must be
 * assigned before setUpListeners runs; that method then listens to the UDP connector, the order
 * delegate and the connection checker, and onDestroy stops listening. While an OrderService
 * instance exists, resuming dismisses open popups and enables the popup manager, and pausing
 * disables it. Most message callbacks are empty hooks; only onActionUnavailable shows a toast.
 * Back navigation from both the back key and the action bar's home item can be blocked through
 * backPressEnabled.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionChecker;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.PopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.Logger;

import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements ConnectionChecker.ConnectionLostListener, UdpConnector.UdpMessageListener, ApplicationConfig.OrderDelegateListener {

    OrderRepository orderRepository;

    OrderPresenter presenter;

    ConnectionManager connectorHelper;

    UdpConnector connector;

    ConnectionChecker connectionChecker;

    ApplicationConfig orderDelegate;

    PopupWindowManager popupManager;

    private static final String TAG = OrderActivity.class.getCanonicalName() + ".lifecycle";

    Order order;

    /**
     * Requires presenter, connector, orderDelegate and connectionChecker to be non-null and the
     * theme to provide an action bar; getSupportActionBar() returns null without one.
     */
    public void setUpListeners(){
        presenter.setOrder(order);
        connector.addListener(this);
        orderDelegate.addListener(this);
        connectionChecker.addListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy(){
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
        // Each removeListener mirrors an addListener in setUpListeners, so later messages stop
        // reaching the destroyed activity.
        connector.removeListener(this);
        orderDelegate.removeListener(this);
        connectionChecker.removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG, "onStop");
    }

    /**
     * When false, both the back key and the home item do nothing, because onOptionsItemSelected
     * routes home through onBackPressed.
     */
    public boolean backPressEnabled = true;
    @Override
    public void onBackPressed(){
        if(backPressEnabled)
            super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        OrderService orderService = OrderService.getInstance();
        // Popups are only managed while an OrderService instance exists; without one, enabled
        // keeps whatever value it had.
        if (orderService != null) {
            popupManager.dismissAll();
            popupManager.enabled = true;
        }
        Logger.log(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        OrderService orderService = OrderService.getInstance();
        // Same OrderService guard as onResume, so the manager stays enabled if no service instance
        // exists.
        if (orderService != null) {
            popupManager.enabled = false;
        }
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onNewOrder(NewOrderMessage orderMessage) { }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) { }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) { }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) { }

    @Override
    public void onAuthenticationInfo(AuthenticationInfo authenticationInfo) { }

    @Override
    public void onBookingSuccess(JSONObject json) { }

    /**
     * Nothing in this class assigns it; it must be set before onActionUnavailable fires.
     */
    String error_action_aborted;

    @Override
    public void onActionUnavailable(String type) {
        Toast.makeText(this.getApplicationContext(), error_action_aborted, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyImei(String type) {}

    @Override
    public void onUnactiveDriver(String type) { }


    @Override
    public void onConnectionLost() { }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow arrives as android.R.id.home; sending it through onBackPressed
        // makes it obey backPressEnabled, and returning true marks the item handled.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
