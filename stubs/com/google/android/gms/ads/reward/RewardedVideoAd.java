/* Stand-in for Google Mobile Ads: see com.google.android.gms.ads.AdListener. */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Lacks the library's isLoaded(), pause() and resume().
 */
public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void show();

    void destroy(Context context);
}
