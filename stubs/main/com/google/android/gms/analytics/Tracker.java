// Stands in for Google Analytics' Tracker (play-services-analytics is not served on Maven Central): hits are logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private final int configResId;
    private String appVersion;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (appVersion != null) {
            hit.put("&av", appVersion);
        }
        Log.i(TAG, String.format("tracker 0x%08x send %s", configResId, hit));
    }
}
