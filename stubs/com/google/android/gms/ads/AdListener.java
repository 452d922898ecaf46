// Stand-in for the Google Mobile Ads listener (ad service, not rebuilt): no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
