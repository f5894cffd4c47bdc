/*
 * Loads the tweet timeline off the main thread and hands the adapter back on it, but only while
 * the fragment has a view. onViewCreated fires the notifier, which triggers a load through
 * onViewChanged. The inherited loadTimeline runs inside a background task, and the
 * setTimelineAdapter it calls is posted to the UI thread. A volatile flag tracks whether the view
 * exists, so a load that starts after the view is destroyed is skipped.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BindingTwitterFeedFragment extends TwitterFeedFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap covers only registration and super.onCreate, then restores the old
        // one, so only this fragment is added to binder.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewResId) {
        return rootView == null ? null : rootView.findViewById(viewResId);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Marks the view as live once it is built, so background loads may proceed from here on.
        viewDestroyed = false;
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Set after rootView is cleared; a background task checks it before touching the list.
        viewDestroyed = true;
    }


    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    /**
     * Volatile, because the UI thread writes it while the background task reads it. It starts
     * true, so any load before the first onCreateView does nothing.
     */
    private volatile boolean viewDestroyed = true;

    @Override
    void loadTimeline() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Checked at run time rather than at submission, since the view may be
                    // destroyed while the task waits in the queue.
                    if(!viewDestroyed){
                        BindingTwitterFeedFragment.super.loadTimeline();
                    }
                } catch (Throwable e) {
                    // Any failure in the background load is passed to the thread's default handler
                    // instead of being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Loading starts once the view is ready, not in onCreate.
        loadTimeline();
    }

    @Override
    public void setTimelineAdapter(final ListAdapter adapter) {
        // super.loadTimeline calls this method from the background thread, so setting the list
        // adapter is posted to the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BindingTwitterFeedFragment.super.setTimelineAdapter(adapter);
            }
        }, 0L);
    }

}
