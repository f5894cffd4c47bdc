/*
 * onCreate collects the app's singletons, registers for UDP messages, starts the receiver, the
 * connection checker and the coordinates sender, then logs in on a background thread; onDestroy
 * stops the same three and unregisters. Messages drive the order state: new orders go to the
 * repository and the popup manager, and removals or cancellations drop the popup and clear a
 * matching current order. Updates change the stored order and are posted on the EventBus, and a
 * booking success marks the order accepted and makes it current. A static instance lets other code
 * reach the running service.
 */
package com.calbeza.eurotaxi.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.ApplicationConfig;
import com.calbeza.eurotaxi.ApplicationConfigFactory;
import com.calbeza.eurotaxi.CachedOrderRepository;
import com.calbeza.eurotaxi.PhotoReportActivity_;
import com.calbeza.eurotaxi.ReportReasonStore;
import com.calbeza.eurotaxi.ReportReasonStoreSingleton;
import com.calbeza.eurotaxi.connector.AppConnectionChecker;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.AppCoordinatesSender;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.order.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.model.PhotoReportImageListResponse;
import com.calbeza.eurotaxi.model.PhotoReportReasonResponse;
import com.calbeza.eurotaxi.model.PhotoReportReasonTypeResponse;
import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import com.calbeza.eurotaxi.utils.AppStorage;
import com.calbeza.eurotaxi.utils.Logger;

import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Keeps the driver on line while the app runs: logs in, receives the server's UDP messages, watches
 * the connection and sends keep-alives. New orders are stored and shown as popups; the order the
 * driver booked becomes the current order.
 */
public class OrderService extends Service implements UdpConnector.UdpMessageListener {

    private static final String TAG = OrderService.class.getCanonicalName();

    /**
     * Set in onCreate and cleared in onDestroy; being static, it is reachable without binding to
     * the service.
     */
    private static OrderService instance;

    /**
     * Set only by onBookingSuccess and cleared by a matching removal or cancellation. While it is
     * set, handleBackPressed keeps the service running.
     */
    private Order currentOrder;

    AppSettings settings;
    AppConnectionManager connectionManager;
    MainThreadUdpConnector udpConnector;
    AppConnectionChecker connectionChecker;
    AppCoordinatesSender coordinatesSender;
    CachedOrderRepository orderRepository;
    AppPopupWindowManager popupWindowManager;
    ApplicationConfig applicationConfig;
    ReportReasonStore reportReasonStore;

    /**
     * The running service, or null when it is not running.
     */
    public static OrderService getInstance() {
        return instance;
    }

    public Order getCurrentOrder() {
        return currentOrder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getInstance already returns this service while the rest of onCreate
        // runs.
        instance = this;
        settings = new AppSettings(this);
        connectionManager = AppConnectionManager.getInstance(this);
        udpConnector = MainThreadUdpConnector.getInstance(this);
        connectionChecker = AppConnectionChecker.getInstance(this);
        coordinatesSender = AppCoordinatesSender.getInstance(this);
        orderRepository = CachedOrderRepository.getInstance(this);
        popupWindowManager = AppPopupWindowManager.getInstance(this);
        applicationConfig = ApplicationConfigFactory.getInstance(this);
        reportReasonStore = ReportReasonStoreSingleton.getInstance(this);

        udpConnector.addListener(this);
        udpConnector.startReceiver();
        connectionChecker.startChecking();
        coordinatesSender.startSending();
        // Login makes a network request, so it runs off the main thread, and onCreate does not
        // wait for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                login();
            }
        });
        Logger.log(TAG + ".lifecycle", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        udpConnector.removeListener(this);
        udpConnector.stopReceiver();
        connectionChecker.stopChecking();
        coordinatesSender.stopSending();
        // Cleared so getInstance no longer hands out a destroyed service.
        instance = null;
        Logger.log(TAG + ".lifecycle", "onDestroy");
        super.onDestroy();
    }

    /**
     * Leaving the main screen without a current order ends the service.
     */
    public void handleBackPressed() {
        if (currentOrder == null) {
            stopSelf();
        }
    }

    /**
     * Logs in with the call sign and password kept in the settings. A token is handed to both
     * clients and kept; the answer's photo-report reasons fill the report reason store, and when
     * there are any the report screen opens.
     */
    void login() {
        String callSign = settings.getCallSign().get();
        String password = settings.getPassword().get();
        // An empty call sign or password skips login entirely: no request is made and
        // applicationConfig is not notified.
        if (callSign.isEmpty() || password.isEmpty()) {
            Logger.info(TAG, "No call sign or password stored, not logging in");
            return;
        }
        // Sends the call sign, the password, the device's ANDROID_ID, the version name (null if
        // the package is not found), the default locale's language code and the package name.
        AuthenticationInfo info = connectionManager.apiService.authenticateDriver(new DriverInfoMessage(callSign, password,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), versionName(),
                Locale.getDefault().getLanguage(), getPackageName(), null, null));
        // A null answer returns without notifying applicationConfig, whereas a refused login still
        // notifies it.
        if (info == null) {
            return;
        }
        // A token means success. It is set on the connection manager, copied to the UDP connector,
        // and saved with the logged-on flag before the reason list is built.
        if (info.authToken != null) {
            connectionManager.setAuthToken(info.authToken);
            connectionManager.applyTimeouts();
            udpConnector.authToken = info.authToken;
            settings.edit().setLastAuthToken().put(info.authToken).setLoggedOn().put(true).apply();
            fillReportReasons(info);
            if (!reportReasonStore.getReportReasons().isEmpty()) {
                // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                startActivity(new Intent(this, PhotoReportActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            Logger.warn(TAG, "Login refused: " + info.code + " " + info.message);
        }
        // Reached both on success and on refusal.
        applicationConfig.notifyAuthenticationInfo(info);
    }

    private void fillReportReasons(AuthenticationInfo info) {
        // Local paths are read once, before the lock is taken, keyed by photo type id.
        Map<String, String> localPaths = AppStorage.getInstance().photoPaths.get();
        // The store is cleared and refilled under its own lock, so code that synchronizes on it
        // never sees a half-built list. A null reason list leaves the store empty.
        synchronized (reportReasonStore) {
            reportReasonStore.clearReasons();
            if (info.reasonList == null) {
                return;
            }
            for (PhotoReportReasonResponse response : info.reasonList) {
                ReportReason reason = new ReportReason(response.id, response.name);
                if (response.typeList != null) {
                    for (PhotoReportReasonTypeResponse typeResponse : response.typeList) {
                        PhotoType type = new PhotoType(typeResponse.id, typeResponse.name);
                        // A type with no stored path gets null, which the adapter shows as not
                        // attached.
                        type.setLocalPath(localPaths.get(typeResponse.id));
                        if (response.imageList != null) {
                            for (PhotoReportImageListResponse image : response.imageList) {
                                // Every image with a matching typeId is applied, so when there are
                                // duplicates the last one in imageList wins.
                                if (typeResponse.id.equals(image.typeId)) {
                                    type.setRemotePath(image.path);
                                }
                            }
                        }
                        reason.getPhotoTypeList().add(type);
                    }
                }
                reportReasonStore.getReportReasons().add(reason);
            }
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onNewOrder(NewOrderMessage message) {
        // The order is stored before its popup is shown.
        orderRepository.addOrderFromMessage(message);
        popupWindowManager.addOrder(message);
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {
        popupWindowManager.removeOrder(message.orderId);
        popupWindowManager.dismissOrder(message.orderId, true);
        // The current order is cleared only when the removed id matches it.
        if (currentOrder != null && currentOrder.orderId == message.orderId) {
            currentOrder = null;
        }
    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {
        // A cancelled status is handled as a removal built from the update's order id, and the
        // stored order itself is not updated.
        if ("cancelled".equals(message.status)) {
            onOrderRemoved(new RemoveOrderMessage(message.orderId));
            return;
        }
        Order order = orderRepository.findOrderById(message.orderId);
        // An update for an order the repository does not know is dropped, and no event is posted.
        if (order != null) {
            order.updateFromMessage(message, this);
            // Posted after the update, so subscribers see the new values.
            EventBus.getDefault().post(new OrderUpdatedEvent(order));
        }
    }

    @Override
    public void onBookingSuccess(JSONObject message) {
        // optLong gives 0 when orderId is missing.
        Order order = orderRepository.findOrderById(message.optLong("orderId"));
        if (order != null) {
            order.status = OrderStatus.ACCEPTED;
            // The order becomes current only when it is found; an unknown id changes nothing.
            currentOrder = order;
        }
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {
        coordinatesSender.onKeepAliveReceived(message);
    }

    @Override
    public void onActionUnavailable(String errorMessage) {
    }

    @Override
    public void onUnactiveDriver(String errorMessage) {
    }

    @Override
    public void onEmptyImei(String errorMessage) {
    }
}
