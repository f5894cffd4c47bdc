// Stand-in for the Twitter Kit class com.twitter.sdk.android.core.TwitterException; not the real library.
package com.twitter.sdk.android.core;

/** Failure of a Twitter request. */
public class TwitterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message form exists here; Twitter Kit's class also has a constructor taking a
     * cause.
     */
    public TwitterException(String message) {
        super(message);
    }
}
