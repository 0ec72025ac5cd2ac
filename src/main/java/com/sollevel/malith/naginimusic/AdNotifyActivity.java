/*
 * Gates a premium feature behind either a full-screen interstitial ad or a pro purchase, then
 * performs that feature's action. The intent's "action" extra selects both the explanatory text
 * shown in the dialog-styled layout and the branch of doAction that runs afterwards, usually
 * writing a preference or starting another activity and finishing. A pro user skips the prompt.
 * Otherwise the ad path runs through showAd and MainAdListener, whose onAdClosed calls doAction,
 * while the purchase path runs through BillHandler, whose Notifier callbacks onPurchase and onFail
 * resume or report. The shared interstitial lives in a static field of MainActivity, and for some
 * settings actions an OnDestroyInterface reopens settings if the activity closes without acting.
 */
package com.sollevel.malith.naginimusic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdListener;
import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The billing handler is built in onCreate, connected in onPostCreate and again in every onResume,
 * and destroyed in onDestroy, so its lifetime matches this activity's.
 */
public class AdNotifyActivity extends AppCompatActivity implements BillHandler.Notifier {

    private BillHandler billHandler;
    private Dialog verifyingDialog;
    /**
     * Static, so it is shared by every instance; counts consecutive ad load requests made by
     * showAd and is reset to zero whenever an ad is shown, waited on, or given up on.
     */
    static int tryCount = 0;
    /**
     * Feature key read from the intent in onCreate; showMainLayout and doAction both switch on it,
     * and an unrecognised value keeps the layout's default texts and makes doAction do nothing.
     */
    String action;
    /**
     * Set by showMainLayout for actions that came from settings, so closing the prompt returns to
     * MainSettingsActivity; doAction nulls it before opening settings itself, and onDestroy runs
     * it at most once.
     */
    private OnDestroyInterface onDestroyInterface;

    public AdNotifyActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme values are loaded into Themes before the dialog style is applied, and both happen
        // before any content view is set.
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        // Created before the action check, so even an activity that finishes at once has a handler
        // for onDestroy to destroy.
        billHandler = new BillHandler(getApplicationContext(), this);
        // Window features must be requested before any content is added, which is why this
        // precedes showMainLayout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        action = getIntent().getStringExtra("action");
        // Without an action there is nothing to gate or perform, so the activity closes before any
        // layout is set.
        if (action == null) {
            finish();
            return;
        }
        showMainLayout();
    }

    @Override
    public void onPurchase() {
        // Ignores the callback unless StatusInteractor now reports pro, so the gated action only
        // runs once pro status is confirmed.
        if (!StatusInteractor.isPro(getApplicationContext())) {
            return;
        }
        // Any failure while dismissing or acting is logged rather than thrown back into the
        // billing callback.
        try {
            if (verifyingDialog != null) {
                verifyingDialog.dismiss();
            }
            doAction();
        } catch (Throwable e) {
            Log.e("onPurchase", "" + e);
        }
    }

    @Override
    public void onFail(int type) {
        Log.e("fail", "from ad activity");
        if (verifyingDialog != null)
            verifyingDialog.dismiss();
        // The builder is prepared up front but only shown for codes that need a dialog; codes not
        // listed below, such as 0 or 5, produce no visible response, and code 4 uses a toast
        // instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE));
        builder.setTitle("Error");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        // failure codes reported by BillHandler
        switch (type) {
            case 7: {
                builder.setMessage("No internet access");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying restarts the whole purchase flow rather than re-verifying.
                        purchaseFull();
                    }
                });
                builder.show();
                break;
            }
            case 6: {
                builder.setMessage("Could not make a connection with Google Play.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reconnects before restarting the purchase, since this code is reported
                        // as a failed connection.
                        billHandler.connect();
                        purchaseFull();
                    }
                });
                builder.show();
                break;
            }
            case 3: {
                builder.setMessage("Don't worry! It seems like we are having a problem with connectivity. If this error continues, make sure you have a working internet connection and reopen the app.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Codes 3 and 2 retry verification through reVerify instead of starting a
                        // new purchase.
                        billHandler.reVerify();
                    }
                });
                builder.show();
                break;
            }
            case 1: {
                builder.setMessage("Purchase was unsuccessful.");
                builder.setPositiveButton("Cancel", null);
                builder.show();
                break;
            }
            case 4: {
                LoadStaticFields.getToast(this, 0, "Item already purchased !", true).show();
                break;
            }
            case 2: {
                builder.setMessage("Something went wrong with the process. Please retry.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        billHandler.reVerify();
                    }
                });
                builder.show();
                break;
            }
        }
    }

    private void purchaseFull() {
        // Every purchase retry from onFail and the Buy button funnel through here.
        billHandler.purchaseFull(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Connects once the activity is fully created; onResume connects again, so connect is
        // called twice on first start.
        billHandler.connect();
        try {
            // Tells the main activity that this screen handles billing responses while it exists;
            // onDestroy resets it. If mainActivity is null the exception is logged and ignored.
            LoadStaticFields.mainActivity.setOverrideBillResponseUI(true);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        billHandler.connect();
        // Re-checks purchases every time the activity returns to the foreground, including after
        // the purchase screen closes.
        billHandler.checkForPurchaseUpdates();
    }

    private void showMainLayout() {
        // Pro users never see the prompt; doAction runs straight from onCreate, and most branches
        // finish the activity before anything is drawn.
        if (StatusInteractor.isPro(getApplicationContext())) {
            //run the action
            doAction();
        } else {
            setContentView(R.layout.dialog_activity);
            findViewById(R.id.big_dialog_layout).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
            final AppCompatTextView title = findViewById(R.id.title);
            final AppCompatTextView content = findViewById(R.id.content);
            final AppCompatButton ad_button = findViewById(R.id.ad_button);
            final AppCompatButton buy_button = findViewById(R.id.buy_button);
            title.setTextColor(Themes.EXPANDABLE_LIST_TITLE_COLOR);
            content.setTextColor(Themes.SONG_LIST_ROW_TITLE_COLOR);

            // Sets the feature text and, for actions launched from settings, the hook that reopens
            // settings when this activity is destroyed without acting.
            switch (action) {
                case "whiteListFolder":
                case "whiteListSwitch": {
                    title.setText("Scan Selected Folders - Premium Feature");
                    content.setText("Enabling this feature allows you to select specific folders to scan for music files.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    // Both folder actions share the text, but only the switch variant returns to
                    // settings on close; whiteListFolder just closes.
                    if (action.equals("whiteListSwitch")) {
                        onDestroyInterface = new OnDestroyInterface() {
                            @Override
                            public void onDestroy() {
                                startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class));
                            }
                        };
                    }
                    break;
                }
                case "durationFilter": {
                    title.setText("Filter By Duration - Premium Feature");
                    content.setText("Enabling this feature allows you to filter music by their length. You can choose to filter out music files shorter" +
                            " than a desired duration or longer than a desired duration or both! .Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    // Opening settings from onDestroy means dismissing the prompt without
                    // unlocking still lands back on the settings screen.
                    onDestroyInterface = new OnDestroyInterface() {
                        @Override
                        public void onDestroy() {
                            startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class));
                        }
                    };
                    break;
                }
                case "fourthClick": {
                    title.setText("The Fourth Click - Premium Feature");
                    content.setText("Enabling this feature allows you to configure an action for a fourth click of your headset button." +
                            " Extremely useful for long term music listeners.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    onDestroyInterface = new OnDestroyInterface() {
                        @Override
                        public void onDestroy() {
                            startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class));
                        }
                    };
                    break;
                }
                case "exportPlayList": {
                    title.setText("Export PlayList - Premium Feature");
                    content.setText("This feature allows you to export a play list in M3U, PLS, XSPF and WPL " +
                            " format. Then you can use another media player to play it.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
                case "importPlayList": {
                    title.setText("Import PlayList - Premium Feature");
                    content.setText("This feature allows you to import a play list of M3U, PLS, XSPF or WPL format and play it directly or " +
                            "save it.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
                case "customEq": {
                    title.setText("Custom Equalizer - Premium Feature");
                    content.setText("This feature allows you to set a customized equalizer preset to any song while the rest of the songs use the" +
                            " common equalizer.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
                case "playMp4":
                case "playMkv": {
                    title.setText("Play MP4 & MKV - Premium Feature");
                    content.setText("This feature allows you to play MP4 and MKV files as audio. This may be helpful if you have" +
                            " a collection of music videos.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
                case "rearrangePlaylist": {
                    title.setText("Re-arrange playlist - Premium Feature");
                    content.setText("This feature allows you to re-arrange the tracks inside a playlist. If the playlist is in sync with the device" +
                            " the changes will be made system wide.Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
                case "zipPlaylist": {
                    title.setText("Zip playlist");
                    content.setText("This feature allows you to make a zip archive containing all the audio files in the playlist with a playlist" +
                            " file in .m3u format. You can extract the contents on any device and enjoy the playlist. Continuing will show you a full screen advertisement.\n" +
                            "\n Alternatively you can buy the ad free version");
                    break;
                }
            }

            // Ad path: the action itself runs later, from MainAdListener.onAdClosed.
            ad_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                }
            });

            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getContext is used because this inside the anonymous listener refers to the
                    // listener, not the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), Themes.ALERT_DIALOG_STYLE));
                    builder.setTitle("Buy Pro");
                    builder.setMessage("The full version of the app is completely ad free and hassle free and provides unlimited access to all the features of the app on all of your devices with a single small payment.");
                    builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Purchase path: the action runs later from onPurchase once
                            // BillHandler reports a purchase and pro status holds.
                            purchaseFull();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            });
        }
    }

    /**
     * Lets anonymous inner listeners obtain the activity as a Context without writing
     * AdNotifyActivity.this.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Static nested class holding only a weak reference, so the static interstitial ad that keeps
     * this listener does not keep a finished activity alive.
     */
    private static class MainAdListener extends AdListener {

        private WeakReference<AdNotifyActivity> activity;

        MainAdListener(AdNotifyActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                // Shows the ad only while the activity still exists; a load that completes after
                // the activity was collected is ignored.
                if (activity.get() != null) {
                    MainActivity.interstitialAd.show();
                }
            } catch (Throwable ignore) {

            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            try {
                // If the activity has been collected, get returns null and the resulting exception
                // is swallowed, so nothing is shown.
                LoadStaticFields.getToast(activity.get(), 2, "Ad not available", false).show();
                activity.get().finish();
            } catch (Throwable ignore) {

            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            try {
                // Clears the static ad first so a later showAd never reuses an ad already shown,
                // then runs the action and starts loading the next ad with the application
                // context.
                MainActivity.interstitialAd = null;
                activity.get().doAction();
                MainActivity.loadInterstitialAd(activity.get().getApplication());
            } catch (Throwable ignore) {

            }
        }
    }

    private void showAd() {
        try {
            // Three cases: a loaded ad is shown at once; an ad still loading gets the listener and
            // a wait screen, and onAdLoaded shows it; with no usable ad, a load is requested and
            // showAd retried.
            if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoaded()) {
                tryCount = 0;
                MainActivity.interstitialAd.setAdListener(new MainAdListener(this));
                MainActivity.interstitialAd.show();
            } else if (MainActivity.interstitialAd != null && MainActivity.interstitialAd.isLoading()) {
                tryCount = 0;
                // Replaces the prompt with a wait screen until MainAdListener.onAdLoaded or
                // onAdFailedToLoad fires.
                setContentView(R.layout.scanning_layout);
                ((TextView) findViewById(R.id.artist_scan_title)).setText("Please Wait");
                MainActivity.interstitialAd.setAdListener(new MainAdListener(this));
            } else {
                // Without internet no ad can load, so the activity closes instead of retrying.
                if (!LoadStaticFields.checkInternet(this)) {
                    LoadStaticFields.getToast(this, 2
                            , "No Internet Access", true).show();
                    finish();
                } else {
                    // Starting at 0, a load is requested, tryCount becomes 1 and showAd recurses;
                    // if the ad is still neither loaded nor loading, a second request makes it 2,
                    // and the third call reaches the else branch, which resets the count and gives
                    // up. So at most two load requests are made per attempt.
                    if (tryCount < 2) {
                        MainActivity.loadInterstitialAd(getApplicationContext());
                        tryCount++;
                        showAd();
                    } else {
                        tryCount = 0;
                        LoadStaticFields.getToast(getApplicationContext(), 1
                                , "Something is not right..", false).show();
                        finish();
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception, including one from the static ad, ends the attempt with a toast and
            // closes the activity.
            LoadStaticFields.getToast(getApplicationContext(), 2
                    , "Ad not available", false).show();
            finish();
        }
    }

    /**
     * Performs the feature for action after it has been unlocked by an ad, a purchase, or pro
     * status; each branch reads its own intent extras and most finish this activity and hand off
     * to another. finish only schedules destruction, so the startActivity calls after it still
     * run.
     */
    private void doAction() {
        switch (action) {
            case "whiteListFolder": {
                String folder = getIntent().getStringExtra("directory");
                // A missing directory returns without finishing, so the activity stays open.
                if (folder == null) {
                    return;
                }
                whiteListFolder(folder);
                break;
            }
            case "whiteListSwitch": {
                // Defaults to true, so callers must pass false explicitly to avoid flagging a
                // reload.
                boolean shouldRefresh = getIntent().getBooleanExtra("mainActivityRefresh", true);
                SharedPreferences mainSettingsPreferences = getSharedPreferences(getPackageName() + "mainSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSettingsPreferences.edit();
                editor.putBoolean("whiteListFolders", true);
                editor.apply();
                if (shouldRefresh) {
                    LoadStaticFields.shouldReload = true;
                }
                // Cleared before finish so onDestroy does not open a second MainSettingsActivity
                // beside the one started below, which receives the action name as
                // postResumeAction.
                onDestroyInterface = null;
                finish();
                startActivity(new Intent(AdNotifyActivity.this, MainSettingsActivity.class).putExtra("postResumeAction", "whiteListSwitch"));
                break;
            }
            case "durationFilter": {
                SharedPreferences mainSettingsPreferences = getSharedPreferences(getPackageName() + "mainSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSettingsPreferences.edit();
                editor.putBoolean("filterByLength", true);
                editor.apply();
                onDestroyInterface = null;
                finish();
                startActivity(new Intent(AdNotifyActivity.this, MainSettingsActivity.class).putExtra("postResumeAction", "durationFilter"));
                break;
            }
            case "fourthClick": {
                SharedPreferences mainSettingsPreferences = getSharedPreferences(getPackageName() + "mainSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mainSettingsPreferences.edit();
                editor.putBoolean("detectHeadsetFourthClick", true);
                editor.apply();
                onDestroyInterface = null;
                finish();
                startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class).putExtra("postResumeAction", "fourthClick"));
                break;
            }
            case "exportPlayList": {
                String path = getIntent().getStringExtra("playListName");
                // Finishes before checking the name, so a missing playlist name still closes the
                // activity.
                finish();
                if (path == null) {
                    return;
                }
                startActivity(new Intent(AdNotifyActivity.this, PlayListExporterActivity.class).putExtra("playListName", path).putExtra("shouldShowAd", false));
                break;
            }
            case "importPlayList": {
                String path = getIntent().getStringExtra("path");
                // Same ordering as export: the activity closes even when no path was supplied.
                finish();
                if (path == null) {
                    return;
                }
                startActivity(new Intent(AdNotifyActivity.this, PlayListImporterActivity.class).putExtra("path", path).putExtra("shouldShowAd", false));
                break;
            }
            case "customEq": {
                ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
                // methodParams is read only when callMethod is true; otherwise a null bundle is
                // forwarded alongside callMethod false.
                boolean shouldCallMethod = getIntent().getBooleanExtra("callMethod", false);
                Bundle callBack = null;
                if (shouldCallMethod) {
                    callBack = getIntent().getBundleExtra("methodParams");
                }
                finish();
                if (paths == null) {
                    return;
                }
                startActivity(new Intent(AdNotifyActivity.this, CustomEqActivity.class).putExtra("paths", paths)
                        .putExtra("shouldShowAd", false).putExtra("callMethod", shouldCallMethod).putExtra("methodParams", callBack));
                break;
            }
            case "playMp4": {
                // MP4 and MKV are enabled by separate boolean keys, named by file extension, in
                // the allowedFormats preference file.
                SharedPreferences formatPreferences = getSharedPreferences(getPackageName() + "allowedFormats", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = formatPreferences.edit();
                editor.putBoolean(".mp4", true);
                editor.apply();
                finish();
                startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class).putExtra("postResumeAction", "playMp4"));
                break;
            }
            case "playMkv": {
                SharedPreferences formatPreferences = getSharedPreferences(getPackageName() + "allowedFormats", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = formatPreferences.edit();
                editor.putBoolean(".mkv", true);
                editor.apply();
                finish();
                startActivity(new Intent(getApplicationContext(), MainSettingsActivity.class).putExtra("postResumeAction", "playMkv"));
                break;
            }
            case "rearrangePlaylist": {
                // A missing display name is forwarded as null; unlike export and import, this
                // branch does not return early.
                String playlistDisplayName = getIntent().getStringExtra("playListDisplayName");
                Intent intent = new Intent(AdNotifyActivity.this, PlayListReOrderActivity.class);
                intent.putExtra("playListDisplayName", playlistDisplayName);
                intent.putExtra("showAd", false);
                finish();
                startActivity(intent);
                break;
            }
            case "zipPlaylist": {
                // Read under the key playListName but forwarded under playlistName, the key the
                // target activity is given.
                String playlistDisplayName = getIntent().getStringExtra("playListName");
                Intent intent = new Intent(AdNotifyActivity.this, PlayListZipActivity.class);
                intent.putExtra("playlistName", playlistDisplayName);
                intent.putExtra("shouldShowAd", false);
                finish();
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Asks for confirmation, then on a background thread makes folder the only whitelisted folder
     * and enables whitelisting, showing a progress dialog until the thread signals handler.
     */
    private void whiteListFolder(final String folder) {
        final Context activity = AdNotifyActivity.this;
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, Themes.ALERT_DIALOG_STYLE));
        builder.setTitle(folder);
        builder.setMessage("Are you sure to use only this folder and its sub folders to scan music files ? (You can undo this in Settings)");
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Dialog) dialog).setOnDismissListener(null);
                dialog.dismiss();
                final Dialog progressDialog = new Dialog(new ContextThemeWrapper(activity, Themes.ALERT_DIALOG_STYLE));
                // Stored in a shared static field so the dialog currently on screen can be reached
                // from outside this method.
                LoadStaticFields.currentDisplayingDialog = progressDialog;
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(R.layout.scanning_layout);
                ((TextView) progressDialog.findViewById(R.id.artist_scan_title)).setText("Preparing");
                // Runs when the background thread sends its message: clears the in-progress flag,
                // asks the main activity to reload if a reload was flagged, dismisses the progress
                // dialog and finishes. If requestReload throws, shouldReload stays true.
                final CommonStaticHandler handler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
                    @Override
                    public void runMethod() {
                        LoadStaticFields.blackListingInProgress = false;
                        if (LoadStaticFields.shouldReload) {
                            try {
                                LoadStaticFields.mainActivity.requestReload();
                                LoadStaticFields.shouldReload = false;
                            } catch (Throwable e) {
                                Log.e("Error", "" + e);
                            }
                        }
                        progressDialog.setCancelable(true);
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable t) {
                            Log.e("Error", "" + t);
                        }
                        finish();
                    }
                });
                new CommonStaticHandler(new CommonStaticHandlerMethod() {
                    @Override
                    public void runMethod() {
                        progressDialog.dismiss();
                        activity.startActivity(new Intent(activity, ItemPurchaseActivity.class).putExtra("item", "whiteList"));
                    }
                });
                new CommonStaticHandler(new CommonStaticHandlerMethod() {
                    @Override
                    public void runMethod() {
                        progressDialog.dismiss();
                        LoadStaticFields.getToast(activity, 2,
                                "Error Occurred", true).show();
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setCancelable(false);
                        // Marks the folder work as running until handler's method clears it.
                        LoadStaticFields.blackListingInProgress = true;
                        List<String> folderList = new ArrayList<>();
                        // The keys of the whiteListedFolders file are the folder paths, since the
                        // write below stores each folder under its own path.
                        folderList.addAll(activity.getSharedPreferences(activity.getPackageName() + "whiteListedFolders", MODE_PRIVATE).getAll().keySet());
                        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + "mainSettings", MODE_PRIVATE);
                        boolean whiteListNotEnabled = !sharedPreferences.getBoolean("whiteListFolders", false);
                        if (whiteListNotEnabled) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("whiteListFolders", true);
                            // commit writes synchronously; this runs on the background thread, so
                            // the main thread does not wait on it.
                            editor.commit();
                        }
                        // The stored list is left alone only when it holds exactly this folder.
                        // For stored [/a] and folder /a nothing is rewritten; for [/a, /b] or an
                        // empty list the file is cleared and rewritten to hold only /a.
                        boolean shouldBlackList = true;
                        for (String folder1 : folderList) {
                            if (folder.equals(folder1) && folderList.size() == 1) {
                                shouldBlackList = false;
                                break;
                            }
                        }
                        if (shouldBlackList) {
                            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName() + "whiteListedFolders", MODE_PRIVATE).edit();
                            // Clearing first makes the chosen folder the single entry, not an
                            // addition to the earlier ones.
                            editor.clear();
                            editor.putString(folder, folder);
                            editor.commit();
                            LoadStaticFields.shouldReload = true;
                        } else if (whiteListNotEnabled) {
                            LoadStaticFields.shouldReload = true;
                        }
                        // Signals completion; the message reaches handler, which does the
                        // dismissal and finishing.
                        handler.obtainMessage().sendToTarget();
                    }
                }).start();
                // Shown right after the thread starts; the thread only changes the dialog's
                // cancelable flag, and dismissal happens in handler.
                progressDialog.show();
            }
        });
        // Fires when the confirmation is dismissed without Continue, which removes it first and
        // finishes the activity through the handler instead.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        // A failure to show the confirmation is only logged, and the activity stays open.
        try {
            builder.show();
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked for null before destroying, so onDestroy never dereferences a handler that was
        // not created.
        if (billHandler != null) {
            billHandler.destroy();
        }
        try {
            // Reverses the override set in onPostCreate so the main activity handles billing
            // responses again.
            LoadStaticFields.mainActivity.setOverrideBillResponseUI(false);
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        // Runs the settings hook only when doAction has not already opened settings, then clears
        // it so it cannot run twice.
        if(onDestroyInterface != null){
            onDestroyInterface.onDestroy();
            onDestroyInterface = null;
        }
    }

    /**
     * Callback run once from onDestroy, used to reopen MainSettingsActivity when the prompt for a
     * settings feature closes without the action being performed.
     */
    interface OnDestroyInterface{
        void onDestroy();
    }
}
