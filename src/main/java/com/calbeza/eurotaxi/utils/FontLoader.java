/*
 * Caches each asset typeface by path in a static map guarded by the class lock, so repeated
 * lookups for one path return the same Typeface instance.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from the assets once per path and keeps them for the process lifetime.
 */
public final class FontLoader {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    public static synchronized Typeface getTypeface(String assetPath, Context context) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            // If loading throws, nothing is put, so a later call with that path tries again.
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
