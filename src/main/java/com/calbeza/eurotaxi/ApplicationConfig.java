/*
 * Serves as the REST clients' error handler and fans each login result out to the screens that
 * registered. A failed call is only logged here and is not rethrown. Screens add themselves as
 * listeners, and notifyAuthenticationInfo calls each registered listener in turn.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.utils.Logger;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Error handler of the REST clients (a failed call is logged and returns null) and the place where
 * screens learn the result of each login.
 */
public class ApplicationConfig implements RestErrorHandler {

    private static final String TAG = ApplicationConfig.class.getCanonicalName();

    public interface OrderDelegateListener {
        void onAuthenticationInfo(AuthenticationInfo authenticationInfo);
    }

    /**
     * A copy-on-write list lets a listener remove itself during a callback without disturbing the
     * loop in notifyAuthenticationInfo, because each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<OrderDelegateListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException e) {
        Logger.error(TAG, "REST call failed", e);
    }

    public void addListener(OrderDelegateListener listener) {
        // addIfAbsent keeps a second registration of the same listener from making it hear each
        // login twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OrderDelegateListener listener) {
        listeners.remove(listener);
    }

    public void notifyAuthenticationInfo(AuthenticationInfo authenticationInfo) {
        for (OrderDelegateListener listener : listeners) {
            listener.onAuthenticationInfo(authenticationInfo);
        }
    }
}
