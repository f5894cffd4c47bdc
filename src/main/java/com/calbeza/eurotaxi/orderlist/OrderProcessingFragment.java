/*
 * Fragment that shows the orders in a RecyclerView. Tapping a row hands the order to the parent
 * PresentationFragment, and swiping a row right books it with the server. EventBus events for
 * added, removed and updated orders change single rows of the adapter, keeping the list current
 * while a view exists. adapter, settings, serverConnector, notificationManager, udpConnector,
 * recyclerView and progressBar are not set here. A subclass must fill them before onViewCreated
 * and setupList run. Every UDP message callback is empty, so order changes reach the list only
 * through the EventBus handlers.
 */
package com.calbeza.eurotaxi.orderlist;

import android.app.Fragment;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.AcceptanceTimeSettings;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.PresentationFragment;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.order.OrderAddedEvent;
import com.calbeza.eurotaxi.events.order.OrderRemovedEvent;
import com.calbeza.eurotaxi.events.order.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class OrderProcessingFragment extends Fragment implements UdpConnector.UdpMessageListener {
    /**
     * Used as the log tag, with ".lifecycle" appended for lifecycle messages.
     */
    public static final String TAG = OrderProcessingFragment.class.getCanonicalName();

    OrderListAdapter adapter;

    RecyclerView recyclerView;

    ProgressBar progressBar;

    OrderRepository orderStore;

    ConnectionManager serverConnector;

    AcceptanceTimeSettings settings;

    NotificationManager notificationManager;

    String inTheCityText;

    String acceptedText;

    String unavailableText;

    LinearLayoutManager layoutManager;

    UdpConnector udpConnector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG + ".lifecycle", "onCreateView");
        return inflater.inflate(R.layout.order_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The UDP listener and EventBus are registered here and released in onDestroyView, so
        // events only arrive while a view exists; the orders are reloaded for each new view.
        super.onViewCreated(view, savedInstanceState);
        Logger.log(TAG + ".lifecycle", "onViewCreated");
        udpConnector.addListener(this);
        EventBus.getDefault().register(this);
        adapter.reloadOrders();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log(TAG + ".lifecycle", "onDestroyView");
        udpConnector.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG + ".lifecycle", "onPause");
    }

    /**
     * Needs recyclerView, settings and adapter to be set. The item animator's add and remove
     * durations both come from settings, so inserted and removed rows animate for that long.
     */
    void setupList() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.getItemAnimator().setAddDuration(settings.getItemAnimationDuration());
        recyclerView.getItemAnimator().setRemoveDuration(settings.getItemAnimationDuration());

        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int groupPosition, int childPosition) {
                // A tap is ignored while the list animates if settings asks for that. It is
                // ignored in every case while the list is disabled, which showProgress does.
                if (!settings.ignoreClicksWhileBusy() || !recyclerView.isAnimating()) {
                    if (recyclerView.isEnabled()) {
                        selectOrder(adapter.getOrder(position));
                    }
                }
            }
        });


        recyclerView.setAdapter(adapter);
        setupSwipeToBook();
    }

    void setupSwipeToBook() {
        // Swipe right is the only direction and no drag directions are given, so rows are never
        // reordered.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position can be -1 for a row already leaving. getOrder then returns null,
                // and bookOrder only logs.
                Order order = adapter.getOrder(viewHolder.getAdapterPosition());
                bookOrder(order);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * The parent fragment must be a PresentationFragment, or the cast throws ClassCastException.
     */
    public void selectOrder(Order order) {
        ((PresentationFragment) getParentFragment()).onOrderSelected(order);
    }

    /**
     * The booking request is sent by orderId and the reply is passed to onBookingResponse on the
     * same thread.
     */
    void bookOrder(Order order) {
        if (order != null) {
            DummyResponse response = serverConnector.apiService.bookOrder(order.orderId);
            onBookingResponse(order, response);
        } else {
            Logger.log(TAG, "Order already booked");
        }
    }

    public void onBookingResponse(Order order, DummyResponse response) {
        // A null response leaves the order in the store and its notification showing, and puts
        // the swiped row back.
        if (response != null) {
            // Only the store and the notification change here, and the notification id is the
            // orderId cast to int. The row itself is removed by the adapter's removeOrder, which
            // the OrderRemovedEvent handler calls.
            adapter.orderStore.removeOrder(order);
            notificationManager.cancel((int) order.orderId);
        } else {
            // Rebinding the row brings the swiped-out row back into view.
            adapter.notifyItemChanged(adapter.indexOfOrder(order));
        }
    }

    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        // Enabling the list lets the setupList click listener accept taps again.
        recyclerView.setEnabled(true);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // A disabled list makes the setupList click listener drop taps until hideProgress runs.
        recyclerView.setEnabled(false);
    }

    @Override
    public void onActionUnavailable(String errorMessage) {}

    @Override
    public void onBookingSuccess(JSONObject message) {}

    /**
     * Keeps the list at the top only when the user is already there. That means the first visible
     * row is position 0 and its top edge is at 0. If the first visible row is 3, or no view exists
     * for that position, nothing scrolls.
     */
    void scrollToTopIfNeeded() {
        int position = layoutManager.findFirstVisibleItemPosition();
        View view = layoutManager.findViewByPosition(position);

        if (view != null) {
            if (view.getTop() == 0 && position == 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * UDP order messages are not acted on here; the EventBus handlers below update the list.
     */
    @Override
    public void onOrderUpdated(UpdateOrderMessage msg) {}

    @Override
    public void onNewOrder(NewOrderMessage msg) {}

    @Override
    public void onOrderRemoved(RemoveOrderMessage msg) {}

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage msg) {}

    @Override
    public void onUnactiveDriver(String msg) {}

    @Override
    public void onEmptyImei(String msg) {}

    /**
     * EventBus delivers these on the main thread, so the adapter and scroll changes happen on the
     * UI thread. They only arrive between onViewCreated and onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAddedEvent e) {
        adapter.insertOrder(e.getOrder());
        scrollToTopIfNeeded();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderRemovedEvent e) {
        adapter.removeOrder(e.getOrder());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderUpdatedEvent e) {
        adapter.updateOrder(e.getOrder());
    }
}
