// Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt): the callback that
// InterstitialAd calls when its ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
