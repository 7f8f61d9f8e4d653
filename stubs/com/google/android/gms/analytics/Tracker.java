// Stand-in for Google Analytics' Tracker: play-services-analytics is not served.
// It logs each hit with the app version it was given, and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String appVersion;

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void send(Map<String, String> params) {
        Log.i(GoogleAnalytics.TAG, "hit " + params + " from app version " + appVersion);
    }
}
