/*
 * Checks, with a plain Robolectric Activity as context, the list rows and value types for
 * statistics, spendings, payments, cancel reasons and the arrival time chooser. It covers the
 * text, colour, size and font of each row view, how the statistics adapter reuses row views, the
 * date formats used for URLs and for display, and how payment statuses are parsed.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.*;
import com.calbeza.eurotaxi.utils.FontLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RowsAndTimesTest {
    /**
     * Opaque ARGB colours, compared with getCurrentTextColor.
     */
    private static final int WHITE = 0xFFFFFFFF, GREEN = 0xFF43A047;

    /**
     * A null day makes a whole-month date, formatted as "Mar 2019" or "2019/03" rather than with a
     * day; the year is always 2019.
     */
    private static StatisticsDate date(Integer day, int month) {
        StatisticsDate date = new StatisticsDate();
        date.day = day;
        date.month = month;
        date.year = 2019;
        return date;
    }

    private static String[] texts(TextView... views) {
        return Arrays.stream(views).map(v -> v.getText().toString()).toArray(String[]::new);
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void statisticsAdapterGivesEntryRowsAndRecyclesThem() {
        ContextStatisticsAdapter adapter = ContextStatisticsAdapter.create(activity);
        // One row for a single day and one for a whole month.
        adapter.setEntries(new StatisticsEntry[]{
                new StatisticsEntry(date(7, 3), "12", "1500", "300", "1200", "10", "0", "150"),
                new StatisticsEntry(date(null, 3), "40", "6000", "900", "5100", "38", "0", "600")});
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        ShadowLooper.idleMainLooper();

        assertEquals(2, list.getChildCount());
        StatisticsEntryView row = (StatisticsEntryView) list.getChildAt(0);
        assertArrayEquals(new String[]{"7 Mar", "12", "1500", "300", "1200"},
                texts(row.date, row.orders, row.income, row.outcome, row.gain));
        assertEquals(WHITE, row.income.getCurrentTextColor());
        assertEquals(GREEN, row.gain.getCurrentTextColor());
        assertEquals(16f, row.date.getTextSize(), 0);
        // The font is compared by identity, so FontLoader must hand back the same Typeface object
        // for the same asset.
        assertSame(FontLoader.getTypeface("fonts/Scada-Regular.ttf", activity), row.orders.getTypeface());

        // A StatisticsEntryView passed back in is reused and rebound to entry 1, the month row.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("Mar 2019", row.date.getText().toString());
        // A convert view of another type is not reused; a new entry view is made instead.
        assertTrue(adapter.getView(0, new TextView(activity), list) instanceof StatisticsEntryView);
    }

    @Test
    public void spendingAndHeaderRowsHaveTheirColoursSizesAndFont() {
        // The false flag makes an entry row and true makes a header row, with different colours
        // and sizes.
        SpendingView row = BasicOrderMessageView.create(activity, false);
        row.setEntry(new Spending(date(7, 3), "Fuel", "-300", "900", "12:30"));
        assertArrayEquals(new String[]{"12:30", "Fuel", "-300", "900"}, texts(row.time, row.comment, row.sum, row.profit));
        assertEquals(WHITE, row.time.getCurrentTextColor());
        assertEquals(GREEN, row.sum.getCurrentTextColor());
        assertEquals(16f, row.profit.getTextSize(), 0);
        assertEquals(12f, row.comment.getTextSize(), 0);
        assertSame(FontLoader.getTypeface("fonts/Scada-Regular.ttf", activity), row.comment.getTypeface());

        SpendingView header = BasicOrderMessageView.create(activity, true);
        header.setHeader("Time", "Comment", "Sum", "Profit");
        assertArrayEquals(new String[]{"Time", "Comment", "Sum", "Profit"},
                texts(header.time, header.comment, header.sum, header.profit));
        // In the header the sum is white, while in an entry it is green.
        assertEquals(WHITE, header.sum.getCurrentTextColor());
        assertEquals(18f, header.comment.getTextSize(), 0);
    }

    @Test
    public void statisticsDatesFormatForUrlsAndDisplay() {
        // Month dates use year/month with a slash, while day dates use dashes with the month and
        // day zero-padded.
        assertEquals("2019/03", date(null, 3).getDateForUrl());
        assertEquals("2019-03-07", date(7, 3).getDateForUrl());
        assertEquals("2019-11-17", date(17, 11).getDateForUrl());
        assertEquals("Dec 2019", date(null, 12).getShortDateForDisplay());
        assertEquals("1 Jan", date(1, 1).getShortDateForDisplay());
        assertEquals("March 2019", date(null, 3).getLongDateForDisplay());
        assertEquals("7 March 2019", date(7, 3).getLongDateForDisplay());
    }

    @Test
    public void paymentStatusParsingImagesAndCancelReasonTexts() {
        assertEquals(Payment.Status.SUCCESS, Payment.Status.get("success"));
        // Status names match regardless of case; unknown names and null fall back to NEW.
        assertEquals(Payment.Status.PENDING, Payment.Status.get("Pending"));
        assertEquals(Payment.Status.NEW, Payment.Status.get("refunded"));
        assertEquals(Payment.Status.NEW, Payment.Status.get(null));
        // A card payment with status "error" is not pending while a default Payment is; a card
        // gives the card resources, and a default or null type gives the cash ones.
        Payment card = new Payment("error", Payment.Type.CARD);
        assertFalse(card.isPending());
        assertTrue(new Payment().isPending());
        assertEquals(R.drawable.payment_type_card, card.getImage());
        assertEquals(R.string.payment_type_card, card.getText());
        assertEquals(R.drawable.payment_type_cash, Payment.getImage(null));
        assertEquals(R.string.payment_type_cash, new Payment().getText());
        // The cancel reasons print as the hyphenated strings sent to the server, as in the cancel
        // request checked in ServerLinkTest.
        assertEquals("[police, breakdown, other, client-refused, accidental-accept]", Arrays.toString(CancelReason.values()));
    }

    @Test
    public void timeChooserListsTheAcceptanceTimes() throws Exception {
        // The peers are closed in finally, so they are released even when an assertion fails.
        TestPeers peers = new TestPeers(activity);
        try {
            ListView list = Robolectric.buildActivity(TimeChooserActivity_.class, TimeChooserActivity_.intent(activity)
                    .orderId(5).arrivalTimeOption(ArrivalTimeOption.CUSTOM_TIME).get()).setup().get().findViewById(R.id.timeListView);
            ShadowLooper.idleMainLooper();
            // Three minutes first, then 5 to 60 in steps of 5.
            List<String> times = Arrays.asList("3", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60");
            assertEquals(times, ((StringListAdapter) list.getAdapter()).items);
            assertEquals(times, ContextAcceptanceTimeGenerator.create(activity).generateTimes());
            assertEquals("5", ((StringListItemView) list.getChildAt(1)).itemTextView.getText().toString());
        } finally {
            peers.close();
        }
    }
}
