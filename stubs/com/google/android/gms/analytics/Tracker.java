// Stand-in for Google Analytics' Tracker (the analytics service is not rebuilt): each hit it is
// sent is written to android.util.Log under the tag "Tracker", with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private String screenName;

    public void setScreenName(String screen) {
        screenName = screen;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "screen=" + screenName + " " + hit);
    }
}
