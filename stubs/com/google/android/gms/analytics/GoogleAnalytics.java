// Stand-in for Google Analytics (the analytics service is not rebuilt): hands out trackers that
// write their hits to android.util.Log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
