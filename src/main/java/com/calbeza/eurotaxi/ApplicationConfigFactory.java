/*
 * Keeps one shared handler for the whole process and moves the login notice onto the UI thread, so
 * listeners can touch views.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import com.calbeza.eurotaxi.model.AuthenticationInfo;

import org.androidannotations.api.UiThreadExecutor;

/**
 * Process-wide instance; listeners are told on the UI thread.
 */
public final class ApplicationConfigFactory extends ApplicationConfig {

    private static ApplicationConfigFactory instance;

    private ApplicationConfigFactory() {
    }

    /**
     * The context is not used. The lock makes two threads that call this first at the same time
     * still share one instance.
     */
    public static synchronized ApplicationConfigFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationConfigFactory();
        }
        return instance;
    }

    @Override
    public void notifyAuthenticationInfo(final AuthenticationInfo authenticationInfo) {
        // The caller hands the loop to the UI thread, and listeners run there with no added delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ApplicationConfigFactory.super.notifyAuthenticationInfo(authenticationInfo);
            }
        }, 0L);
    }
}
