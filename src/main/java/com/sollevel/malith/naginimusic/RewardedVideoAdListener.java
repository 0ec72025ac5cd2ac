/*
 * Forwards rewarded video ad events to MainActivity. A loaded ad is shown at once, a failed load
 * closes the loading dialog and shows an error, and a granted reward stores the current time under
 * adHideTimestamp in the configurations preferences and removes the bottom ad. Each of these
 * callbacks catches and logs any Throwable; the other callbacks do nothing.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.reward.RewardItem;
import com.sollevel.malith.naginimusic.Log.Log;

/**
 * Rewarded video ad listener
 */

class RewardedVideoAdListener implements com.google.android.gms.ads.reward.RewardedVideoAdListener {
    private MainActivity mainActivity;
    RewardedVideoAdListener(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }
    @Override
    public void onRewardedVideoAdLoaded() {
        try{
            // The loaded flag is set before showRewardAd is called.
            mainActivity.rewardAdLoaded=true;
            mainActivity.closeAdLoadingDialog();
            mainActivity.showRewardAd();
        }catch (Throwable e){
            Log.e("onRewardLoaded",""+e);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        try{
            LoadStaticFields.getToast(mainActivity.getApplicationContext(),0,"Reward Collected",true).show();
            SharedPreferences.Editor configurations=mainActivity.getSharedPreferences(mainActivity.getPackageName()+"configurations",Context.MODE_PRIVATE).edit();
            // Stores the reward time in milliseconds since the epoch.
            configurations.putLong("adHideTimestamp",System.currentTimeMillis());
            configurations.apply();

            mainActivity.destroyBottomAd();
        }catch (Throwable e){
            Log.e("reward",""+e);
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        try{
            mainActivity.closeAdLoadingDialog();
            // Passes the ad SDK's error code through unchanged.
            mainActivity.showRewardAdErrorDialog(i);
        }catch (Throwable e){
            Log.e("failed to load",""+e);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
