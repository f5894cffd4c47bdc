/*
 * Adapts the fare counter to Android. A lazily created singleton fills the base class's
 * collaborator fields from application-scoped services. It then runs tariff application and
 * location processing on the UI thread and the tariff request on a background thread. The base
 * timer calls tick, which calls processLocation, so each one-second tick is also posted to the UI
 * thread.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidCounter extends Counter {

    private static AndroidCounter instance;
    private Context appContext;

    public static AndroidCounter getInstance(Context context) {
        if(instance == null) {
            // The active notifier is cleared while the instance is built and put back afterwards,
            // so construction does not report to whatever notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AndroidCounter(context.getApplicationContext());
            // init runs after the super constructor, so coordinateProcessor was still null when
            // Counter's constructor checked it; the collaborators exist only from this call on.
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private AndroidCounter(Context appContext) {
        super();
        this.appContext = appContext;
    }


    private void init() {
        Resources resources = appContext.getResources();

        counterStore = new AppSettings(appContext);
        unknownLocationMessage = resources.getString(R.string.unknown_location_in_counter);
        coordinateProcessor = TrackFilterSingleton.getInstance(appContext);
        locationProvider = SensorLocationTracker.getInstance(appContext);
        tariffSource = AppConnectionManager.getInstance(appContext);
        settings = ForcedSettingsProvider.getInstance(appContext);

        orderConnector = MainThreadUdpConnector.getInstance(appContext);

        // Stored in the base context field for the Toast that processLocation shows.
        this.context = appContext;
    }

    @Override
    public void applyTariff(final Option tariff){
        // Posted to the UI thread with no delay; the base method, including its startTimer call,
        // runs there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AndroidCounter.super.applyTariff(tariff);
            }
        }, 0L);
    }

    @Override
    public void processLocation(final boolean accumulate){
        // Timer ticks arrive on the timer's own thread; posting them keeps processLocation, its
        // Toast and its field updates on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AndroidCounter.super.processLocation(accumulate);
            }
        }, 0L);
    }

    @Override
    void calculateTariff() {
        // Runs the tariff request off the calling thread; its result reaches applyTariff, which
        // posts back to the UI thread. Any Throwable is handed to the default uncaught-exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AndroidCounter.super.calculateTariff();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
