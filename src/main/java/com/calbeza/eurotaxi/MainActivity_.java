/*
 * Sets up the launcher screen. It fills MainActivity's dependencies with the process-wide
 * instances, then lays out the order presenter and the presentation fragment. It starts the order
 * service and asks for any missing permissions. The dependencies must be assigned before
 * super.onCreate, because MainActivity's own start-up may read them.
 */
package com.calbeza.eurotaxi;

import android.content.Intent;
import android.os.Bundle;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionChecker;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;

/**
 * The launcher screen: fills MainActivity's fields, shows the order presenter above the
 * presentation fragment and starts the order service.
 */
public final class MainActivity_ extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        connectionChecker = AppConnectionChecker.getInstance(this);
        udpConnector = MainThreadUdpConnector.getInstance(this);
        orderRepository = CachedOrderRepository.getInstance(this);
        applicationConfig = ApplicationConfigFactory.getInstance(this);
        apiClient = AppConnectionManager.getInstance(this);
        orderPopupManager = AppPopupWindowManager.getInstance(this);
        // The text is read here, with the other fields, before super.onCreate runs.
        toastMessage = getString(R.string.error_action_aborted);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        orderPresenter = findViewById(R.id.orderPresenter);
        // After the screen is recreated, for example on rotation, the fragment manager restores
        // the fragment itself. Adding it again would stack a second copy.
        if (getFragmentManager().findFragmentById(R.id.presentation_fragment_container) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.presentation_fragment_container, new PresentationFragment())
                    .commit();
        }
        // Called on every creation of the screen. Starting a service that is already running only
        // delivers another start command and does not create a second service.
        startService(new Intent(this, OrderService.class));
        PermissionHelperSingleton.getInstance(this).requestMissingPermissions(this);
    }
}
