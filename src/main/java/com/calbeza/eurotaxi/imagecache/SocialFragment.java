/*
 * Declares an enum with a single constant.
 */
package com.calbeza.eurotaxi.imagecache;

public enum SocialFragment {
    twitter_fragment
}
