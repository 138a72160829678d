/*
 * Reads the download config's URL from the app's string resources through the shared activity
 * instance, which must already exist when this is called.
 */
package com.fennenia.framework;

/**
 * Settings that ship with the app.
 */
public class ConfigHelper {
    /**
     * The URL of the download config, from the string resource config_url.
     */
    public static String getConfigUrl() {
        return DDMActivity.sInstance.getString(R.string.config_url);
    }
}
