/*
 * Hosts one of two order views, the order queue or the live order list, as a child fragment, and
 * decides which one from the choice stored by PresentationController. Both the button field and
 * the controller field must be set before initViews runs. Each tap flips the stored choice,
 * rebuilds the child and resets the button icon. A selected order is handed to MainActivity to
 * show.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderlist.ThreadSafeOrderProcessingFragment;

/**
 * Holds the order presentation the driver chose, the live order list or the order queue, as a
 * child fragment; the floating button switches between them.
 */
public class BasePresentationFragment extends Fragment {

    FloatingActionButton switchPresentationButton;

    /**
     * Reads and flips the stored presentation choice. Nothing in this class creates it, so it must
     * be set before initViews.
     */
    PresentationController presentationController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presentation_fragment, container, false);
    }

    /**
     * Runs once the button is bound.
     */
    void initViews() {
        // Flipping the stored choice before the refresh makes the refresh build the newly chosen
        // fragment.
        switchPresentationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentationController.switchPresentation();
                refreshPresentation();
            }
        });
        // The first refresh shows whatever choice was stored from an earlier run.
        refreshPresentation();
    }

    /**
     * Shows the chosen presentation as the child fragment, then updates the button.
     */
    public void refreshPresentation() {
        // A fresh child is built on every call, so any state held by the previous child is
        // dropped.
        Fragment child = presentationController.isQueueShown()
                ? new ManagedOrderQueueFragment()
                : new ThreadSafeOrderProcessingFragment();
        // Replacing the child rather than adding one keeps exactly one child in the container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.presentation_child_container, child)
                .commit();
        updatePresentation();
    }

    /**
     * The button shows the presentation a tap switches to.
     */
    public void updatePresentation() {
        // For example, while the queue is shown the list icon appears, because a tap would switch
        // to the list.
        switchPresentationButton.setImageResource(presentationController.isQueueShown()
                ? R.drawable.ic_show_list
                : R.drawable.ic_show_queue);
    }

    public void onOrderSelected(Order order) {
        showOrder(order);
    }

    public void showOrder(Order order) {
        // Assumes the fragment sits in MainActivity. It stores the order's id on the activity and
        // then asks the activity to show the order.
        MainActivity activity = (MainActivity) getActivity();
        activity.orderId = order.orderId;
        activity.showOrder();
    }
}
