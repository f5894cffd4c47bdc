/*
 * Wires OrderQueueFragment to its strings, singletons and views with AndroidAnnotations helpers,
 * and moves its work onto suitable threads. onCreate installs a private notifier while setUp fills
 * the fields and registers this fragment, then puts the previous notifier back. onViewCreated
 * later fires that notifier, and onViewChanged finds the list and progress bar, wires clicks and
 * calls refreshAdapter. reload runs the base load on a background executor. showOrders, setItems
 * and the progress methods re-post the base versions to the UI thread and drop them once the
 * fragment has no Activity.
 */
package com.calbeza.eurotaxi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Order queue native fragment.
 */
public final class ManagedOrderQueueFragment extends OrderQueueFragment implements HasViews, OnViewChangedListener {

    /**
     * Must run while binder is the current notifier, as onCreate arranges, so that
     * registerOnViewChangedListener attaches this fragment to binder.
     */
    private void setUp(Bundle savedInstanceState) {
        final Resources resources = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        error_loading_orders = resources.getString(R.string.error_while_loading_orders);
        today = resources.getString(R.string.today);
        tomorrow = resources.getString(R.string.tomorrow);
        its_current_order = resources.getString(R.string.its_current_order);
        orderRepository = CachedOrderRepository.getInstance(getActivity());
        // DefaultOrderQueueAdapter casts this context to Activity for its inflater, so
        // getActivity() must be non-null when onCreate runs.
        adapter = DefaultOrderQueueAdapter.create(getActivity());
        orderConnector = MainThreadUdpConnector.getInstance(getActivity());
        connectorHelper = AppConnectionManager.getInstance(getActivity());
        popupManager = AppPopupWindowManager.getInstance(getActivity());
    }

    /**
     * Called from onViewChanged; when the layout has no R.id.listView the field is null and no
     * click listener is set.
     */
    void setUpListViewItemClickListener() {
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    onOrderClicked(position);
                }
            });
        }
    }

    @Override
    void showOrders(final BasicOrderMessage[] orders) {
        // Posting with zero delay lets the base method touch views on the UI thread even when the
        // background reload calls it; the getActivity check skips the work after the fragment is
        // detached.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ManagedOrderQueueFragment.super.showOrders(orders);
                }
            }
        }, 0);
    }

    @Override
    void setItems(final Object[] items) {
        // Same UI-thread hop as showOrders, needed because the base setItems resets the ListView
        // adapter.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ManagedOrderQueueFragment.super.setItems(items);
                }
            }
        }, 0);
    }

    @Override
    void showProgress() {
        // reload calls this from the background executor, so the progress bar is shown only from
        // the posted task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ManagedOrderQueueFragment.super.showProgress();
                }
            }
        }, 0);
    }

    @Override
    void hideProgress() {
        // Same UI-thread hop; the base showOrders calls this first, before building the list.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ManagedOrderQueueFragment.super.hideProgress();
                }
            }
        }, 0);
    }

    @Override
    void reload() {
        // Runs the base reload off the UI thread because it calls apiService.getOrders(); each UI
        // step it makes goes back through the overrides above. Any Throwable is passed to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ManagedOrderQueueFragment.super.reload();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showError(String msg) {
        // Throws unless called on the UI thread; the base showOrders reaches it from inside the
        // posted task of the override above.
        BackgroundExecutor.checkUiThread();
        super.showError(msg);
    }

    private View rootView;

    /**
     * Notifier owned by this fragment: listeners registered during onCreate get the view callback
     * when onViewCreated fires it.
     */
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as in other generated fragments: setUp registers with
        // binder, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        setUp(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made then leave the
        // view fields null.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating order_queue_layout when the base class returns no view;
        // attachToRoot is false because the fragment manager adds the view itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.order_queue_layout, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references after the base call releases the old hierarchy and makes
        // internalFindViewById return null until the next onCreateView.
        rootView = null;
        listView = null;
        progressBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired only after the view exists, so onViewChanged can find listView and progressBar
        // inside rootView.
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        listView = finder.internalFindViewById(R.id.listView);
        progressBar = finder.internalFindViewById(R.id.progressBar);
        setUpListViewItemClickListener();
        // refreshAdapter needs listView set above; it also registers for UDP messages and starts a
        // reload.
        refreshAdapter();
    }
}
