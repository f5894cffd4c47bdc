/*
 * Concrete order list fragment that supplies the services and views its parent needs and moves
 * work to the right threads. onCreate reads strings and gets the adapter, store, connection
 * manager, settings and UDP connector from the activity. After each view is created, the
 * view-changed notifier finds the RecyclerView and ProgressBar and calls setupList. Booking runs
 * on a background executor. The booking reply and the progress methods run on the UI thread, and
 * they are skipped once the fragment has no activity. View references are dropped in onDestroyView
 * and looked up again for the next view.
 */
package com.calbeza.eurotaxi.orderlist;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.CachedOrderRepository;
import com.calbeza.eurotaxi.ForcedSettingsProvider;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.model.Order;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ThreadSafeOrderProcessingFragment
    extends OrderProcessingFragment
    implements HasViews, OnViewChangedListener
{

    private View rootView;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While initServices runs, binder is the current notifier, so
        // registerOnViewChangedListener adds this fragment to binder. The previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null whenever no view exists, such as before onCreateView or after onDestroyView.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are cleared so a destroyed view is not held while the fragment lives
        // on. The adapter stays and is reloaded in the next onViewCreated.
        rootView = null;
        recyclerView = null;
        progressBar = null;
    }

    private void initServices(Bundle savedInstanceState) {
        Resources resources = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inTheCityText = resources.getString(R.string.in_the_city);
        acceptedText = resources.getString(R.string.you_accepted_order);
        unavailableText = resources.getString(R.string.order_is_unavailable);
        notificationManager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        // The adapter is built once per fragment instance. It loads orders here and again on every
        // onViewCreated.
        adapter = OrderListRVAdapter.create(getActivity());
        orderStore = CachedOrderRepository.getInstance(getActivity());
        serverConnector = AppConnectionManager.getInstance(getActivity());
        settings = ForcedSettingsProvider.getInstance(getActivity());
        udpConnector = MainThreadUdpConnector.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated, so the listeners are registered and the orders
        // reloaded before onViewChanged calls setupList and attaches the adapter.
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Both lookups return null if no root view is set, since they go through
        // internalFindViewById.
        recyclerView = finder.internalFindViewById(R.id.orderRecyclerView);
        progressBar = finder.internalFindViewById(R.id.progressBar);
        setupList();
    }

    @Override
    public void onBookingResponse(final Order order, final DummyResponse response) {
        // bookOrder delivers the reply on a background thread. It is posted to the UI thread with
        // no delay because the parent handler touches the adapter and the notification manager.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (getActivity()!= null) {
                    ThreadSafeOrderProcessingFragment.super.onBookingResponse(order, response);
                }
            }

        }
        , 0);
    }

    @Override
    public void hideProgress() {
        // On the main thread the call runs at once. From any other thread it is posted, so the
        // progress bar changes a little later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (getActivity()!= null) {
                ThreadSafeOrderProcessingFragment.super.hideProgress();
            }
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    if (getActivity()!= null) {
                        ThreadSafeOrderProcessingFragment.super.hideProgress();
                    }
                }

            }
            , 0);
        }
    }

    @Override
    public void showProgress() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (getActivity()!= null) {
                ThreadSafeOrderProcessingFragment.super.showProgress();
            }
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    if (getActivity()!= null) {
                        ThreadSafeOrderProcessingFragment.super.showProgress();
                    }
                }

            }
            , 0);
        }
    }

    @Override
    void bookOrder(final Order order) {
        // The server call and its reply run off the UI thread. Any Throwable goes to the default
        // uncaught exception handler so the executor does not swallow it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ThreadSafeOrderProcessingFragment.super.bookOrder(order);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void setupSwipeToBook() {
        // checkUiThread rejects calls from other threads, because these methods touch views and
        // the parent fragment.
        BackgroundExecutor.checkUiThread();
        super.setupSwipeToBook();
    }

    @Override
    public void selectOrder(Order order) {
        BackgroundExecutor.checkUiThread();
        super.selectOrder(order);
    }

    @Override
    void scrollToTopIfNeeded() {
        BackgroundExecutor.checkUiThread();
        super.scrollToTopIfNeeded();
    }

}
