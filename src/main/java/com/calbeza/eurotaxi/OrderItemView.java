/*
 * Renders one order as a list row. setOrder fills in the background color, a pickup time with an
 * optional day suffix, one route element per address, a price or tip figure, and an SOS label. The
 * widget fields and the strings tomorrowBracketsText and counterSmallText are never assigned in
 * this class, so setOrder relies on OrderItemViewInflated having assigned them when it was built.
 * formatPrice builds the price text with an enlarged number, and it is used for both the cost and
 * the tip.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.FontLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderItemView extends RelativeLayout {

    Context context;
    Order order;
    /**
     * Passed to every route element that setOrder creates.
     */
    boolean routeCompact;
    /**
     * When true, setOrder adds a second line below the time for pickups that are not on today's
     * date.
     */
    boolean showDate;
    /**
     * When false, the price is hidden. An SOS order hides the price no matter what this flag says.
     */
    boolean showPrice;

    LinearLayout orderLinearLayout;
    RelativeLayout orderRelativeLayout;
    TextView timeTextView;
    TextView priceTextView;
    TextView tipTextView;
    ImageView paymentTypeImage;
    TextView sosTextView;

    /**
     * Localized labels and the fallback background color. The subclass constructor assigns them,
     * so they are ready before setOrder is called.
     */
    String tomorrowBracketsText;
    String counterSmallText;
    int defaultBackgroundColor;

    public OrderItemView(Context context, boolean routeCompact, boolean showDate, boolean showPrice) {
        super(context);
        this.context = context;
        this.routeCompact = routeCompact;
        this.showDate = showDate;
        this.showPrice = showPrice;
    }

    /**
     * Rounds the amount to a whole number in the configuration locale, adds a trailing space and
     * optionally a leading plus, then appends the currency name. Only the number part, including
     * the plus and the space, is drawn 1.5 times larger. For example, 12.6 with addPlus gives "+13
     * " enlarged, followed by the currency name at normal size.
     */
    public SpannableString formatPrice(BigDecimal price, boolean addPlus) {
        String priceString = String.format(context.getResources().getConfiguration().locale, "%.0f ", price);

        if (addPlus) {
            priceString = "+" + priceString;
        }

        // Marks where the enlarged part ends, before the currency name is added.
        int prefixLen = priceString.length();

        priceString += context.getResources().getString(R.string.currency_name);

        SpannableString  span = new SpannableString(priceString);
        span.setSpan(new RelativeSizeSpan(1.5f), 0, prefixLen, 0);
        return span;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;

        // The order's own color string overrides the default. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (order.backgroundColor != null)
            orderRelativeLayout.setBackgroundColor(Color.parseColor(order.backgroundColor));
        else
            orderRelativeLayout.setBackgroundColor(defaultBackgroundColor);



        // When both are set, the arrival time takes precedence over the preorder time. When
        // neither is set, the time view is cleared and made INVISIBLE, so it still keeps its space
        // in the layout.
        if (order.timeOfArrival != null || order.preOrderTime != null) {
            Date date = order.preOrderTime;
            if (order.timeOfArrival != null)
                date = order.timeOfArrival;

            // HH:mm formats in the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String timeText = format.format(date);
            // Length of the HH:mm part. Everything appended after it is shrunk to 65 percent.
            int prefixLen = timeText.length();
            if (showDate) {

                Date today = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yy");
                String dayOfToday = dateFormat.format(today);
                String dayOfTomorrow = dateFormat.format(new Date(today.getTime() + 1000 * 60 * 60 * 24));
                String pickupDay = dateFormat.format(date);
                // The days are compared as dd:MM:yy strings. A pickup today adds nothing. A pickup
                // tomorrow adds the bracketed label on a new line, and any other day adds its
                // date. For example, a pickup at 09:15 tomorrow shows "09:15", with the smaller
                // tomorrow label below it.
                if (!dayOfToday.equals(pickupDay)) {
                    if (pickupDay.equals(dayOfTomorrow))
                        timeText += "\r\n" + tomorrowBracketsText;
                    else
                        timeText += "\r\n" + pickupDay;
                }
            }
            SpannableString span = new SpannableString(timeText);
            // When nothing was appended, the span covers zero characters and changes nothing.
            span.setSpan(new RelativeSizeSpan(0.65f), prefixLen, timeText.length(), 0);
            timeTextView.setText(span);
            timeTextView.setVisibility(View.VISIBLE);
        }
        else {
            timeTextView.setText("");
            timeTextView.setVisibility(View.INVISIBLE);
        }

        timeTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));


        // Removes the route rows of the previously bound order, so calling setOrder again does not
        // stack rows.
        orderLinearLayout.removeAllViews();

        if (order.extendedRoute != null) {
            for (int i = 0; i < order.extendedRoute.length; i++) {
                RouteElementView routeElement;
                routeElement = RouteElementViewInflated.create(context, routeCompact);

                // The order comment is appended, after a space, to the first address only.
                if (i == 0 && order.comment != null) {
                    routeElement.setAddress(order.extendedRoute[i] + " " + order.comment, i == 0);
                } else {
                    routeElement.setAddress(order.extendedRoute[i], i == 0);
                }


                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The first row gets 12 px of margin above and below, and later rows get 12 px
                // below only, so the gaps between rows are even.
                if (i == 0) {
                    layoutParams.setMargins(0, 12, 0, 12);
                } else {
                    layoutParams.setMargins(0, 0, 0, 12);
                }
                orderLinearLayout.addView(routeElement, layoutParams);
            }
        }


        // With a known cost, the price shows cost plus tip as one figure and the separate tip view
        // is hidden. Without a cost, the price view shows the counter label, and any tip appears
        // on its own with a plus sign.
        if (order.cost != null) {
            tipTextView.setVisibility(View.GONE);
            if(order.tipAmount != null) {
                BigDecimal total = order.cost.add(order.tipAmount);
                priceTextView.setText(formatPrice(total, false));
            }
            else {
                priceTextView.setText(formatPrice(order.cost, false));
            }
            priceTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));
        }
        else {
            if (order.tipAmount == null) {
                tipTextView.setVisibility(View.GONE);
            } else {
                tipTextView.setText(formatPrice(order.tipAmount, true));
                tipTextView.setVisibility(View.VISIBLE);
                tipTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));
            }

            priceTextView.setText(counterSmallText);
            priceTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));
        }

        // The payment type icon is always hidden.
        paymentTypeImage.setVisibility(GONE);

        if (!showPrice) {
            priceTextView.setVisibility(View.GONE);
        }
        else {
            priceTextView.setVisibility(View.VISIBLE);
        }

        // This runs after the showPrice check: SOS hides the price, otherwise showPrice decides.
        if (order.isSos) {
            sosTextView.setText(context.getString(R.string.sos) + "\n" +
                    order.callSign);
            sosTextView.setVisibility(VISIBLE);
            priceTextView.setVisibility(GONE);
        }
        else {
            sosTextView.setVisibility(GONE);
            priceTextView.setVisibility(showPrice ? VISIBLE : GONE);
        }
    }
}
