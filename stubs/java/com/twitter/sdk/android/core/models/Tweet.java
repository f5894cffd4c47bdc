// Stand-in for the Twitter Kit model com.twitter.sdk.android.core.models.Tweet; not the real library.
package com.twitter.sdk.android.core.models;

/** A tweet (id and text only). */
public class Tweet {
    /**
     * Only id and text exist here; Twitter Kit's Tweet model carries many more fields, such as the
     * author and creation time.
     */
    public final long id;
    public final String text;

    public Tweet(long id, String text) {
        this.id = id;
        this.text = text;
    }
}
