// Stand-in for the Twitter Kit class com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
// not the real library. There is no network service, so the adapter always shows no tweets.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

/** List adapter for a timeline; always empty. */
public class TweetTimelineListAdapter extends BaseAdapter {
    final Context context;
    final UserTimeline timeline;
    /**
     * The style and the action callback are stored but never used, whereas Twitter Kit applies the
     * style to tweet views and reports tweet actions to the callback.
     */
    final int styleResId;
    final Callback<Tweet> actionCallback;

    TweetTimelineListAdapter(Context context, UserTimeline timeline, int styleResId,
            Callback<Tweet> actionCallback) {
        this.context = context;
        this.timeline = timeline;
        this.styleResId = styleResId;
        this.actionCallback = actionCallback;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Tweet getItem(int position) {
        throw new IndexOutOfBoundsException("no tweets: " + position);
    }

    @Override
    public long getItemId(int position) {
        throw new IndexOutOfBoundsException("no tweets: " + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new IndexOutOfBoundsException("no tweets: " + position);
    }

    public static class Builder {
        private final Context context;
        private UserTimeline timeline;
        private int styleResId;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(UserTimeline timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(context, timeline, styleResId, actionCallback);
        }
    }
}
