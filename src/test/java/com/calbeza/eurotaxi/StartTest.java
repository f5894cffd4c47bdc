/*
 * Launches the main activity under Robolectric and checks three results of startup: the order
 * presenter view exists, the presentation fragment holds a ThreadSafeOrderProcessingFragment in
 * its child container, and OrderService was started.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.orderlist.ThreadSafeOrderProcessingFragment;
import com.calbeza.eurotaxi.service.OrderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheMainScreenAndStartsTheService() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Runs the tasks queued on the main looper, so fragment transactions and service starts
        // posted during setup have happened before the checks.
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.orderPresenter));
        PresentationFragment presentation = (PresentationFragment) activity.getFragmentManager()
                .findFragmentById(R.id.presentation_fragment_container);
        assertNotNull(presentation);
        assertTrue(presentation.getChildFragmentManager().findFragmentById(R.id.presentation_child_container)
                instanceof ThreadSafeOrderProcessingFragment);

        // The first service start the activity recorded; its component names the class that was
        // started.
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(OrderService.class.getName(), started.getComponent().getClassName());
    }
}
