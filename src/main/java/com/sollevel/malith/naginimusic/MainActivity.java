package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.InterstitialAd;

// SKELETON: to be written (issue 5)
public class MainActivity extends AppCompatActivity implements NavigationDrawerHeaderApplier, NavigationDrawerMenuApplier, ViewPagerAdapterRefresher {
    static InterstitialAd interstitialAd;
    static boolean fromPlayOrPause;
    static boolean shouldShowFAB;
    static MatrixCursor matrixCursor;
    boolean rewardAdLoaded;
    boolean showRemainingTime;
    boolean shouldSetTheme;
    Handler handlerToSetNewSongs;

    static void loadInterstitialAd(Context context) { }
    void requestReload() { }
    void requestRefresh() { }
    public void onDataSetChanged(String view, ViewGroup group, int groupPosition, int childPosition, boolean b) { }
    void setFragment(Fragment fragment) { }
    void setLoadingText(String text) { }
    public void setNavigationDrawer() { }
    public void onNavigationDrawerMenuItemChanged() { }
    void syncLooper() { }
    void toggleFAB(boolean show) { }
    void setAlbumArt(Bitmap bitmap) { }
    void onPurchase() { }
    void returnToBasic() { }
    void gotoProSilently() { }
    void setOverrideBillResponseUI(boolean b) { }
    void closeAdLoadingDialog() { }
    void showRewardAd() { }
    void showRewardAdErrorDialog(int code) { }
    void destroyBottomAd() { }
}
