// Stand-in for Google Mobile Ads' InterstitialAd (the ad service is not rebuilt): loadAd makes it
// loaded at once; show shows nothing, unloads it and calls onAdClosed, as a user closing the ad
// would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show");
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
