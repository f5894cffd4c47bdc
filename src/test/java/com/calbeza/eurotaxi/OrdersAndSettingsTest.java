/*
 * Robolectric tests for several model and helper pieces: how server update messages become Order
 * objects, how the cached order store keeps one order per id and posts add and remove events, and
 * how orders update, survive a Parcel and sort. Further tests cover report-reason store queries,
 * the settings migration and the permission helper. Each test gets fresh TestPeers, closed after
 * it even when it fails. The two subscribers record events only while a test has registered this
 * instance on the default EventBus.
 */
package com.calbeza.eurotaxi;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Parcel;
import android.provider.Settings;

import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.order.*;
import com.calbeza.eurotaxi.model.*;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.math.BigDecimal;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class OrdersAndSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the subscribers in delivery order, as "added N" or "removed N", so a test can
     * compare the whole event sequence with one list.
     */
    private final List<String> events = new ArrayList<>();
    private TestPeers peers;

    @Before
    public void setUp() throws Exception {
        peers = new TestPeers(app);
    }

    @After
    public void tearDown() {
        peers.close();
    }

    @Subscribe
    public void on(OrderAddedEvent e) {
        // Only the order id is kept, so the expected list does not depend on other Order fields.
        events.add("added " + e.getOrder().orderId);
    }

    @Subscribe
    public void on(OrderRemovedEvent e) {
        events.add("removed " + e.getOrder().orderId);
    }

    /**
     * Every message carries order id 42, a two-address route and an arrival time of 1000 ms. A
     * null cost string leaves the cost null instead of failing in the BigDecimal parse.
     */
    private static UpdateOrderMessage message(String status, String cost, Date preOrder) {
        UpdateOrderMessage m = new UpdateOrderMessage();
        m.orderId = 42;
        m.status = status;
        m.cost = cost == null ? null : new BigDecimal(cost);
        m.route = new String[]{"Soborna St, 1", "Airport"};
        m.arrivalTime = new Date(1000);
        m.preOrderTime = preOrder;
        return m;
    }

    /**
     * Uses a cost of 120 and no preorder time, so the order keeps the message's arrival time of
     * 1000 ms.
     */
    private Order order(String status) {
        return Order.fromDummyClassForOrders(message(status, "120", null), app);
    }

    /**
     * Builds an Order by hand, with no message. A null arrival gives a null timeOfArrival, which
     * the sorting test relies on; the store calls use it only for its id.
     */
    private static Order order(long id, boolean sos, Long arrival) {
        Order o = new Order();
        o.orderId = id;
        o.isSos = sos;
        o.timeOfArrival = arrival == null ? null : new Date(arrival);
        return o;
    }

    @Test
    public void serverMessagesBecomeOrdersAndTheStoreKeepsThemUnique() {
        // With a preorder time of 5000 ms, the test expects timeOfArrival to come from it rather
        // than from arrivalTime (1000). It also expects the route entries to be joined by a blank
        // line.
        Order order = Order.fromDummyClassForOrders(message("landed", "0.00", new Date(5000)), app);
        assertEquals(OrderStatus.LANDED, order.status); // the counter is not forced
        assertEquals("Soborna St, 1\n\nAirport", order.route);
        assertEquals(5000, order.timeOfArrival.getTime());

        // Registering only here, and unregistering in finally, keeps this instance off the bus if
        // an assertion fails.
        EventBus.getDefault().register(this);
        OrderRepository store = CachedOrderRepository.getInstance(app);
        try {
            assertTrue(store.addOrder(order));
            // A different Order object with the same id 42 is refused, so the store checks
            // uniqueness by id, not by identity.
            assertFalse(store.addOrder(order(42, false, null)));
            assertNotNull(order.receiveTime);
            assertSame(order, store.findOrderById(42));
            assertNotNull(store.removeOrder(order(42, false, null)));
            assertNull(store.removeOrderById(42));
            assertTrue(store.addOrder(order(7, false, null)));
            assertNotNull(store.removeOrderById(7));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(store.getOrders().isEmpty());
        // The refused duplicate and the failed removal post no events, so exactly two add/remove
        // pairs are recorded.
        assertEquals(List.of("added 42", "removed 42", "added 7", "removed 7"), events);
    }

    @Test
    public void orderStatusesUpdatesParcelsAndSorting() {
        // Status strings map as "accepted" to CONFIRMED and "arrived" to ARRIVED; an unrecognised
        // "new" leaves the status null.
        assertEquals(OrderStatus.CONFIRMED, order("accepted").status);
        assertEquals(OrderStatus.ARRIVED, order("arrived").status);
        assertNull(order("new").status);
        Order order = order("landed");
        assertEquals(OrderStatus.LANDED, order.status);
        assertEquals(1000, order.timeOfArrival.getTime());

        // The update carries another id, no route and a preorder time of 9000. The test expects
        // route and phone fall-back texts and the new time, while the id and the LANDED status
        // stay.
        UpdateOrderMessage update = message("arrived", "99", new Date(9000));
        update.orderId = 1;
        update.route = null;
        order.updateFromMessage(update, app);
        assertEquals("No data", order.route);
        assertEquals("Unknown phone", order.phone);
        assertEquals(9000, order.timeOfArrival.getTime());
        assertEquals(List.of(42L, OrderStatus.LANDED), List.of(order.orderId, order.status));

        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // The read position must be rewound after writing, or createFromParcel would start at the
        // end of the data.
        parcel.setDataPosition(0);
        Order back = Order.CREATOR.createFromParcel(parcel);
        assertEquals(List.of(42L, order.timeOfArrival, OrderStatus.LANDED, new BigDecimal("120")),
                List.of(back.orderId, back.timeOfArrival, back.status, back.cost));

        // Expected order 3, 2, 4, 1: the sos order 3 comes first, then order 2 with no arrival
        // time, then arrival times ascending, with 2000 for order 4 before 3000 for order 1.
        List<Order> orders = new ArrayList<>(List.of(order(1, false, 3000L), order(2, false, null),
                order(3, true, 9000L), order(4, false, 2000L)));
        Collections.sort(orders);
        assertArrayEquals(new long[]{3, 2, 4, 1}, orders.stream().mapToLong(o -> o.orderId).toArray());
        // Receive times 0..3 follow the sorted order 3, 2, 4, 1, so order 1 gets the latest time
        // (3) and comes first when sorted descending.
        for (int i = 0; i < 4; i++) orders.get(i).receiveTime = new Date(i);
        orders.sort(Order.Comparators.RECEIVE_TIME_DESC);
        assertEquals(1, orders.get(0).orderId);
    }

    @Test
    public void reportReasonStoreQueries() {
        // The store is a process-wide singleton, so the test ends with clearReasons to leave it
        // empty.
        ReportReasonStore store = ReportReasonStoreSingleton.getInstance(app);
        ReportReason reason = new ReportReason(1, "Damage");
        PhotoType front = new PhotoType("front", "Front"), back = new PhotoType("back", "Back");
        front.setLocalPath("/photos/front.jpg");
        // An empty path counts as no local path, so only the front photo type is expected back.
        back.setLocalPath("");
        reason.getPhotoTypeList().addAll(List.of(front, back, new PhotoType("side", "Side")));
        store.getReportReasons().add(reason);

        assertEquals(3, store.getAllPhotoTypes().size());
        assertEquals(List.of(front), store.getPhotoTypesWithLocalPath());
        assertSame(back, store.findPhotoType("back"));
        assertNull(store.findPhotoType("roof"));
        store.clearReasons();
        assertTrue(store.getReportReasons().isEmpty());
        // clearReasons also empties the photo list of each reason it held.
        assertTrue(reason.getPhotoTypeList().isEmpty());
    }

    @Test
    public void migrationRemovesBothPortsWhenOneHasTheWrongType() {
        AppSettings settings = new AppSettings(app);
        // On first run, the stored ports are expected to equal those of the running test peers.
        Migration.run(app);
        assertEquals(peers.http.getAddress().getPort(), (int) settings.getHttpPort().get());
        assertEquals(peers.udp.getLocalPort(), (int) settings.getUdpPort().get());

        // Only httpPort is rewritten with the wrong type (a long), yet the next run is expected to
        // remove both port keys.
        settings.getSharedPreferences().edit().putLong("httpPort", 8080L).commit();
        Migration.run(app);
        assertFalse(settings.getSharedPreferences().contains("httpPort"));
        assertFalse(settings.getSharedPreferences().contains("udpPort"));
    }

    @Test
    public void permissionHelperRequestsOnlyDeniedPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two of the four requested permissions are granted, so the expected request asks for just
        // the other two, with request code 537.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CALL_PHONE);
        PermissionHelper helper = PermissionHelperSingleton.getInstance(activity);
        helper.requestMissingPermissions(activity);
        assertEquals(537, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A single-permission request is expected to use request code 1.
        helper.requestPermission(CAMERA, activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        helper.requestMissingPermissions(activity); // nothing is missing: no request
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The overlay-settings intent must carry only FLAG_ACTIVITY_NEW_TASK, because it is
        // started from the application context.
        helper.openOverlaySettings();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }
}
