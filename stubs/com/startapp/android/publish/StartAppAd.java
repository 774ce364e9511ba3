/*
 * Stand-in for the StartApp SDK's StartAppAd (the SDK is not served here).
 * Ad services are not rebuilt: it is never ready, shows nothing, and every load fails.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void init(Context context, String developerId, String appId) {
    }

    public boolean isReady() {
        return false;
    }

    public void loadAd() {
    }

    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(new Ad());
    }

    public boolean showAd() {
        return false;
    }
}
