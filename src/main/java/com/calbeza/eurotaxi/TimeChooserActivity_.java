/*
 * Subclass of TimeChooserActivity that puts its state in place around the parent's onCreate. The
 * connector and both intent extras are set before super.onCreate runs; the layout and views come
 * after it, then setupViews. book and showResult are overridden only to change threads: each posts
 * a task that calls the parent's own version, so booking runs off the main thread and its result
 * reaches the views on the main thread. The nested builder writes the same extra keys that
 * onCreate reads.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.ConnectionEvent;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Reads the order id and arrival option extras, binds the views, books in the background and
 * shows the result on the UI thread. Start it with intent(context).orderId(id)
 * .arrivalTimeOption(option).start().
 */
public final class TimeChooserActivity_ extends TimeChooserActivity {

    /**
     * Shared by the builder and onCreate; if the key changes on one side only, onCreate reads the
     * default value instead.
     */
    static final String ORDER_ID_EXTRA = "orderId";
    static final String ARRIVAL_TIME_OPTION_EXTRA = "arrivalTimeOption";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so these fields are already filled whatever the parent's
        // onCreate does with them.
        orderConnector = MainThreadUdpConnector.getInstance(this);
        // A missing order id extra gives 0, and a missing option gives null, because
        // getSerializableExtra returns null when the key is absent.
        orderId = getIntent().getLongExtra(ORDER_ID_EXTRA, 0);
        arrivalTimeOption = (ArrivalTimeOption) getIntent().getSerializableExtra(ARRIVAL_TIME_OPTION_EXTRA);
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which finds nothing until there is a content
        // view.
        setContentView(R.layout.time_chooser_activity);
        timeListView = findViewById(R.id.timeListView);
        progressBar = findViewById(R.id.progressBar);
        // Called only once both views are bound.
        setupViews();
    }

    @Override
    void book(final int minutes) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The parent's booking runs on the background thread. Any throwable is handed
                    // to the default uncaught exception handler rather than being lost inside the
                    // executor.
                    TimeChooserActivity_.super.book(minutes);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showResult(final ConnectionEvent result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Runs the parent's showResult on the UI thread with no delay.
                TimeChooserActivity_.super.showResult(result);
            }
        }, 0L);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, TimeChooserActivity_.class);
        }

        public IntentBuilder_ orderId(long orderId) {
            return super.extra(ORDER_ID_EXTRA, orderId);
        }

        public IntentBuilder_ arrivalTimeOption(ArrivalTimeOption arrivalTimeOption) {
            return super.extra(ARRIVAL_TIME_OPTION_EXTRA, arrivalTimeOption);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result. Any other context starts the activity
            // plainly, and the request code is not used.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
