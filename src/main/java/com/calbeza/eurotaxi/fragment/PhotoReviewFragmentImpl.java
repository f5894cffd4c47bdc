/*
 * Binds the base fragment's views in onViewCreated and calls setupViews only once they exist.
 * processCapture's file reading and writing is moved to a background thread, and showCapture is
 * posted back to the UI thread. That UI step is skipped if the fragment no longer has an activity,
 * so a detached fragment never touches its views.
 */
package com.calbeza.eurotaxi.fragment;

import android.os.Bundle;
import android.view.View;

import com.calbeza.ataxi.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Binds the review's views, resizes captures in the background and shows them on the UI thread.
 */
public final class PhotoReviewFragmentImpl extends PhotoReviewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoImageView = view.findViewById(R.id.photoImageView);
        takePhotoButton = view.findViewById(R.id.takePhotoButton);
        savePhotoButton = view.findViewById(R.id.savePhotoButton);
        progressBar = view.findViewById(R.id.progressBar);
        setupViews();
    }

    @Override
    void processCapture() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // A throwable goes to the default uncaught exception handler rather than being
                    // lost inside the executor.
                    PhotoReviewFragmentImpl.super.processCapture();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showCapture(final String resizedPath) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Without an activity the result is dropped and capturedPath stays unchanged.
                if (getActivity() != null) {
                    PhotoReviewFragmentImpl.super.showCapture(resizedPath);
                }
            }
        }, 0L);
    }
}
