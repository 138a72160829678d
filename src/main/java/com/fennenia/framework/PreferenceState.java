/*
 * Wraps one SharedPreferences file named after the package, so every instance over the same app
 * reads and writes the same data. The rate and use-count accessors are fixed keys over getInt and
 * saveInt.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integers kept in the app's SharedPreferences. A key never saved reads as its default, 0 for
 * the rate and use counters.
 */
public class PreferenceState {
    private SharedPreferences mPreferences;

    public PreferenceState(Context context) {
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void saveInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it already sees the new value.
        mPreferences.edit().putInt(key, value).apply();
    }

    public int getRateIt() {
        return getInt("rateIt", 0);
    }

    public void saveRateIt(int value) {
        saveInt("rateIt", value);
    }

    public int getUseCount() {
        return getInt("useCount", 0);
    }

    public void saveUseCount(int value) {
        saveInt("useCount", value);
    }
}
