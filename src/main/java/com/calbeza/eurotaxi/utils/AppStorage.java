/*
 * Singleton whose one accessor, photoPaths, converts the stored settings string into a map and
 * back. get parses the stored JSON object on every call, and put rewrites the whole object from
 * the given map. Nothing is cached, so every get reads the settings afresh and every put replaces
 * all stored paths, dropping any key not in the map passed in.
 */
package com.calbeza.eurotaxi.utils;

import android.util.ArrayMap;

import com.calbeza.eurotaxi.App;
import com.calbeza.eurotaxi.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Values kept across restarts in the app's settings: the local photo path of each photo type, as
 * a JSON object under photoLocalPaths.
 */
public final class AppStorage {

    private static AppStorage instance;

    public final PhotoPaths photoPaths = new PhotoPaths();

    private AppStorage() {
    }

    /**
     * Synchronized so that threads asking at the same time all get one instance.
     */
    public static synchronized AppStorage getInstance() {
        if (instance == null) {
            instance = new AppStorage();
        }
        return instance;
    }

    public static final class PhotoPaths {
        private static final String TAG = PhotoPaths.class.getCanonicalName();

        /** A copy of the stored paths by photo type id; unreadable data gives an empty map. */
        public ArrayMap<String, String> get() {
            ArrayMap<String, String> paths = new ArrayMap<>();
            try {
                // Read fresh on every call; a change to the returned map is kept only once it is
                // passed to put.
                JSONObject json = new JSONObject(new AppSettings(App.getContext()).getPhotoLocalPaths().get());
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    paths.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                // Entries read before the error are kept, so a string that fails to parse as a
                // whole gives an empty map.
                Logger.warn(TAG, "Stored photo paths are not readable", e);
            }
            return paths;
        }

        public void put(ArrayMap<String, String> paths) {
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : paths.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Logger.warn(TAG, "Photo paths could not be written", e);
            }
            // Written even after an error, holding whatever entries were added before it.
            new AppSettings(App.getContext()).edit().setPhotoLocalPaths().put(json.toString()).apply();
        }
    }
}
