// Stand-in for the Twitter Kit class com.twitter.sdk.android.core.Result; not the real library.
package com.twitter.sdk.android.core;

/** Successful outcome of a Twitter request. */
public class Result<T> {
    /**
     * Only the data is held here; Twitter Kit's Result also carries the HTTP response and takes it
     * in its constructor.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
