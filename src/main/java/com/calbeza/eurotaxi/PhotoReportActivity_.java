/*
 * Completes PhotoReportActivity. It fills the reason store and upload connection before the
 * parent's onCreate, binds the list, the submit button and the progress bar, and wires the button
 * to startSending. The upload method runs its body on a background thread. The three screen
 * updates it may trigger run their bodies on the UI thread, so views are only touched there.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Fills PhotoReportActivity's store and connection, binds its views, uploads in the background
 * and moves the screen updates back to the UI thread.
 */
public final class PhotoReportActivity_ extends PhotoReportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        reportReasonStore = ReportReasonStoreSingleton.getInstance(this);
        uploadConnector = AppConnectionManager.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_report_activity);
        recyclerView = findViewById(R.id.recyclerView);
        submitButton = findViewById(R.id.submitButton);
        progressBar = findViewById(R.id.progressBar);
        // The views are bound before the listener is set and before setupViews, which may use
        // them.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSending();
            }
        });
        setupViews();
    }

    @Override
    protected void sendPendingPhotos() {
        // The upload waits on the network, so the parent's body runs on a background worker and
        // the caller returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    PhotoReportActivity_.super.sendPendingPhotos();
                } catch (Throwable e) {
                    // Passes a failure to the thread's default uncaught-exception handler, as it
                    // would be on a plain thread, so the executor does not swallow it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void showSendError() {
        // Can be called from the background upload, so the parent's body is moved onto the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PhotoReportActivity_.super.showSendError();
            }
        }, 0L);
    }

    @Override
    protected void finishWithResult() {
        // Finishing touches the activity's state, so it runs on the UI thread even when the upload
        // calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PhotoReportActivity_.super.finishWithResult();
            }
        }, 0L);
    }

    @Override
    protected void resetAfterPhotoSaved() {
        // Resets views after a saved photo on the UI thread, whichever thread reports the save.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PhotoReportActivity_.super.resetAfterPhotoSaved();
            }
        }, 0L);
    }
}
