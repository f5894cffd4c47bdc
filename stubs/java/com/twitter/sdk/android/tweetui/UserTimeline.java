// Stand-in for the Twitter Kit class com.twitter.sdk.android.tweetui.UserTimeline; not the real library.
package com.twitter.sdk.android.tweetui;

/** Describes the timeline of one user; nothing is fetched here. */
public class UserTimeline {
    final String screenName;

    UserTimeline(String screenName) {
        this.screenName = screenName;
    }

    public static class Builder {
        /**
         * Only a screen name can be set here, while Twitter Kit's builder also accepts a user id.
         */
        private String screenName;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName);
        }
    }
}
