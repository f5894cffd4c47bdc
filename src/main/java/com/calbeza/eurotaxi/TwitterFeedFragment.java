/*
 * Shows a list fragment filled with tweets from a fixed user timeline. It registers with the
 * default EventBus in onCreate and unregisters in onDestroy. A LoadTimelineEvent on the main
 * thread triggers loadTimeline, which builds the timeline and adapter and passes the adapter to
 * setTimelineAdapter, the hook the binding subclass overrides. Taps are ignored and every touch
 * event is reported as handled.
 */
package com.calbeza.eurotaxi;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calbeza.ataxi.R;
import com.calbeza.eurotaxi.events.LoadTimelineEvent;
import com.calbeza.eurotaxi.utils.Logger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TwitterFeedFragment extends ListFragment implements TouchListener {

    static final String TAG = TwitterFeedFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate pairs with the unregister in onDestroy, so events reach the
        // fragment only during that span.
        EventBus.getDefault().register(this);
        Logger.log(TAG + ".lifecycle", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Logger.log(TAG + ".lifecycle", "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG + ".lifecycle", "onPause");

    }

    @Override
    public void onTap() {

    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Always returns true, whatever the event.
        return true;
    }

    /**
     * Delivered on the main thread, so loadTimeline runs there when it is triggered by an event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
     public void onEvent(LoadTimelineEvent event) {
        loadTimeline();
    }

    void loadTimeline() {
        // Nothing is built until the app reports the tweet library ready; a later event or view
        // creation must call again.
        if(!App.isTwitterReady()){
            return;
        }
        final UserTimeline userTimeline = new UserTimeline.Builder()
                .screenName("ExampleCabFeed")
                .build();

        // Uses the dark tweet style and passes twitterCallback as the adapter's action callback.
        TweetTimelineListAdapter tweetAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(R.style.tw__TweetDarkStyle).setOnActionCallback(twitterCallback).build();
        // Goes through setTimelineAdapter so the subclass can move the call to the UI thread.
        setTimelineAdapter(tweetAdapter);
    }

    public void setTimelineAdapter(ListAdapter adapter){
        setListAdapter(adapter);
    }

    Callback<Tweet> twitterCallback = new Callback<Tweet>() {
        @Override
        public void success(Result<Tweet> result) {
            // On success the list is marked as shown.
            TwitterFeedFragment.this.setListShown(true);
        }

        @Override
        public void failure(TwitterException exception) {
            // On failure it shows a short toast with the fixed text Fail, using the app's context
            // rather than the activity's.
            Toast.makeText(App.getContext(), "Fail", Toast.LENGTH_SHORT).show();
        }
    };
}
