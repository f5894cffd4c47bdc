/*
 * Wraps the app's default shared preferences as typed fields with fixed keys and defaults, and
 * offers an editor whose setters write under the same keys. Reads go through the getters; writes
 * are chained on the editor returned by edit(). The getter and setter for one setting share a key
 * only by repeating the same string. Keys such as counterState, host, httpPort, udpPort,
 * popupNotificationsTurnedOn and acceptanceTimeOptions have a getter but no editor setter here.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AppSettings extends SharedPreferencesHelper {

    /**
     * Uses the default preferences file, so these keys share one namespace with any other code
     * that reads the default preferences.
     */
    public AppSettings(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * The editor is built on the same SharedPreferences object, so values it writes are the ones
     * the getters below read back.
     */
    public SettingsEditor edit() {
        return new SettingsEditor(getSharedPreferences());
    }

    public IntPrefField getCounterState(){
        return intField("counterState", 0);
    }

    public LongPrefField getCounterOrderId(){
        // The default of -1L is returned while no order id has been stored.
        return longField("counterOrderId", -1L);
    }

    public LongPrefField getTotalWaitingTime(){
        return longField("totalWaitingTime", 0L);
    }

    public FloatPrefField getTotalDistance(){
        return floatField("totalDistance", 0f);
    }

    public BooleanPrefField isLoggedOn(){
        return booleanField("isLoggedOn", false);
    }

    public BooleanPrefField isNeedPhotoReport(){
        return booleanField("isNeedPhotoReport", false);
    }

    public StringPrefField getLastAuthToken(){
        return stringField("lastAuthToken", "");
    }

    public StringPrefField getCallSign(){
        return stringField("callSign", "");
    }

    public StringPrefField getPassword(){
        return stringField("password", "");
    }

    public StringPrefField getHost(){
        // The default host applies only until a different value is stored under this key; this
        // class has no setter for it.
        return stringField("host", "driver-api.example");
    }

    public IntPrefField getHttpPort(){
        return intField("httpPort", 443);
    }

    public IntPrefField getUdpPort(){
        return intField("udpPort", 41337);
    }

    public BooleanPrefField isPopupNotificationsTurnedOn(){
        // The method name differs from its key, popupNotificationsTurnedOn, so other code must use
        // this exact key string to reach the same value.
        return booleanField("popupNotificationsTurnedOn", true);
    }

    public FloatPrefField getTotalPrice(){
        return floatField("totalPrice", 0f);
    }

    public BooleanPrefField isUseGoogleNav(){
        return booleanField("isUseGoogleNav", true);
    }

    public StringPrefField getPreferredOrdersPresentation(){
        return stringField("preferredOrdersPresentation", "");
    }

    public BooleanPrefField isTrackUserLocation(){
        // The key is trackUserLocation without an is prefix, and setTrackUserLocation writes the
        // same key.
        return booleanField("trackUserLocation", true);
    }

    public FloatPrefField getPersistedMapZoom(){
        return floatField("persistedMapZoom", 15f);
    }

    public StringPrefField getPersistedMapCoordinates(){
        return stringField("persistedMapCoordinates", "");
    }

    public StringPrefField getAcceptanceTimeOptions() {
        // The default is one comma-separated string of 13 values, from 3 up to 60.
        return stringField("acceptanceTimeOptions", "3,5,10,15,20,25,30,35,40,45,50,55,60");
    }

    public StringPrefField getPhotoLocalPaths() {
        // The default is the two-character text {} rather than an empty string.
        return stringField("photoLocalPaths", "{}");
    }


    /**
     * Each setter returns a field bound to one key; because each returns the editor type, several
     * writes can be chained on one edit.
     */
    public static final class SettingsEditor extends EditorHelper<SettingsEditor> {

        /**
         * Only edit() in the outer class builds this editor, so it always wraps the same
         * preferences as the getters.
         */
        SettingsEditor(SharedPreferences preferences) {
            super(preferences);
        }

        /**
         * The key string must match getCounterOrderId exactly; a different spelling would write a
         * value the getter never reads.
         */
        public LongPrefEditorField<SettingsEditor> setCounterOrderId(){
            return longField("counterOrderId");
        }

        public LongPrefEditorField<SettingsEditor> setTotalWaitingTime(){
            return longField("totalWaitingTime");
        }

        public FloatPrefEditorField<SettingsEditor> setTotalDistance(){
            return floatField("totalDistance");
        }

        public BooleanPrefEditorField<SettingsEditor> setLoggedOn(){
            return booleanField("isLoggedOn");
        }

        public BooleanPrefEditorField<SettingsEditor> setNeedPhotoReport(){
            return booleanField("isNeedPhotoReport");
        }

        public StringPrefEditorField<SettingsEditor> setLastAuthToken(){
            return stringField("lastAuthToken");
        }

        public StringPrefEditorField<SettingsEditor> setCallSign(){
            return stringField("callSign");
        }

        public StringPrefEditorField<SettingsEditor> setPassword(){
            return stringField("password");
        }

        public FloatPrefEditorField<SettingsEditor> setTotalPrice(){
            return floatField("totalPrice");
        }

        public BooleanPrefEditorField<SettingsEditor> setUseGoogleNav(){
            return booleanField("isUseGoogleNav");
        }

        public StringPrefEditorField<SettingsEditor> setPreferredOrdersPresentation(){
            return stringField("preferredOrdersPresentation");
        }

        public BooleanPrefEditorField<SettingsEditor> setTrackUserLocation(){
            return booleanField("trackUserLocation");
        }

        public FloatPrefEditorField<SettingsEditor> setPersistedMapZoom(){
            return floatField("persistedMapZoom");
        }

        public StringPrefEditorField<SettingsEditor> setPersistedMapCoordinates(){
            // Pairs with getPersistedMapCoordinates, which defaults to an empty string when
            // nothing has been stored.
            return stringField("persistedMapCoordinates");
        }

        public StringPrefEditorField<SettingsEditor> setPhotoLocalPaths(){
            return stringField("photoLocalPaths");
        }

    }

}
