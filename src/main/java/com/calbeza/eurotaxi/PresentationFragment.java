/*
 * Connects BasePresentationFragment to its view and its threads with AndroidAnnotations helpers.
 * onCreate installs a private notifier while setUp creates the PresentationController and
 * registers this fragment. onViewCreated fires that notifier, so onViewChanged finds the switch
 * button and calls initViews. refreshPresentation always posts to the UI thread;
 * updatePresentation runs at once on the main thread and posts otherwise, both skipping the work
 * once there is no Activity. showOrder must be called on the UI thread.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.Order;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PresentationFragment extends BasePresentationFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setUp registers with whichever notifier is current, so binder is installed first and the
        // previous notifier is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null outside the span between onCreateView and onDestroyView, so lookups made then
        // return null.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Dropping the button reference after the view is destroyed keeps the old hierarchy from
        // being held.
        switchPresentationButton = null;
    }

    private void setUp(Bundle savedInstanceState) {
        presentationController = new PresentationController(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        switchPresentationButton = finder.internalFindViewById(R.id.switch_presentation_button);
        initViews();
    }

    @Override
    public void refreshPresentation() {
        UiThreadExecutor.runTask("",new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null)
                    PresentationFragment.super.refreshPresentation();
            }
        }, 0);
    }

    @Override
    public void updatePresentation() {
        // On the main thread the update runs synchronously rather than after the current message
        // is handled.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if(getActivity()!=null)
                PresentationFragment.super.updatePresentation();
        } else{
            UiThreadExecutor.runTask("",new Runnable() {
                @Override
                public void run() {
                    if(getActivity()!=null)
                        PresentationFragment.super.updatePresentation();
                }
            }, 0);
        }
    }

    @Override
    public void showOrder(final Order order) {
        // Throws when called off the UI thread, so background callers must switch threads first.
        BackgroundExecutor.checkUiThread();
        super.showOrder(order);}
}
