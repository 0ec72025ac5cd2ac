/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads, the 19.x API), which no registry here
 * serves. No ad ever fills: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
