/* Stand-in for Google Mobile Ads: see com.google.android.gms.ads.AdListener. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
