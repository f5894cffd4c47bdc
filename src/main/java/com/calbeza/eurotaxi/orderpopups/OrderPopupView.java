/*
 * Renders one order in the popup: the route lines, the count of orders in the air, a pre-order
 * time with a "tomorrow" or date suffix, the price or a counter label, tip and commission, and the
 * booking panel for the order type. Booking buttons start TimeChooserActivity_ and then dismiss
 * every popup through the listener. The decline button rejects the order through the connector and
 * lets handleResponse remove and dismiss it. The view and resource fields are set by a subclass
 * before showOrder runs, and showOrder stores the order that later clicks act on.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.ArrivalTimeOption;
import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.TimeChooserActivity_;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.utils.FontLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderPopupView extends RelativeLayout {

    /**
     * Formats use the default locale and time zone. TIME_FORMAT gives the large clock text.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * Used only to compare calendar days as strings and to print a date that is neither today nor
     * tomorrow.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd:MM:yy");
    String orderTitle;
    String tomorrowText;
    String moreAddressesText;
    String counterText;
    String currencyName;
    int backgroundColor;

    LinearLayout routeContainer;
    TextView ordersLeftTextView;
    TextView preOrderTimeTextView;
    TextView bigTimeTextView;
    TextView bigPriceTextView;
    ImageView forcedPaymentTypeImage;
    TaxiRelativeLayout orderBooking;
    PopupWindowManager listener;
    TaxiRelativeLayout preorderBooking;
    TextView tipValueTextView;
    TextView tipNameTextView;
    TextView commissionValueTextView;
    TextView commissionNameTextView;
    ProgressBar progressBar;
    ConnectionManager orderConnector;
    private NewOrderMessage currentOrder;

    public OrderPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showOrder(final NewOrderMessage message, int ordersInAir) {
        currentOrder = message;
        // Clears earlier route lines so showing a new order does not append to the old route.
        routeContainer.removeAllViews();
        String[] addresses = formatRoute(currentOrder.route, currentOrder.comment);
        for(int i = 0; i < addresses.length; i++) {
            RoutePointView routePointView = RoutePointItemView.create(getContext());
            // The first point also carries the comment that formatRoute appended, so it may wrap
            // to five lines.
            if (i == 0) {
                routePointView.pointText.setMaxLines(5);
            }
            routePointView.setPointText(addresses[i]);
            routeContainer.addView(routePointView);
        }
        Typeface typeface = FontLoader.getTypeface("fonts/Scada-Regular.ttf", getContext());
        setOrdersLeftText(ordersInAir);
        ordersLeftTextView.setTypeface(typeface);
        if (currentOrder.preOrderTime != null) {
            preOrderTimeTextView.setTypeface(typeface);
            preOrderTimeTextView.setVisibility(VISIBLE);
            bigTimeTextView.setVisibility(VISIBLE);
            bigTimeTextView.setBackgroundColor(backgroundColor);

            Date currentTime = new Date();
            Date preOrderTime = currentOrder.preOrderTime;
            String preOrderTimeString = TIME_FORMAT.format(preOrderTime);
            // Marks where the HH:mm part ends, so the smaller span covers only the suffix added
            // after it.
            int timeEnd = preOrderTimeString.length();
            String currentDateString = DATE_FORMAT.format(currentTime);
            // "Tomorrow" is now plus 24 hours, compared by date string. At 23:30 on the 5th this
            // gives the 6th.
            String tomorrowDateString = DATE_FORMAT.format(new Date(currentTime.getTime() + 24 * 60 * 60 * 1000));
            String preOrderDateString = DATE_FORMAT.format(preOrderTime);
            // A pre-order at 14:30 today shows "14:30". On the next day it shows "14:30", a line
            // break and tomorrowText. Any other day shows "14:30", a line break and its dd:MM:yy
            // date.
            if (!currentDateString.equals(preOrderDateString)) {
                if (preOrderDateString.equals(tomorrowDateString)) {
                    preOrderTimeString += "\r\n" + tomorrowText;
                } else {
                    preOrderTimeString += "\r\n" + preOrderDateString;
                }
            }
            SpannableString preOrderSpannable = new SpannableString(preOrderTimeString);
            // With no suffix, timeEnd equals the length, so the span is empty.
            preOrderSpannable.setSpan(new RelativeSizeSpan(0.65f), timeEnd, preOrderTimeString.length(), 0);
            bigTimeTextView.setText(preOrderSpannable);
            bigTimeTextView.setTypeface(typeface);
        }
        forcedPaymentTypeImage.setVisibility(GONE);
        bigPriceTextView.setBackgroundColor(backgroundColor);

        Locale locale = getContext().getResources().getConfiguration().locale;
        if (currentOrder.cost != null) {
            // The cost is rounded to a whole number with a trailing space, and the number plus
            // space is enlarged 1.5 times. A cost of 12.6 gives "13 " with offset 3, followed by
            // currencyName.
            String bigPriceNumber = String.format(locale, "%.0f ", currentOrder.cost);
            int offset = bigPriceNumber.length();
            String bigPriceString = bigPriceNumber + currencyName;
            SpannableString spannable = new SpannableString(bigPriceString);
            spannable.setSpan(new RelativeSizeSpan(1.5f), 0, offset, 0);
            bigPriceTextView.setText(spannable);
            bigPriceTextView.setTypeface(typeface);
        } else {
            // When the order has no cost, the counter label is shown instead of a price.
            bigPriceTextView.setText(counterText);
            bigPriceTextView.setTypeface(typeface);
        }

        showTipAndCommission(currentOrder, locale);

        orderBooking.setBackgroundColor(backgroundColor);
        preorderBooking.setBackgroundColor(backgroundColor);

        // Exactly one booking panel is made visible and enabled. The other keeps whatever state
        // the layout gives it.
        if (currentOrder.preOrderTime == null) {
            orderBooking.setVisibility(VISIBLE);
            orderBooking.setEnabled(true);
        } else {
            preorderBooking.setVisibility(VISIBLE);
            preorderBooking.setEnabled(true);
        }
    }

    public void setOrdersLeftText(int ordersInAir) {
        // Subtracts one so the order on screen is not counted: 4 orders shows the title followed
        // by 3.
        ordersLeftTextView.setText(orderTitle + " " + (ordersInAir - 1));
    }

    /**
     * Books the pre-order, then closes this popup together with every other popup and the queue.
     */
    void confirmPreOrder() {
        bookPreorder(currentOrder.orderId);
        listener.dismissAll();
    }

    void declineOrder() {
        // The progress bar stays visible until handleResponse hides it.
        progressBar.setVisibility(VISIBLE);
        rejectOrder(currentOrder);
    }

    void bookLessThan10Minutes() {
        bookWithType(currentOrder.orderId, ArrivalTimeOption.LESS_THEN_10_MINUTES);
        listener.dismissAll();
    }

    /**
     * Waits for the connector's reply. The subclass runs this off the UI thread.
     */
    void rejectOrder(NewOrderMessage message) {
        handleResponse(orderConnector.apiService.rejectOrder(message.orderId), message.orderId);
    }

    public void handleResponse(DummyResponse response, long orderId) {
        progressBar.setVisibility(GONE);
        // A non-null response removes the order from the store and its notification. The popup is
        // dismissed in either case, and the next pending order is shown.
        if (response != null)
            listener.removeOrder(orderId);
        listener.dismissOrder(orderId, true);
    }

    private void bookWithType(long orderId, ArrivalTimeOption type) {
        // FLAG_ACTIVITY_NEW_TASK is required because the view's context is the application
        // context, not an activity.
        TimeChooserActivity_.intent(getContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).orderId(orderId).arrivalTimeOption(type).start();
    }

    private void bookPreorder(long orderId) {
        TimeChooserActivity_.intent(getContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).orderId(orderId).arrivalTimeOption(ArrivalTimeOption.BOOK_PREORDER).start();
    }

    // Long routes are collapsed to the first point, a "more addresses" line and the last point
    private String[] formatRoute(String[] route, String details) {
        // Cloning keeps the appended comment out of the message's own route array.
        String[] addresses = route.clone();
        if (details != null && details.length() != 0) {
            addresses[0] += ", " + details;
        }
        if (addresses.length <= 3) {
            return addresses;
        }
        // A five-point route becomes the first point, moreAddressesText followed by 3, and the
        // last point.
        return new String[] {
                addresses[0],
                moreAddressesText + (addresses.length - 2),
                addresses[addresses.length - 1]
        };
    }

    private void showTipAndCommission(NewOrderMessage order, Locale locale) {
        setAmountText(order.tipAmount, locale, tipValueTextView, tipNameTextView, "+");
        setAmountText(order.commissionAmount, locale, commissionValueTextView, commissionNameTextView, "-");
    }

    /**
     * A null amount hides both the value and its label. Otherwise the value gets the sign and two
     * decimals, so a tip of 2.5 becomes "+2.50 ". The label text is left as it is.
     */
    private void setAmountText(BigDecimal amount, Locale locale, TextView amountTextView, TextView amountTextName, String sign) {
        if (amount == null) {
            amountTextView.setVisibility(GONE);
            amountTextName.setVisibility(GONE);
        } else {
            amountTextView.setVisibility(VISIBLE);
            amountTextName.setVisibility(VISIBLE);
            amountTextView.setText(sign + String.format(locale, "%.02f ", amount));
        }
    }
}
