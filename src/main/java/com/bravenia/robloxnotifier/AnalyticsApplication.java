/*
 * Lazily builds one analytics tracker from an XML configuration and gives the same instance to
 * every caller; the method is synchronized, so two threads asking at once cannot each create a
 * tracker.
 */
package com.bravenia.robloxnotifier;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;
    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
            try {
                String packageName = getPackageName();
                PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
                String version = pInfo.versionName;

                // Skipped when the package lookup fails; the tracker is still returned, only
                // without a version.
                mTracker.setAppVersion(version);
            } catch (PackageManager.NameNotFoundException e) {
                // version will not be set
            }

        }
        return mTracker;
    }
}
