/*
 * Robolectric tests driving the real screens against TestPeers, which answers HTTP requests and
 * delivers UDP messages. Orders are put straight into the cached repository, screens are built
 * through start so tearDown can destroy every one still alive, and runService builds the service
 * the main screen asked for so UDP messages get handled. Timing mixes looper idling with real
 * sleeps because replies arrive on other threads.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionChecker;
import com.calbeza.eurotaxi.connector.ConnectionChecker;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.events.order.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderlist.ThreadSafeOrderProcessingFragment;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The order screens: main screen, presentation switch, live list, queue, order details. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    OrderRepository store;
    /**
     * Every built activity controller, in start order; savedState and several tests index into it.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    TestPeers peers;
    /**
     * Set only by runService, so tearDown destroys it only when a test built it.
     */
    ServiceController<OrderService> service;

    @Before
    public void setUp() throws Exception {
        peers = new TestPeers(app);
        store = CachedOrderRepository.getInstance(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (service != null) service.destroy();
        peers.close();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through to resumed and visible; the 300 ms idle then lets
        // posted layout and loading work run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        idle(300);
        return c.get();
    }

    MainActivity_ main() {
        return start(MainActivity_.class, null);
    }

    /** Runs the service (the one the main screen asked for, if any), so UDP messages reach the app. */
    OrderService runService() {
        // The service is created but no start command is sent; the intent is the one the activity
        // recorded, or null if none was started.
        service = Robolectric.buildService(OrderService.class, shadowOf(app).getNextStartedService()).create();
        return service.get();
    }

    void udp(String json) throws Exception {
        peers.send(MainThreadUdpConnector.getInstance(app), json);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 10 ms looper time plus a 20 ms real sleep, about 9 s, then fails if
        // the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Order order(long id, BigDecimal cost, BigDecimal tip, Date time, String... route) {
        Order o = new Order();
        o.orderId = id;
        o.cost = cost;
        o.tipAmount = tip;
        o.timeOfArrival = time;
        o.extendedRoute = route;
        return o;
    }

    Order stored(long id, long receivedAt) {
        // Cost ten, no tip or arrival time, and one route entry "Street <id>" that tests look for
        // in row text.
        Order o = order(id, BigDecimal.TEN, null, null, "Street " + id);
        store.addOrder(o);
        // receiveTime is set after the order is added, on the same object, and decides which
        // orders the tests expect first in the list.
        o.receiveTime = new Date(receivedAt);
        return o;
    }

    static Date noon(int daysFromToday) {
        // Today's date at 12:00 moved by the given number of days; seconds and milliseconds are
        // left from the current time. Example: noon(1) is tomorrow at 12:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTime();
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Appends the text of every visible TextView, buttons included, followed by a bar, depth
        // first; a row gives e.g. "12:00|by meter|+7 UAH|A|".
        String out = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    static Fragment child(Activity a) {
        // Two-level lookup: the fragment in the outer container, then its child fragment; throws a
        // NullPointerException if no outer fragment is present.
        return a.getFragmentManager().findFragmentById(R.id.presentation_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.presentation_child_container);
    }

    static Order presented(Activity a) {
        return ((OrderPresenter) a.findViewById(R.id.orderPresenter)).getOrder();
    }

    /** A finger moved right across the row, as the driver swipes it, the list drawn at each move. */
    static void swipeRight(RecyclerView list, int row) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each a tenth of the width further, with the list drawn after
            // each; with width 480 they reach x = 53, 101, ... 485, then the finger lifts at the
            // right edge.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 5 + list.getWidth() * i / 10f, y, 0));
            list.draw(canvas);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // A second of looper time lets the swipe's settling animation and any resulting work
        // finish.
        idle(1000);
    }

    // ---- 1. main screen

    @Test
    public void mainScreenPresentsTheChosenOrderAndToastsAnUnavailableAction() throws Exception {
        stored(7, 1000);
        MainActivity_ a = main();
        runService();
        assertTrue(child(a) instanceof ThreadSafeOrderProcessingFragment);
        // orderId is set directly and showOrder called to select order 7 without a tap.
        a.orderId = 7;
        a.showOrder();
        assertEquals(7, presented(a).orderId);
        assertTrue(texts(a.findViewById(R.id.orderPresenter)).contains("Street 7"));
        // The service built above handles this UDP message, and the expected toast text differs
        // from the message's own error text.
        udp("{\"type\":\"actionUnavailable\",\"messageId\":1,\"errorMessage\":\"Finish order 3 first\"}");
        await(() -> ShadowToast.showedToast("Action unavailable"));
        assertTrue(savedState(0).containsKey("android:viewHierarchyState"));
    }

    Bundle savedState(int screen) {
        Bundle saved = new Bundle();
        screens.get(screen).saveInstanceState(saved);
        return saved;
    }

    @Test
    public void backPressWaitsForResumeIsIgnoredWhenBlockedAndOtherwiseStopsTheService() {
        MainActivity_ a = main();
        OrderService s = runService();
        // While backPressBlocked is set, a back press leaves the activity open.
        a.backPressBlocked = true;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.backPressBlocked = false;
        ActivityController<?> c = screens.get(0);
        // backPressWhenResumed called while paused must wait: the activity finishes only on the
        // later resume, and the service then stops itself.
        c.pause();
        a.backPressWhenResumed();
        assertFalse(a.isFinishing());
        c.resume();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void popupsAreDismissedOnResumeAndDisabledOnPause() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        main();
        runService();
        // Counted before the message, since other windows may already be present.
        int before = windows();
        udp("{\"type\":\"newOrderSending\",\"id\":5,\"orderId\":9,\"route\":[\"Airport\"],\"tags\":[]}");
        await(() -> windows() == before + 1);
        // Pausing disables the popup manager; resuming enables it again and removes the popup
        // window the message added.
        screens.get(0).pause();
        assertFalse(AppPopupWindowManager.getInstance(app).enabled);
        screens.get(0).resume();
        assertTrue(AppPopupWindowManager.getInstance(app).enabled);
        assertEquals(before, windows());
    }

    int windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    // ---- 2. presentation switch

    @Test
    public void switchButtonTogglesListAndQueueAndTheChoiceSurvivesARestart() {
        MainActivity_ a = main();
        // The choice is stored as "queue" or "list" in AppSettings, and a freshly built main
        // screen reads it back.
        a.findViewById(R.id.switch_presentation_button).performClick();
        idle(300);
        assertTrue(child(a) instanceof ManagedOrderQueueFragment);
        assertEquals("queue", new AppSettings(app).getPreferredOrdersPresentation().get());
        screens.get(0).pause().stop().destroy();
        MainActivity_ b = main();
        assertTrue(child(b) instanceof ManagedOrderQueueFragment);
        b.findViewById(R.id.switch_presentation_button).performClick();
        idle(300);
        assertTrue(child(b) instanceof ThreadSafeOrderProcessingFragment);
        assertEquals("list", new AppSettings(app).getPreferredOrdersPresentation().get());
    }

    // ---- 3. live list

    @Test
    public void liveListShowsNewestFirstSelectsOnTapAndBooksOnSwipe() throws Exception {
        stored(1, 1000);
        // Order 2 has the later receive time, so it is the first row.
        stored(2, 2000);
        peers.answer("POST /orders/2/book", 200, "{}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the order id beforehand; a successful booking must clear
        // it.
        notifications.notify(2, new Notification());
        MainActivity_ a = main();
        RecyclerView list = a.findViewById(R.id.orderRecyclerView);
        assertEquals(2, list.getAdapter().getItemId(0));
        list.getChildAt(0).performClick();
        assertEquals(2, presented(a).orderId);
        swipeRight(list, 0);
        TestPeers.Request book = peers.nextRequest();
        assertEquals("POST /orders/2/book", book.method + " " + book.path);
        // Booking removes the order from the store and from the list once the reply arrives.
        await(() -> store.findOrderById(2) == null && list.getAdapter().getItemCount() == 1);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aRefusedBookingLeavesTheOrderStored() throws Exception {
        stored(3, 1000);
        // A 409 reply leaves the order stored and listed, and the swiped row slides back to
        // translation 0.
        peers.answer("POST /orders/3/book", 409, "{\"message\":\"taken\"}");
        RecyclerView list = main().findViewById(R.id.orderRecyclerView);
        swipeRight(list, 0);
        assertNotNull(peers.nextRequest());
        idle(500);
        assertNotNull(store.findOrderById(3));
        assertEquals(1, list.getAdapter().getItemCount());
        await(() -> list.getChildAt(0).getTranslationX() == 0);
    }

    @Test
    public void listFollowsOrderEventsAndScrollsToANewOrderOnlyWhenAtTheTop() {
        for (int i = 1; i <= 8; i++) stored(i, i * 1000);
        MainActivity_ a = main();
        RecyclerView list = a.findViewById(R.id.orderRecyclerView);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // At the top, a new order appears at position 0 and the list stays scrolled to it.
        stored(20, 20000);
        idle(1000);
        assertEquals(20, list.getAdapter().getItemId(0));
        assertEquals(0, layout.findFirstVisibleItemPosition());
        list.scrollToPosition(5);
        idle(300);
        int first = layout.findFirstVisibleItemPosition();
        // Scrolled away from the top, a new order shifts the first visible position by one, so the
        // rows in view stay in place.
        stored(21, 21000);
        idle(1000);
        assertEquals(21, list.getAdapter().getItemId(0));
        assertEquals(first + 1, layout.findFirstVisibleItemPosition());
        // Removing order 20 leaves 21 and 1 to 8, nine rows, with order 8 second.
        store.removeOrder(store.findOrderById(20));
        idle(1000);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(8, list.getAdapter().getItemId(1));
        Order changed = order(8, BigDecimal.ONE, null, null, "Changed St");
        // An update event replaces the row's text in place without moving it.
        EventBus.getDefault().post(new OrderUpdatedEvent(changed));
        idle(1000);
        list.scrollToPosition(0);
        idle(300);
        assertEquals(8, list.getAdapter().getItemId(1));
        assertTrue(texts(list.getChildAt(1)).contains("Changed St"));
        Fragment shown = child(a);
        // While detached the fragment misses order 30's arrival; after attach it must still show
        // that order first.
        shown.getFragmentManager().beginTransaction().detach(shown).commitNow();
        stored(30, 30000);
        shown.getFragmentManager().beginTransaction().attach(shown).commitNow();
        idle(1000);
        assertEquals(30, ((RecyclerView) a.findViewById(R.id.orderRecyclerView)).getAdapter().getItemId(0));
    }

    @Test
    public void tapsAreIgnoredWhileTheListAnimates() {
        stored(1, 1000);
        MainActivity_ a = main();
        RecyclerView list = a.findViewById(R.id.orderRecyclerView);
        stored(2, 2000);
        // Runs main-looper tasks one at a time, at most 20, until the insert animation starts.
        for (int i = 0; i < 20 && !list.isAnimating(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(list.isAnimating());
        // A tap during the animation selects nothing; after a second of idling the same tap
        // selects order 2.
        list.getChildAt(0).performClick();
        assertNull(presented(a));
        idle(1000);
        list.getChildAt(0).performClick();
        assertEquals(2, presented(a).orderId);
    }

    // ---- 4. queue

    MainActivity_ queue() {
        // The preference is written before main() so the screen opens in queue mode.
        new AppSettings(app).edit().setPreferredOrdersPresentation().put("queue").apply();
        return main();
    }

    static String header(String prefix, Date d) {
        // Day, full month name and year in the default locale, upper-cased, after the given
        // prefix.
        return prefix + new SimpleDateFormat("dd MMMM yyyy").format(d).toUpperCase();
    }

    @Test
    public void queueLoadsSortsUnderDayHeadersAndOpensAnOrder() throws Exception {
        // Four free orders: 1 tomorrow, 2 today, 3 SOS in three days, 4 without arrival time. The
        // expected list puts the SOS group first with order 4 under it, then the Today and
        // Tomorrow headers, seven rows in all; position 4 is order 2.
        peers.answer("GET /orders/free", 200, "[{\"orderId\":1,\"status\":\"free\",\"arrivalTime\":" + noon(1).getTime()
                + "},{\"orderId\":2,\"status\":\"free\",\"arrivalTime\":" + noon(0).getTime()
                + "},{\"orderId\":3,\"status\":\"free\",\"isSos\":true,\"arrivalTime\":" + noon(3).getTime()
                + "},{\"orderId\":4,\"status\":\"free\"}]");
        ListView list = queue().findViewById(R.id.listView);
        assertEquals("/orders/free", peers.nextRequest().path);
        await(() -> list.getAdapter().getCount() == 7);
        Object[] want = {header("", noon(3)), 3L, 4L, header("Today - ", noon(0)), 2L, header("Tomorrow - ", noon(1)), 1L};
        for (int i = 0; i < want.length; i++) {
            Object item = list.getAdapter().getItem(i);
            assertEquals(want[i], item instanceof Order ? (Object) ((Order) item).orderId : item);
        }
        // Clicking records an activity start whose intent carries the order as a parcelable extra.
        list.performItemClick(null, 4, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderDetailsActivity_.class.getName(), details.getComponent().getClassName());
        assertEquals(2, ((Order) details.getParcelableExtra("order")).orderId);
    }

    @Test
    public void aNullEntryShowsTheLoadingErrorAndAnEmptyQueue() throws Exception {
        // A null entry in the array rejects the whole reply: an error toast and no rows, not even
        // order 1.
        peers.answer("GET /orders/free", 200, "[{\"orderId\":1,\"status\":\"free\"},null]");
        ListView list = queue().findViewById(R.id.listView);
        await(() -> ShadowToast.showedToast("Could not load the orders"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tappingTheCurrentOrderOnlyToasts() throws Exception {
        peers.answer("GET /orders/free", 200, "[{\"orderId\":5,\"status\":\"free\"}]");
        stored(5, 1000);
        ListView list = queue().findViewById(R.id.listView);
        OrderService s = runService();
        // A booking success message makes order 5 the service's current order; tapping its row
        // then toasts and starts no details screen.
        udp("{\"type\":\"bookingSuccessNotification\",\"id\":8,\"orderId\":5}");
        await(() -> s.getCurrentOrder() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertTrue(ShadowToast.showedToast("This is your current order"));
        assertFalse(String.valueOf(shadowOf(app).getNextStartedActivity()).contains("OrderDetails"));
    }

    @Test
    public void anUpdateReplacesItsRowInPlaceAndACancellationReloads() throws Exception {
        peers.answer("GET /orders/free", 200, "[{\"orderId\":1,\"status\":\"free\",\"cost\":10},{\"orderId\":2,\"status\":\"free\"}]");
        ListView list = queue().findViewById(R.id.listView);
        runService();
        // Two requests are drained so the later check that no request was made starts from an
        // empty queue.
        peers.nextRequest();
        peers.nextRequest();
        await(() -> list.getAdapter().getCount() == 2);
        // Half a second of real time lets any late reply settle before the updates are sent.
        Thread.sleep(500);
        idle(100);
        // An update with status free replaces order 1's row with cost 99 without any new request,
        // while the cancellation below makes the queue send one.
        udp("{\"type\":\"orderUpdate\",\"id\":20,\"orderId\":1,\"status\":\"free\",\"cost\":99}");
        await(() -> new BigDecimal(99).equals(((Order) list.getAdapter().getItem(0)).cost));
        assertTrue(peers.requests.isEmpty());
        udp("{\"type\":\"orderUpdate\",\"id\":21,\"orderId\":2,\"status\":\"cancelled\"}");
        await(() -> !peers.requests.isEmpty());
    }

    // ---- 5. order details

    @Test
    public void detailsShowTheOrderToastAnUnavailableActionAndCloseOnBack() throws Exception {
        // Cost 100 plus tip 15 shows as 115 UAH; the comment follows the first route entry after a
        // space, and the time is followed by \r\n and (tomorrow).
        Order o = order(4, new BigDecimal(100), new BigDecimal(15), noon(1), "Soborna St, 1", "Airport");
        o.comment = "2 bags";
        runService();
        OrderDetailsActivity_ d = start(OrderDetailsActivity_.class, OrderDetailsActivity_.intent(app).order(o).get());
        assertEquals("12:00\r\n(tomorrow)|115 UAH|Soborna St, 1 2 bags|Airport|", texts(d.findViewById(R.id.orderPresenter)));
        udp("{\"type\":\"actionUnavailable\",\"messageId\":2,\"errorMessage\":\"x\"}");
        await(() -> ShadowToast.showedToast("Action unavailable"));
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertTrue(savedState(0).containsKey("android:viewHierarchyState"));
        screens.get(0).pause().stop().destroy();
        // Listener lists are read through reflection to check the destroyed activity is in
        // neither.
        assertFalse(((List<?>) TestPeers.field(ApplicationConfig.class, "listeners").get(ApplicationConfigFactory.getInstance(app))).contains(d));
        assertFalse(((List<?>) TestPeers.field(ConnectionChecker.class, "listeners").get(AppConnectionChecker.getInstance(app))).contains(d));
    }

    @Test
    public void upAndBackAreIgnoredWhileBackPressIsDisabled() {
        Intent intent = OrderDetailsActivity_.intent(app).order(order(4, null, null, null, "A")).get();
        OrderDetailsActivity_ d = start(OrderDetailsActivity_.class, intent);
        // With backPressEnabled false both back and the home menu item are ignored; once it is
        // true, home finishes the activity.
        d.backPressEnabled = false;
        d.onBackPressed();
        shadowOf(d).clickMenuItem(android.R.id.home);
        assertFalse(d.isFinishing());
        d.backPressEnabled = true;
        shadowOf(d).clickMenuItem(android.R.id.home);
        assertTrue(d.isFinishing());
    }

    @Test
    public void orderRowFoldsTheTipIntoThePriceOrShowsItBesideTheMeterAndMarksSos() {
        OrderItemView row = OrderItemViewInflated.create(app, false, true, true);
        // No cost with a tip shows "by meter" and the tip separately; today's order shows its time
        // alone.
        row.setOrder(order(1, null, new BigDecimal(7), noon(0), "A"));
        assertEquals("12:00|by meter|+7 UAH|A|", texts(row));
        Order sos = order(2, new BigDecimal(50), null, noon(5), "B");
        sos.isSos = true;
        sos.callSign = "101";
        // An SOS order on another day shows the time, \r\n and the date as dd:MM:yy, and SOS with
        // the call sign instead of a price.
        row.setOrder(sos);
        String day = new SimpleDateFormat("dd:MM:yy").format(noon(5));
        assertEquals("12:00\r\n" + day + "|SOS\n101|B|", texts(row));
        // This row, built with the last flag false and given an order without time, shows only the
        // route.
        OrderItemView noPrice = OrderItemViewInflated.create(app, false, true, false);
        noPrice.setOrder(order(3, BigDecimal.TEN, null, null, "C"));
        assertEquals("C|", texts(noPrice));
    }
}
