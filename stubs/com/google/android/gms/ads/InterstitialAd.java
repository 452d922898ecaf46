// Stand-in for the Google Mobile Ads interstitial (ad service, not rebuilt): it is never loaded,
// so show() is never reached and the screens close on Back and Up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
