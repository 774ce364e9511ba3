/*
 * Stand-in for the AdMob SDK's AdListener (play-services-ads is not served here).
 * Ad services are not rebuilt: the stand-in InterstitialAd loads no ad and reports a failure.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
