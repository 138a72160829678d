/*
 * A minimal DDMActivity subclass: its id and full name come from string resources, it chooses
 * external storage, and on creation it asks for the camera and microphone permissions that
 * getRequiredPermissions lists.
 */
package com.fennenia.framework;

import android.Manifest;
import android.os.Bundle;

/**
 * The launcher: the shortest concrete game on the framework.
 */
public class GameActivity extends DDMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate has set the activity up.
        RequestAllPermissions();
    }

    @Override
    public String GetAppId() {
        return getString(R.string.app_id);
    }

    @Override
    public String GetAppFullName() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean useExternalStorage() {
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }
}
