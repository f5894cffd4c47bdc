package com.calbeza.eurotaxi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionChecker;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.orderpopups.PopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;
import com.calbeza.eurotaxi.utils.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hosts the main screen: on create it registers with the UDP connector, the app config and the
 * connection checker, and on destroy it unregisters from all three. It turns order popups on while
 * resumed and off while paused. A back press asked for while paused is queued and run on the next
 * resume. Back presses can be blocked, and when not blocked they notify the order service before
 * the activity goes back.
 */
public class MainActivity extends Activity
		implements ConnectionChecker.ConnectionLostListener, UdpConnector.UdpMessageListener, ApplicationConfig.OrderDelegateListener {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Public, so other classes can read and set this state directly.
     */
    public ArrivalTimeOption driverState;

    /**
     * The id that showOrder looks up in the repository.
     */
    public long orderId;
    ConnectionChecker connectionChecker;

    UdpConnector udpConnector;
    OrderRepository orderRepository;
    ApplicationConfig applicationConfig;

    ConnectionManager apiClient;

    String toastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three listeners are removed in onDestroy, so the activity is not notified after it
        // is gone. These fields must be non-null before onCreate runs.
        udpConnector.addListener(this);
        applicationConfig.addListener(this);
        connectionChecker.addListener(this);

        Logger.log(TAG + ".lifecycle", "onCreate");
    }

    OrderPresenter orderPresenter;

    public void showOrder() {
        // Looks up the order for the current orderId and hands the result to the presenter.
        orderPresenter.setOrder(orderRepository.findOrderById(orderId));
    }

    PopupWindowManager orderPopupManager;

    @Override
    protected void onResume() {
        super.onResume();

        // The popup manager is only touched when an order service instance exists. Existing popups
        // are dismissed first, and new popups are allowed only while the activity is in front.
        if(OrderService.getInstance() != null) {
            orderPopupManager.dismissAll();
            orderPopupManager.enabled = true;
        }

        // Run the actions that were postponed while the activity was paused
        if(pendingResumeActions != null){
            for(Runnable runnable : pendingResumeActions){
                runnable.run();
            }
            // Clearing after running ensures each queued action runs only once.
            pendingResumeActions.clear();
        }
        // Set after the queued actions run, so while they run the activity still counts as not
        // resumed.
        resumed = true;
        Logger.log(TAG + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(OrderService.getInstance() != null) {
            // Turns off new popups while the activity is not visible; onResume turns them back on.
            orderPopupManager.enabled = false;
        }
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        udpConnector.removeListener(this);
        applicationConfig.removeListener(this);
        connectionChecker.removeListener(this);

        Logger.log(TAG + ".lifecycle", "onDestroy");
    }

    boolean resumed = false;

    void backPressWhenResumed(){
        // While paused, the back press is queued as an onBackPressed call, which honors
        // backPressBlocked when it runs on resume.
        if(!resumed){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            };
            if(pendingResumeActions == null){
                // The list is made only when the first action is queued, which is why onResume
                // checks it for null.
                pendingResumeActions = new ArrayList<>();
            }
            pendingResumeActions.add(runnable);
        } else {
            // When resumed, this calls the platform's back press directly, which skips
            // backPressBlocked and the order service notice.
            super.onBackPressed();
        }
    }

    ArrayList<Runnable> pendingResumeActions;

    boolean backPressBlocked = false;

    @Override
    public void onBackPressed() {
        // While set, every back press through this method is ignored.
        if(backPressBlocked){
            return;
        }
        exitActivity();
    }

    void exitActivity() {
        if(OrderService.getInstance() != null){
            // The order service hears about the back press before the activity reacts to it.
            OrderService.getInstance().handleBackPressed();
        }
        try {
            // Any exception from the platform's back handling is logged, not rethrown.
            super.onBackPressed();
        } catch (Exception e){
            Logger.log(TAG, "Tried to make back pressed when super is null", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log(TAG + ".lifecycle", "onStop");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log(TAG + ".lifecycle", "onSaveInstanceState");
    }

    @Override
    public void onActionUnavailable(String reason) {
        // The toast shows the toastMessage field, and reason is not used in the text.
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBookingSuccess(JSONObject receivedMessage) {

    }

    @Override
    public void onAuthenticationInfo(AuthenticationInfo authenticationInfo){

    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage updateOrderMessage) {

    }

    @Override
    public void onNewOrder(NewOrderMessage newOrderMessage) {

    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage removeOrderMessage) {

    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage keepAliveMessage) {

    }

    @Override
    public void onUnactiveDriver(String driverName) {

    }

    @Override
    public void onEmptyImei(String message) {

    }
}
