/*
 * Robolectric tests for the timeline feed fragment, the confirm dialog and the booking notice
 * shown as an overlay window or a system notification. Each test runs against a bare Activity used
 * only as fragment host, with TestPeers opened before and closed after it. Waiting combines
 * main-looper idling with real sleeps because loads, timers and auto dismiss run on real time;
 * overlays are found through the shadow window manager's view list.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.view.animation.*;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.events.LoadTimelineEvent;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.eurotaxi.views.Circle;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FeedDialogOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestPeers peers;
    private ActivityController<Activity> host;

    @Before
    public void setUp() throws Exception {
        peers = new TestPeers(app);
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        peers.close();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s, and never fails itself; callers assert
     * afterwards, and the final idle runs anything queued after the last check.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    private BindingTwitterFeedFragment addFeed() {
        BindingTwitterFeedFragment feed = new BindingTwitterFeedFragment();
        // commitNow attaches the fragment and builds its view before returning, so the feed can
        // react to events at once.
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        return feed;
    }

    /**
     * Fixed wait for negative checks, where no condition signals that nothing happened: 300 ms of
     * real time, then queued main-thread work runs.
     */
    private static void postLoadAndWait() throws InterruptedException {
        EventBus.getDefault().post(new LoadTimelineEvent());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedLoadsTheEmptyTimelineOnceItsViewExistsAndOnEvent() throws Exception {
        BindingTwitterFeedFragment feed = addFeed();
        // The first adapter appears without any event once the view exists; clearing it below
        // makes the next adapter come from the posted event alone.
        await(() -> feed.getListAdapter() != null);
        assertTrue(feed.getListView().getAdapter() instanceof TweetTimelineListAdapter);

        feed.setListAdapter(null);
        EventBus.getDefault().post(new LoadTimelineEvent());
        await(() -> feed.getListAdapter() != null);
        assertSame(feed.getListAdapter(), feed.getListView().getAdapter());
    }

    @Test
    public void feedLoadsNothingBeforeTwitterIsReadyOrAfterItsViewIsGone() throws Exception {
        // The static flag is set through reflection with a null target; the finally block restores
        // it so later tests see the feed as ready.
        Field ready = App.class.getDeclaredField("twitterReady");
        ready.setAccessible(true);
        ready.set(null, false);
        BindingTwitterFeedFragment feed;
        try {
            feed = addFeed();
            postLoadAndWait();
            assertNull(feed.getListAdapter());
        } finally {
            ready.set(null, true);
        }
        // Detaching removes the fragment's view, after which a load event must leave the adapter
        // null.
        host.get().getFragmentManager().beginTransaction().detach(feed).commitNow();
        postLoadAndWait();
        assertNull(feed.getListAdapter());
    }

    @Test
    public void confirmDialogShowsItsTextsAndEachButtonRunsItsActionThenCloses() {
        List<String> ran = new ArrayList<>();
        // Each round builds a fresh dialog and clicks one button: first confirm, then dismiss.
        for (int button : new int[]{R.id.confirmDialogButton, R.id.dismissDialogButton}) {
            ConfirmDialogFragment fragment = BindingConfirmDialogFragment.builder().setMainText("Cancel the order?")
                    .setConfirmButtonText("Yes").setDismissButtonText("No").build();
            // Each action records whether the dialog was still showing when it ran, so the
            // expected true values prove the action runs before the dialog closes.
            fragment.setConfirmAction(() -> ran.add("yes " + fragment.getDialog().isShowing()))
                    .setDismissAction(() -> ran.add("no " + fragment.getDialog().isShowing()))
                    .show(host.get().getFragmentManager(), "confirm");
            ShadowLooper.idleMainLooper();
            Dialog dialog = fragment.getDialog();
            TextView main = dialog.findViewById(R.id.mainTextView);
            assertEquals("Cancel the order?", main.getText().toString());
            // assertSame holds because FontLoader returns its cached instance for the same path.
            assertSame(FontLoader.getTypeface("fonts/Scada-Regular.ttf", app), main.getTypeface());
            assertEquals("Yes", ((TextView) dialog.findViewById(R.id.confirmDialogButton)).getText());
            assertEquals("No", ((TextView) dialog.findViewById(R.id.dismissDialogButton)).getText());
            assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

            dialog.findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertFalse(fragment.isAdded());
        }
        assertEquals(List.of("yes true", "no true"), ran);
    }

    private List<View> notices() {
        // Notices are the window manager views containing a message text view, so activity windows
        // are excluded.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v.findViewById(R.id.messageTextView) != null).collect(Collectors.toList());
    }

    private static int okColor(View notice) {
        return ((ColorDrawable) notice.findViewById(R.id.ok_in_popup).getBackground()).getColor();
    }

    private static void assertSize(int width, int height, View notice) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) notice.getLayoutParams();
        // Compared as one WxH string so a failure shows both dimensions.
        assertEquals(width + "x" + height, params.width + "x" + params.height);
    }

    @Test
    public void overlayOrSystemNoticeIsShownAndLeavesOnOkOrAfterFourSeconds() throws Exception {
        BookingNotifier notifier = BookingNotifierFactory.getInstance(app);
        // Without overlay permission no window is added and a toast asks for the permission
        // instead.
        notifier.showNotification("Booked", true);
        assertTrue(notices().isEmpty());
        assertEquals(app.getString(R.string.need_overlay_permission_message), ShadowToast.getTextOfLatestToast());
        PendingIntent intent = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // The system-notification overload posts under the given id 7 with the given content
        // intent and text.
        notifier.showNotification(app, "Connection", R.drawable.no_connection_icon, "Lost", intent, 7);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertSame(intent, posted.contentIntent);
        assertEquals("Lost", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowSettings.setCanDrawOverlays(true);
        notifier.showNotification("Booking failed", false);
        ShadowLooper.idleMainLooper();
        View notice = notices().get(0);
        assertEquals("Booking failed", ((TextView) notice.findViewById(R.id.messageTextView)).getText().toString());
        // A false second argument hides the countdown circle and gives the OK button a different
        // colour from the true case below.
        assertEquals(View.GONE, notice.findViewById(R.id.circleTimer).getVisibility());
        assertEquals(0xFFFF9800, okColor(notice));
        assertSize(288, 424, notice); // 320x470 less 5% (16 and 23 px) on each side

        // Switching to landscape qualifiers and broadcasting the configuration change makes the
        // notice resize to the swapped dimensions.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertSize(424, 288, notice);
        notice.findViewById(R.id.ok_in_popup).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(notices().isEmpty());

        Instant shown = Instant.now();
        notifier.showNotification("Booked: Airport", true);
        notice = notices().get(0);
        assertEquals(0xFF4FC3F7, okColor(notice));
        Circle circle = notice.findViewById(R.id.circleTimer);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // The countdown is the first animation started on the circle and lasts 4000 ms.
        Animation countdown = shadowOf(circle).getAnimations().get(0);
        assertEquals(4000, countdown.getDuration());
        // Restarting the animation at time 0 and asking for 2000 ms gives interpolated time 0.5,
        // and the asserted angle is the midpoint 180.
        countdown.reset();
        countdown.setStartTime(0);
        countdown.getTransformation(2000, new Transformation());
        assertEquals(180, circle.getAngle(), 0.01);

        // Auto dismiss runs on real time: the notice must leave and at least 4000 ms must have
        // passed since it was shown.
        await(() -> notices().isEmpty());
        assertTrue(notices().isEmpty());
        assertTrue(Duration.between(shown, Instant.now()).toMillis() >= 4000);

        // A notice shown with auto dismiss and closed by OK, then shown again without it, must
        // still be there after 4.5 s, so the earlier countdown does not close the later showing.
        OverlayNotification again = OverlayNotificationSingleton.create(app);
        again.setMessage("Booked");
        again.setAutoDismiss(true);
        again.show();
        notices().get(0).findViewById(R.id.ok_in_popup).performClick();
        again.setAutoDismiss(false);
        again.show();
        Thread.sleep(4500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, notices().size());
    }
}
