/*
 * Provides one process-wide popup manager built on the application context. It wires in the system
 * window and notification services and the shared order, permission, forced-settings and
 * connection singletons. getInstance creates it on first use and returns the same object after
 * that. updateLayouts and removeOrder check that they run on the UI thread before delegating.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;

import com.calbeza.eurotaxi.CachedOrderRepository;
import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.PermissionHelperSingleton;
import com.calbeza.eurotaxi.connector.AppConnectionManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppPopupWindowManager extends PopupWindowManager {
    private static AppPopupWindowManager instance;

    private Context appContext;

    private AppPopupWindowManager(Context context) {
        appContext = context;
    }

    /**
     * The current OnViewChangedNotifier is set aside while the instance is built and put back
     * afterwards. OrderNotificationView_ calls this from inside its own notifier swap, so the
     * view's binder stays in place unchanged.
     */
    public static AppPopupWindowManager getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The singleton keeps the application context rather than the caller's context,
            // because it lives as long as the process.
            instance = new AppPopupWindowManager(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    /**
     * Fills the fields inherited from PopupWindowManager. Every manager method reads these fields,
     * so this must run before the instance is returned.
     */
    private void init() {
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        this.notificationManager = ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
        this.orderStore = CachedOrderRepository.getInstance(appContext);
        this.permissionHelper = PermissionHelperSingleton.getInstance(appContext);
        this.forcedSettings = ForcedSettingsProvider.getInstance(appContext);
        this.apiClient = AppConnectionManager.getInstance(appContext);
        this.context = appContext;
    }

    @Override
    public void updateLayouts() {
        // Fails fast when called off the main thread, because the work changes overlay windows.
        BackgroundExecutor.checkUiThread();
        super.updateLayouts();
    }

    @Override
    public void removeOrder(final long orderId) {
        BackgroundExecutor.checkUiThread();
        super.removeOrder(orderId);
    }
}
