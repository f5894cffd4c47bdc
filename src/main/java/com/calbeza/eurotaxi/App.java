/*
 * Runs the stored-settings migration once the process starts and publishes the application object
 * through static getters.
 */
package com.calbeza.eurotaxi;

import android.app.Application;
import android.content.Context;

import com.calbeza.eurotaxi.model.Migration;

/**
 * The application: migrates stored settings at start and gives static access to itself.
 */
public class App extends Application {

    /**
     * Set in onCreate, so it is null for any code that runs before the application is created.
     */
    private static App instance;
    private static boolean twitterReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs before any screen starts, so screens always read migrated settings.
        Migration.run(this);
        // The news feed kit needs no set-up here, so it is ready at once.
        twitterReady = true;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance, typed as a plain Context.
     */
    public static Context getContext() {
        return instance;
    }

    public static boolean isTwitterReady() {
        return twitterReady;
    }
}
