/*
 * End-to-end Robolectric tests of the running OrderService, driven over loopback UDP and a test
 * HTTP peer. JSON order messages are sent to the app's UDP connector. The tests check the
 * acknowledgements the app sends back, the orders held in CachedOrderRepository, the popup windows
 * and ringtone of AppPopupWindowManager, the REST reject and forced-received calls, and the
 * booking flow through TimeChooserActivity_. start builds the peers, the service and the auth
 * token in that order, and stop undoes them. Work runs on background threads and the main looper,
 * so assertions wait through until (which idles the main looper while polling) and recv (which
 * reads the peer socket until the wanted message type arrives).
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.AppConnectionManager;
import com.calbeza.eurotaxi.connector.GzipUtils;
import com.calbeza.eurotaxi.connector.MainThreadUdpConnector;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.events.order.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.orderpopups.AppPopupWindowManager;
import com.calbeza.eurotaxi.orderpopups.OrderNotificationView_;
import com.calbeza.eurotaxi.orderpopups.PopupWindowManager;
import com.calbeza.eurotaxi.service.OrderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Orders in the air: UDP order messages reaching the running service, popups, decline, booking and its results. */
@RunWith(RobolectricTestRunner.class)
public class OrdersInTheAirTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every OrderUpdatedEvent posted while this instance is registered. Tests count it to tell
     * applied updates from dropped or cancelling ones.
     */
    final List<OrderUpdatedEvent> updates = new ArrayList<>();
    TestPeers peers;
    ServiceController<OrderService> service;
    MainThreadUdpConnector udp;
    CachedOrderRepository store;

    @Before
    public void start() throws Exception {
        peers = new TestPeers(app);
        // Each blocking read on the peer socket gives up after one second, so recv and the booking
        // loop regain control to check their own deadlines.
        peers.udp.setSoTimeout(1000);
        // Overlays are allowed so popups can be added as windows; the malformed-packet test turns
        // this off.
        ShadowSettings.setCanDrawOverlays(true);
        // ShadowMediaPlayer needs media info registered for the default notification sound URI
        // before the popup ringtone can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo());
        service = Robolectric.buildService(OrderService.class).create();
        AppConnectionManager.getInstance(app).setAuthToken("t"); // as login does
        udp = MainThreadUdpConnector.getInstance(app);
        // The connector's own token is set as well, since every acknowledgement is expected to
        // carry authToken "t".
        udp.authToken = "t";
        store = CachedOrderRepository.getInstance(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        // Popups are dismissed before the service is destroyed and the peers closed.
        AppPopupWindowManager.getInstance(app).dismissAll();
        service.destroy();
        peers.close();
    }

    @Subscribe
    public void on(OrderUpdatedEvent event) {
        updates.add(event);
    }

    @Test
    public void newOrderIsAcknowledgedStoredAndShownAsPopupWhileTheRingtoneRepeats() throws Exception {
        // Tomorrow is truncated to whole seconds because the date string has second precision, so
        // the parsed arrival time can equal it exactly.
        Date tomorrow = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);
        String when = date(tomorrow);
        send(order(1, 11, "\"route\":[\"A\",\"B\",\"C\",\"D\",\"E\"],\"comment\":\"2 bags\",\"cost\":120,\"tipAmount\":5,"
                + "\"commissionAmount\":1.5,\"preOrderTime\":\"" + when + "\",\"timeOfArrival\":\"" + when + "\""));
        // The acknowledgement echoes the message id (1), not the order id (11), together with the
        // token.
        JSONObject ack = recv("newOrderConfirmation");
        assertEquals("{\"type\":\"newOrderConfirmation\",\"id\":1,\"authToken\":\"t\"}", ack.toString());
        until(() -> popups().size() == 1);
        Order stored = store.findOrderById(11);
        // The comment is appended to the first address, and all five addresses are joined by blank
        // lines.
        assertEquals("A 2 bags\n\nB\n\nC\n\nD\n\nE", stored.route);
        assertEquals(tomorrow, stored.timeOfArrival);
        // The popup shows the first and last address and counts the three in between. Tip and
        // commission are signed with two decimals, and a preorder for tomorrow shows the word
        // tomorrow under its time.
        assertEquals("Other orders waiting: 0|Preorder|" + hhmm(tomorrow) + "\r\ntomorrow|120 UAH|Tip|+5.00 |Commission|-1.50 "
                + "|A, 2 bags|More addresses: 3|E|Take preorder|Decline|", texts(popups().get(0)));
        // The ringtone field is expected to hold a new object after a while, so the sound is
        // restarted while the popup stays open.
        until(() -> ringtone() != null);
        Object ringtone = ringtone();
        until(() -> ringtone() != ringtone);

        // A second order arriving while a popup is shown is stored but gets no popup of its own;
        // the waiting counter goes from 0 to 1.
        send(order(2, 12, "\"route\":[\"X\"]"));
        until(() -> store.findOrderById(12) != null);
        assertEquals(1, popups().size());
        assertTrue(texts(popups().get(0)).startsWith("Other orders waiting: 1|"));
    }

    @Test
    public void declineRejectsOverRestAndShowsTheNextOrder() throws Exception {
        // Order 11's reject succeeds and order 12's fails with 500, so both outcomes of Decline
        // are covered.
        peers.answer("POST /orders/11/reject", 200, "{}");
        peers.answer("POST /orders/12/reject", 500, "{}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with the order's id is posted first, so the test can check that declining
        // order 11 cancels it.
        notifications.notify(11, new Notification());
        Date later = new Date(System.currentTimeMillis() + 3 * 86400000L);
        send(order(1, 11, "\"route\":[\"A\"],\"cost\":50"));
        send(order(2, 12, "\"route\":[\"X\",\"Y\",\"Z\"],\"preOrderTime\":\"" + date(later) + "\""));
        until(() -> store.getOrders().size() == 2);

        // Decline sends a POST with the token in the X-Auth-Token header. After a success the
        // order leaves the store, and the waiting order 12 is shown next.
        click(R.id.orderCancel);
        TestPeers.Request request = peers.nextRequest();
        assertEquals("POST /orders/11/reject t", request.method + " " + request.path + " " + request.header("X-Auth-Token"));
        until(() -> store.findOrderById(11) == null);
        assertEquals(0, shadowOf(notifications).size());
        until(() -> popups().size() == 1 && texts(popups().get(0)).contains("X"));
        // A preorder three days ahead shows its date as dd:MM:yy instead of tomorrow, and an order
        // with no cost shows "by meter".
        assertEquals("Other orders waiting: 0|Preorder|" + hhmm(later) + "\r\n" + new SimpleDateFormat("dd:MM:yy").format(later)
                + "|by meter|X|Y|Z|Take preorder|Decline|", texts(popups().get(0)));

        click(R.id.preorderCancel); // the server fails: the popup closes, the order stays
        assertEquals("/orders/12/reject", peers.nextRequest().path);
        until(() -> popups().isEmpty());
        assertNotNull(store.findOrderById(12));
        // The ringtone is sampled after 300 ms and again 1.5 s later; if it were still repeating
        // it would have been replaced by then.
        Thread.sleep(300);
        Object ringtone = ringtone();
        Thread.sleep(1500);
        assertSame(ringtone, ringtone()); // no popup: the ringtone stopped
    }

    @Test
    public void lessThanTenMinutesBooksWithRetriesAndMakesTheOrderCurrent() throws Exception {
        send(order(1, 21, "\"route\":[\"A\"]"));
        send(order(2, 22, "\"route\":[\"B\"]"));
        until(() -> store.getOrders().size() == 2 && popups().size() == 1);
        // Choosing under ten minutes closes the popup and opens TimeChooserActivity_ with the
        // order id and the option as extras.
        click(R.id.lessThen10Minutes);
        assertTrue(popups().isEmpty());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeChooserActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(21, intent.getLongExtra("orderId", 0));
        assertEquals(ArrivalTimeOption.LESS_THEN_10_MINUTES, intent.getSerializableExtra("arrivalTimeOption"));

        ActivityController<TimeChooserActivity_> chooser = Robolectric.buildActivity(TimeChooserActivity_.class, intent).setup();
        // Setting up the chooser sends the booking at once, with a delivery time of 10 minutes.
        assertEquals("{\"type\":\"orderBooking\",\"deliveryTime\":10,\"id\":21,\"authToken\":\"t\"}", booking());
        assertEquals(21, recv("orderBooking").getLong("id")); // no answer yet: sent again after the initial delay
        // The success notice has its own message id (31), and that id is what the app
        // acknowledges. The chooser then finishes, a toast is shown, and order 21 becomes the
        // current order with status ACCEPTED.
        send("{\"type\":\"bookingSuccessNotification\",\"id\":31,\"orderId\":21}");
        assertEquals(31, recv("bookingResultConfirmation").getLong("id"));
        until(() -> chooser.get().isFinishing());
        assertTrue(ShadowToast.showedToast("Order booked"));
        Order current = OrderService.getInstance().getCurrentOrder();
        assertEquals(21, current.orderId);
        assertEquals(OrderStatus.ACCEPTED, current.status);
    }

    @Test
    public void preorderBooksWithoutTimeAndCustomTimeWithThePickedMinutes() throws Exception {
        // MainActivity_ is running so its listener can show its own toast for actionUnavailable
        // later in this test.
        Robolectric.buildActivity(MainActivity_.class).setup();
        Date today = new Date();
        send(order(1, 41, "\"route\":[\"P\"],\"preOrderTime\":\"" + date(today) + "\""));
        until(() -> popups().size() == 1);
        // A preorder for today shows only its time, with no date line under it.
        assertTrue(texts(popups().get(0)).contains("|Preorder|" + hhmm(today) + "|"));
        click(R.id.preOrderOk);
        assertTrue(popups().isEmpty());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(41, intent.getLongExtra("orderId", 0));
        assertEquals(ArrivalTimeOption.BOOK_PREORDER, intent.getSerializableExtra("arrivalTimeOption"));
        ActivityController<TimeChooserActivity_> chooser = Robolectric.buildActivity(TimeChooserActivity_.class, intent).setup();
        // A preorder booking carries no deliveryTime.
        assertEquals("{\"type\":\"orderBooking\",\"id\":41,\"authToken\":\"t\"}", booking());
        send("{\"type\":\"bookingFailedNotification\",\"id\":32,\"orderId\":41}");
        assertEquals(32, recv("bookingResultConfirmation").getLong("id"));
        until(() -> chooser.get().isFinishing());
        assertTrue(ShadowToast.showedToast("Order is taken by another driver"));
        // A failed booking also shows an overlay notice and removes the order from the store.
        assertEquals("The order was taken by another driver", notice());
        assertNull(store.findOrderById(41));

        ActivityController<TimeChooserActivity_> custom = Robolectric.buildActivity(TimeChooserActivity_.class,
                TimeChooserActivity_.intent(app).orderId(42).arrivalTimeOption(ArrivalTimeOption.CUSTOM_TIME).get()).setup();
        ListView times = custom.get().findViewById(R.id.timeListView);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < times.getCount(); i++) {
            items.add(times.getItemAtPosition(i));
        }
        // The custom list offers 3 and 5, then 10 to 60 in steps of five. Position 3 is therefore
        // 15 minutes, the value expected in the booking.
        assertEquals("[3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60]", items.toString());
        times.performItemClick(null, 3, 3);
        assertEquals("{\"type\":\"orderBooking\",\"deliveryTime\":15,\"id\":42,\"authToken\":\"t\"}", booking());
        // actionUnavailable carries messageId instead of id and is expected to end the chooser
        // with a booking-unavailable toast.
        send("{\"type\":\"actionUnavailable\",\"messageId\":33,\"errorMessage\":\"no\"}");
        until(() -> custom.get().isFinishing());
        assertTrue(ShadowToast.showedToast("Booking is not available now"));
        assertTrue(ShadowToast.showedToast("Action unavailable")); // the main screen, a listener
    }

    @Test
    public void successForAnotherStoredOrderIsAnnouncedWithItsRoute() throws Exception {
        send(order(1, 51, "\"route\":[\"A\",\"B\"]"));
        until(() -> store.findOrderById(51) != null);
        send("{\"type\":\"bookingSuccessNotification\",\"id\":34,\"orderId\":51}");
        assertEquals(34, recv("bookingResultConfirmation").getLong("id"));
        until(() -> notice() != null);
        assertEquals("Order booked: A, B", notice());
        assertEquals(51, OrderService.getInstance().getCurrentOrder().orderId);
    }

    @Test
    public void bookingWithoutAnswerEndsInLostConnection() throws Exception {
        // With no auth token, the chooser is expected to send nothing and still finish with the
        // no-answer toast.
        AppConnectionManager.getInstance(app).clearAuthToken();
        ActivityController<TimeChooserActivity_> chooser = Robolectric.buildActivity(TimeChooserActivity_.class,
                TimeChooserActivity_.intent(app).orderId(61).arrivalTimeOption(ArrivalTimeOption.LESS_THEN_5_MINUTES).get()).setup();
        until(() -> chooser.get().isFinishing());
        assertTrue(ShadowToast.showedToast("No answer from the server"));
        ShadowToast.reset();

        AppConnectionManager.getInstance(app).setAuthToken("t");
        ActivityController<TimeChooserActivity_> waiting = Robolectric.buildActivity(TimeChooserActivity_.class,
                TimeChooserActivity_.intent(app).orderId(62).arrivalTimeOption(ArrivalTimeOption.LESS_THEN_5_MINUTES).get()).setup();
        List<Long> sent = new ArrayList<>();
        // The peer socket is read while the main looper is idled, until the chooser gives up. The
        // send time of every booking for order 62 is recorded.
        while (!waiting.get().isFinishing()) {
            JSONObject m = peers.receive();
            if (m != null && m.getString("type").equals("orderBooking")) {
                assertEquals(62, m.getLong("id")); // nothing was sent for 61
                sent.add(System.currentTimeMillis());
            }
            ShadowLooper.idleMainLooper();
        }
        // 1000, 1500, 2250 ms apart (plus up to 20% each); the count adds each next delay up to 10 s
        assertEquals(4, sent.size());
        // The three gaps add up to at least 1000 + 1500 + 2250 = 4750 ms. The bound of 4600 leaves
        // slack because times are taken when each packet is read.
        assertTrue(sent.get(3) - sent.get(0) >= 4600);
        assertTrue(ShadowToast.showedToast("No answer from the server"));
    }

    @Test
    public void updateChangesTheOrderCancelOrRemovalClosesItsPopupAndForcedOrdersAreReported() throws Exception {
        // All three orders carry the forced tag; only 73 is still shown after the cancel and the
        // removal, so only it is expected to be reported.
        send(order(1, 71, "\"route\":[\"A\"],\"tags\":[\"forced\"]"));
        send(order(2, 72, "\"route\":[\"Second St\"],\"tags\":[\"forced\"]"));
        send(order(5, 73, "\"route\":[\"Third St\"],\"tags\":[\"forced\"]"));
        until(() -> store.getOrders().size() == 3);
        send("{\"type\":\"orderUpdate\",\"id\":3,\"orderId\":71,\"route\":[\"A2\",\"C\"],\"comment\":\"new\"}");
        assertEquals(3, recv("updateOrderConfirmation").getLong("id"));
        until(() -> updates.size() == 1);
        // The update changes the stored object in place, so the event carries the same instance
        // the store returns.
        assertSame(store.findOrderById(71), updates.get(0).getOrder());
        assertEquals("A2\n\nC new", updates.get(0).getOrder().route + " " + updates.get(0).getOrder().comment);

        send("{\"type\":\"orderUpdate\",\"id\":6,\"orderId\":71,\"status\":\"cancelled\"}"); // before the forced-received delay
        assertEquals(6, recv("updateOrderConfirmation").getLong("id"));
        // Cancelling 71 removes it from the store and closes its popup, and 72 is shown next. The
        // update list stays at one, so a cancel posts no OrderUpdatedEvent.
        until(() -> popups().size() == 1 && texts(popups().get(0)).contains("Second St"));
        assertTrue(texts(popups().get(0)).startsWith("Other orders waiting: 1|"));
        assertNull(store.findOrderById(71));
        assertEquals(1, updates.size());

        // A removal message is acknowledged with removeOrderConfirmation and likewise closes the
        // popup, bringing up 73.
        send("{\"type\":\"orderRemoval\",\"id\":4,\"orderId\":72}");
        assertEquals(4, recv("removeOrderConfirmation").getLong("id"));
        until(() -> popups().size() == 1 && texts(popups().get(0)).contains("Third St"));
        assertTrue(texts(popups().get(0)).startsWith("Other orders waiting: 0|"));
        assertNull(store.findOrderById(72));
        long shown = System.currentTimeMillis();
        // 10 s after order 73 showed it is reported
        peers.answer("PATCH /orders/73/forcedReceived", 200, "{}");
        TestPeers.Request reported = peers.requests.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("PATCH /orders/73/forcedReceived t", reported.method + " " + reported.path + " " + reported.header("X-Auth-Token"));
        assertTrue(System.currentTimeMillis() - shown >= 9500);
        // The test also expects nothing logged under ApplicationConfig's tag during the run.
        assertTrue(ShadowLog.getLogsForTag(ApplicationConfig.class.getCanonicalName()).isEmpty());
    }

    @Test
    public void everyCopyIsAcknowledgedButDuplicatesAndStaleVersionsAreDropped() throws Exception {
        // The new order's message id is 10; later updates are compared with it by message id.
        send(order(10, 81, "\"route\":[\"A\"]"));
        until(() -> store.findOrderById(81) != null);
        for (String m : new String[]{"12,\"comment\":\"u12\"", "12,\"comment\":\"dup\"", "11,\"comment\":\"old\"", "13,\"comment\":\"u13\""}) {
            send("{\"type\":\"orderUpdate\",\"orderId\":81,\"route\":[\"A\"],\"id\":" + m + "}");
        }
        List<Long> acks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            acks.add(recv("updateOrderConfirmation").getLong("id"));
        }
        // Every copy is acknowledged, including the duplicate 12 and the older 11, so four
        // acknowledgements arrive in any order.
        assertEquals("[11, 12, 12, 13]", acks.stream().sorted().collect(Collectors.toList()).toString());
        until(() -> "u13".equals(store.findOrderById(81).comment));
        // Only 12 and 13 are applied: the repeated 12 and the stale 11 change nothing and post no
        // event.
        assertEquals(2, updates.size());
    }

    @Test
    public void foreignUnknownAndMalformedPacketsAreIgnoredAndPlainOnesRead() throws Exception {
        // An unknown type, broken JSON and a message without a type must all be ignored without
        // stopping the receiver.
        for (String m : new String[]{"{\"type\":\"hello\",\"id\":21}", "{not json", "{\"id\":22}"}) {
            send(m);
        }
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            byte[] data = GzipUtils.compress(order(20, 91, "\"route\":[\"F\"]"));
            other.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), appPort()));
        }
        ShadowSettings.setCanDrawOverlays(false);
        // This packet is not compressed and is still read; overlays are off by now, so the order
        // is stored but gets no popup.
        byte[] plain = order(23, 92, "\"route\":[\"G\"]").getBytes();
        peers.udp.send(new DatagramPacket(plain, plain.length, InetAddress.getLoopbackAddress(), appPort()));
        assertEquals(23, recv("newOrderConfirmation").getLong("id"));
        until(() -> store.findOrderById(92) != null);
        // The main looper is idled once more so that a popup posted there would already be
        // visible.
        ShadowLooper.idleMainLooper();
        assertTrue(popups().isEmpty()); // no overlay permission: stored, not shown
        assertNull(store.findOrderById(91));
    }

    @Test
    public void theServiceStartedAgainReceivesTheNextOrder() throws Exception {
        service.destroy(); // the old receive thread must not take the packet and drop it
        // A fresh service must own the receive path, so the next order is acknowledged and stored.
        service = Robolectric.buildService(OrderService.class).create();
        send(order(1, 11, "\"route\":[\"A\"]"));
        assertEquals(1, recv("newOrderConfirmation").getLong("id"));
        until(() -> store.findOrderById(11) != null);
    }

    // ---- helpers

    static String order(long id, long orderId, String fields) {
        // An empty tags array is added unless the fields already carry tags, so the JSON never
        // holds the key twice.
        return "{\"type\":\"newOrderSending\",\"id\":" + id + ",\"orderId\":" + orderId
                + (fields.contains("tags") ? "," : ",\"tags\":[],") + fields + "}";
    }

    /** The booking the app sent, without its running message number. */
    String booking() throws Exception {
        JSONObject m = recv("orderBooking");
        m.remove("messageId");
        return m.toString();
    }

    static String date(Date date) {
        // Locale.US keeps the day and month names in English whatever the default locale. The
        // pattern has second precision and a time-zone name.
        return new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.US).format(date);
    }

    static String hhmm(Date date) {
        // Uses the default locale and zone, as the popup's time is expected to.
        return new SimpleDateFormat("HH:mm").format(date);
    }

    void send(String json) throws Exception {
        peers.send(udp, json);
    }

    int appPort() throws Exception {
        // Reads the connector's private socket by reflection to learn the port the app listens on,
        // so raw packets can be addressed to it.
        return ((DatagramSocket) TestPeers.field(UdpConnector.class, "socket").get(udp)).getLocalPort();
    }

    /** The next message of this type the app sent (keep-alives and others skipped), or null. */
    JSONObject recv(String type) throws Exception {
        // The 20 s deadline is checked only between reads. With the one-second socket timeout, the
        // wait can run up to about a second past it. Messages of other types read meanwhile are
        // lost to later calls.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            JSONObject m = peers.receive();
            if (m != null && m.getString("type").equals(type)) {
                return m;
            }
        }
        return null;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 60 s. Each pass idles the main looper so posted UI work
        // runs, then sleeps 20 ms to let the service threads move on.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    List<View> windows() {
        // Every view currently added to the window manager, taken from Robolectric's shadow.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    List<View> popups() {
        // Only order popups are kept; notices and other overlay windows are left out.
        return windows().stream().filter(v -> v instanceof OrderNotificationView_).collect(Collectors.toList());
    }

    /** The text of the overlay notice, or null. */
    String notice() {
        // Returns the text of the first window that has a messageTextView, whatever the other
        // windows hold.
        for (View window : windows()) {
            TextView text = window.findViewById(R.id.messageTextView);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    void click(int id) {
        // Always clicks inside the first popup, then idles the main looper so work posted by the
        // click handler has run before the test continues.
        popups().get(0).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    Object ringtone() {
        try {
            // Reads the private ringtone field of the popup manager singleton; a reflection
            // failure becomes an AssertionError so the test fails.
            return TestPeers.field(PopupWindowManager.class, "ringtone").get(AppPopupWindowManager.getInstance(app));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String texts(View view) {
        // Hidden views and everything under them add nothing. Each visible TextView adds its text
        // plus "|", and groups add their children depth-first, giving strings such as "Decline|".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
