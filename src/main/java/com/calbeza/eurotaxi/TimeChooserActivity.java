/*
 * Books an order over UDP. setupViews turns the chosen arrival option into minutes, booking at
 * once or after a pick from the list. startBooking locks the list and shows progress, then book
 * sends the request and waits for the server's answer. showResult turns the answer into a message
 * and closes the screen. orderId, arrivalTimeOption, the connector and both views must be set
 * before setupViews runs.
 */
package com.calbeza.eurotaxi;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.connector.ConnectionEvent;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.utils.Logger;

import org.json.JSONException;

/**
 * Books an order over UDP with the arrival time the driver chose: under 5 or 10 minutes at once,
 * a preorder without a delivery time, or a time picked from the list of acceptance times. Shows
 * the result, then closes.
 */
public class TimeChooserActivity extends AppCompatActivity {

    private static final String TAG = TimeChooserActivity.class.getCanonicalName();

    long orderId;
    ArrivalTimeOption arrivalTimeOption;

    UdpConnector orderConnector;

    ListView timeListView;
    ProgressBar progressBar;

    /**
     * Runs once the extras are read and the views bound.
     */
    void setupViews() {
        // The options are compared by reference, so a null option does not fail; it falls to the
        // last branch and books with 0 minutes.
        if (arrivalTimeOption == ArrivalTimeOption.CUSTOM_TIME) {
            final StringListAdapter adapter = new StringListAdapter();
            adapter.setContext(this);
            adapter.setItems(ContextAcceptanceTimeGenerator.create(this).generateTimes());
            timeListView.setAdapter(adapter);
            timeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each item text must be a whole number of minutes. For example, tapping "15"
                    // books with 15.
                    startBooking(Integer.parseInt(adapter.getItemText(position)));
                }
            });
        } else if (arrivalTimeOption == ArrivalTimeOption.LESS_THEN_5_MINUTES) {
            startBooking(5);
        } else if (arrivalTimeOption == ArrivalTimeOption.LESS_THEN_10_MINUTES) {
            startBooking(10);
        } else {
            // Any option other than the three above, a preorder included, is booked with 0
            // minutes.
            startBooking(0);
        }
    }

    void startBooking(int minutes) {
        // Disabling the list stops a second tap from starting another booking while the first one
        // waits.
        timeListView.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        book(minutes);
    }

    /**
     * Waits for the server's answer, so it must not run on the UI thread.
     */
    void book(int minutes) {
        ConnectionEvent result;
        try {
            result = orderConnector.bookOrder(orderId, minutes);
        } catch (InterruptedException | JSONException e) {
            // An interrupted wait, or an answer that cannot be parsed, is shown to the driver as a
            // lost connection.
            Logger.warn(TAG, "Booking interrupted", e);
            result = ConnectionEvent.LOST_CONNECTION;
        }
        showResult(result);
    }

    void showResult(ConnectionEvent result) {
        int text;
        switch (result) {
            case SUCCESSFULL_BOOKING:
                text = R.string.booking_succeeded;
                break;
            case UNSUCCESSFULL_BOOKING:
                text = R.string.booking_failed;
                break;
            case ACTION_UNAVAILABLE:
                text = R.string.booking_unavailable;
                break;
            // Covers a lost connection and any event not listed above.
            default:
                text = R.string.booking_lost_connection;
        }
        // The application context lets the message stay visible after the screen finishes.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        // Closes the screen whatever the result was.
        finish();
    }
}
