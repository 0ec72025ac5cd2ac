/*
 * Runs the app's main screen: it loads the song library behind a loading fragment, then swaps in
 * the tab fragment, and around it keeps the navigation drawer with a now playing header, the
 * search action view with its suggestion cursor, the now playing button, and the banner,
 * interstitial and reward ads of the basic version. Load state, adapters and handlers are shared
 * with other screens and the player service through static fields in LoadStaticFields and
 * MusicPlayerService. onCreate applies the theme before super.onCreate, registers this activity as
 * the current one, and then picks the loading or tab fragment from the load state. setFragment
 * with a MainFragment starts the new song finder and opens any pending search. Changes from other
 * threads reach the views only through uiHandler posts.
 */
package com.sollevel.malith.naginimusic;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * The launcher: loads the library through AsyncTaskRunner behind TestFragment, then shows
 * MainFragment's tabs, with the navigation drawer (now playing, playlists, recipes, screens), the
 * search action view, the now playing button and the ads of the basic version.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerHeaderApplier, NavigationDrawerMenuApplier, ViewPagerAdapterRefresher {
    /**
     * Static so loadInterstitialAd can fill it from a Context alone, with no activity instance.
     */
    static InterstitialAd interstitialAd;
    /**
     * When false, the next header pass reloads title, artist and art even if the song path is
     * unchanged; applyNavigationDrawerHeader sets it true after such a reload.
     */
    static boolean fromPlayOrPause;
    /**
     * Last visibility asked for through toggleFAB; it is static, so a recreated activity starts
     * its button hidden or shown to match.
     */
    static boolean shouldShowFAB;
    /**
     * Holds the current suggestion rows; search replaces it on every query rather than clearing
     * it.
     */
    static MatrixCursor matrixCursor;
    /**
     * showRewardAd shows the ad only while this is true and clears it, so one load is shown at
     * most once; loadRewardAd clears it before each request.
     */
    boolean rewardAdLoaded;
    /**
     * Read once in onCreate; when true the header time shows "-remaining" instead of the total
     * length.
     */
    boolean showRemainingTime;
    /**
     * Checked in onResume, where a true value recreates the activity once so a new theme takes
     * effect.
     */
    boolean shouldSetTheme;
    /**
     * Receives the new song count under the key "newlyAdded" and runs on the main looper.
     */
    Handler handlerToSetNewSongs;

    /**
     * Column order must match the Object arrays that addMatches puts in each row.
     */
    private static final String[] SEARCH_COLUMNS = {"_id", "songTitle", "songPath", "isTrack"};
    // How long a collected reward keeps the bottom banner away.
    private static final long AD_HIDE_PERIOD = 24L * 60 * 60 * 1000;
    /**
     * Play list entries and recipe entries in the drawer are told apart by these group ids, since
     * both use item id 0.
     */
    private static final int GROUP_PLAY_LIST = 1, GROUP_RECIPE = 2;
    /**
     * Item ids for the More entries, New Recipe and the Re scan action; they must stay nonzero
     * because id 0 marks play list and recipe names.
     */
    private static final int NEW_RECIPE = 1, EQUALIZER = 2, THEMES = 3, SETTINGS = 4, TUTORIAL = 5, ABOUT = 6, BUY = 7, HIDE_ADS = 8, RESCAN = 9;

    /**
     * Every view change from other threads or timers is posted here; onPause and onDestroy remove
     * what is pending.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending header redraw and the
     * one-second refresh never stacks copies.
     */
    private final Runnable headerApplier = new Runnable() {
        @Override
        public void run() {
            applyNavigationDrawerHeader();
        }
    };
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private View header;
    /**
     * Path of the song the header currently shows, or null when nothing is active; compared to
     * skip reloading details.
     */
    private String headerPath;
    private FloatingActionButton floatingActionButton;
    private AdView adView;
    private RewardedVideoAd rewardedVideoAd;
    private Dialog adLoadingDialog;
    private BillHandler billHandler;
    /**
     * While true, purchase results show no dialogs or toasts here.
     */
    private boolean overrideBillResponseUI;
    /**
     * Keeps startNewSongFinder to one run per activity instance, although setFragment may show
     * MainFragment several times.
     */
    private boolean newSongFinderStarted;
    /**
     * Query carried in by an intent, kept until the search item exists and the library is loaded;
     * "" opens an empty search.
     */
    private String pendingSearch;

    /**
     * Routes billing results into this activity; failures become an error dialog unless another
     * screen handles the UI.
     */
    private final BillHandler.Notifier billNotifier = new BillHandler.Notifier() {
        @Override
        public void onPurchase() {
            MainActivity.this.onPurchase();
        }

        @Override
        public void onFail(int type) {
            // Type 6 maps to the "Could not make a connection" message, so the billing client is
            // reconnected first.
            if (type == 6)
                billHandler.connect();
            // Indexed by the failure type; the null entries at 0 and 3 mean no dialog. For
            // example, type 4 shows "Item already purchased !" and type 3 shows nothing.
            String[] messages = {null, "Purchase was unsuccessful.", "Something went wrong with the process. Please retry.", null,
                    "Item already purchased !", "Error while purchasing.", "Could not make a connection with Google Play.", "No internet access"};
            // Types outside 0..7 are skipped as well, so an unknown code never indexes past the
            // array.
            if (overrideBillResponseUI || type < 0 || type >= messages.length || messages[type] == null)
                return;
            new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, Themes.ALERT_DIALOG_STYLE)).setTitle("Error")
                    .setIcon(R.drawable.ic_error_black_24dp).setMessage(messages[type]).setPositiveButton("OK", null).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is loaded and set before super.onCreate so every view inflated afterwards
        // takes its style.
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.MAIN_ACTIVITY_STYLE);
        super.onCreate(savedInstanceState);
        // Published for other components, which reach the running main screen through this field;
        // onDestroy clears it only if it still points here.
        LoadStaticFields.mainActivity = this;
        LoadStaticFields.itemForSearch = null;
        LoadStaticFields.isMainActivityDestroyed = false;
        // A service still running from an earlier session is told that the main screen is back.
        if (LoadStaticFields.musicPlayerService != null)
            LoadStaticFields.musicPlayerService.onMainActivityStartup();
        setContentView(R.layout.activity_main);
        // The preferences file name is the package name followed by "mainSettings".
        showRemainingTime = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE).getBoolean("showRemainingTime", false);
        // Only stores the query; the menu does not exist yet, so applySearchExtras does the rest
        // later.
        readSearchExtras(getIntent());
        setAppBar();
        // The handler is connected at once so purchase state and failures can reach billNotifier.
        billHandler = new BillHandler(getApplicationContext(), billNotifier);
        billHandler.connect();
        OnlineVerificationClient.verify(getApplicationContext());
        // Pro users get neither the banner nor the interstitial.
        if (!StatusInteractor.isPro(getApplicationContext())) {
            loadBottomAd();
            loadInterstitialAd(getApplicationContext());
        }
        setDrawer();
        setFloatingActionButton();
        findViewById(R.id.mainFragmentHolder).setBackgroundColor(Themes.VIEWPAGER_BACKGROUND_COLOR);

        // Bound to the main looper, so the toast and the reload run on the UI thread whichever
        // thread sends the message.
        handlerToSetNewSongs = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // NEW_SONGS is NewSongFinder's running total; it is shown once and started again.
                int newlyAdded = msg.getData().getInt("newlyAdded");
                NewSongFinder.NEW_SONGS = 0;
                // For example, 1 gives "1 New Song Found" and 3 gives "3 New Songs Found".
                LoadStaticFields.getToast(getApplicationContext(), 0, newlyAdded + (newlyAdded == 1 ? " New Song" : " New Songs") + " Found", false).show();
                requestReload();
                return true;
            }
        });

        // From API 33 audio access uses READ_MEDIA_AUDIO; older versions ask for external storage
        // reads.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Request code 1; a grant is handled in onRequestPermissionsResult, which reloads the
        // library.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);

        // A library already loaded in this process is shown at once; a running load calls
        // setFragment when it is done.
        if (LoadStaticFields.status == 1 && !LoadStaticFields.isAsyncActive)
            setFragment(new MainFragment());
        else if (LoadStaticFields.isAsyncActive)
            setFragment(new TestFragment());
        else
            requestReload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result decides; a reload asked for during
        // a running load is dropped by requestReload.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            requestReload();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        readSearchExtras(intent);
        // Opens the search at once if the menu and library are ready; otherwise the query waits in
        // pendingSearch.
        applySearchExtras();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's arrow in line with the drawer state restored by the layout.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before recreate so the new instance does not recreate again; return
        // skips updating views that are about to be thrown away.
        if (shouldSetTheme) {
            shouldSetTheme = false;
            recreate();
            return;
        }
        // Reapplies the shared button state, which may have changed while another screen was in
        // front.
        toggleFAB(shouldShowFAB);
        setNavigationDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second header refresh while the screen is not visible; onResume starts a
        // new pass.
        uiHandler.removeCallbacks(headerApplier);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending post so none touches this activity's views after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        billHandler.destroy();
        if (adView != null)
            adView.destroy();
        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy(this);
        closeAdLoadingDialog();
        // Another MainActivity may have been started on top of this one; its references stay.
        if (LoadStaticFields.mainActivity == this) {
            LoadStaticFields.isMainActivityDestroyed = true;
            LoadStaticFields.mainActivity = null;
            LoadStaticFields.itemForSearch = null;
            LoadStaticFields.handlerForFavorites = null;
            // The finder's timers and observer belong to the current main screen, so they stop
            // only when that screen goes.
            NewSongFinder.getInstance().exitTimers();
            NewSongFinder.getInstance().unregisterObserver(getApplicationContext());
            MyDataBaseHelper.closeConnections();
        }
    }

    // ============================================================ loading

    /** Loads the library again behind the loading screen; the first load scans the storage. */
    void requestReload() {
        // Plain reload: the database is reused when it already has songs.
        requestReload(false);
    }

    /** With rescan, the storage is scanned for new songs even when the library has some. */
    void requestReload(boolean rescan) {
        // Only one load runs at a time, so a second request is ignored rather than queued.
        if (LoadStaticFields.isAsyncActive)
            return;
        // The loading fragment goes in first; AsyncTaskRunner reports its text through
        // setLoadingText.
        setFragment(new TestFragment());
        // If the "allSongs" table of "songLists" has rows and no rescan was asked for, the library
        // is read from there and storage is not scanned.
        if (!rescan && DatabaseUtils.queryNumEntries(MyDataBaseHelper.getDBHelper(getApplicationContext(), "songLists").getReadableDatabase(), "allSongs") > 0) {
            new AsyncTaskRunner("allSongs", this).execute();
            return;
        }
        // Primary external storage comes first, then any secondary locations; with two secondary
        // locations the array has three paths.
        String[] secondary = LoadStaticFields.getSecondaryStorageLocations(getApplicationContext());
        String[] locations = new String[secondary.length + 1];
        locations[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.arraycopy(secondary, 0, locations, 1, secondary.length);
        new AsyncTaskRunner(locations, this).execute();
    }

    /** Rebuilds the tabs from the current lists (an adapter found its lists missing). */
    void requestRefresh() {
        // Posted so it runs on the main thread whatever thread calls it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped during a load, whose lists are being rebuilt; when it ends, a new
                // MainFragment takes over anyway.
                if (!LoadStaticFields.isAsyncActive && LoadStaticFields.myViewPagerAdapter != null)
                    LoadStaticFields.myViewPagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A song was deleted or retagged from the view's lists. The change shows in every tab, so all
     * the published list adapters are refreshed.
     */
    public void onDataSetChanged(String view, ViewGroup group, int groupPosition, int childPosition, boolean b) {
        // The arguments are not used; every adapter that has been published is refreshed, and null
        // ones are skipped.
        for (BaseAdapter adapter : new BaseAdapter[]{LoadStaticFields.listAdapter, LoadStaticFields.artistGridAdapter,
                LoadStaticFields.albumGridAdapter, LoadStaticFields.genreGridAdapter}) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        for (BaseExpandableListAdapter adapter : new BaseExpandableListAdapter[]{LoadStaticFields.artistListAdapter,
                LoadStaticFields.albumListAdapter, LoadStaticFields.genreListAdapter, LoadStaticFields.directoryListAdapter}) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /** Replaces every fragment (also the pages MainFragment's pager added here) with this one. */
    void setFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // commitAllowingStateLoss lets the swap happen even after the state has been saved, as
        // when a load ends in the background.
        for (Fragment old : manager.getFragments())
            transaction.remove(old);
        transaction.add(R.id.mainFragmentHolder, fragment).commitAllowingStateLoss();
        // Only the tab fragment starts the finder and consumes a pending search, since both need
        // the loaded library.
        if (fragment instanceof MainFragment) {
            startNewSongFinder();
            applySearchExtras();
        }
    }

    void setLoadingText(String text) {
        // The loading fragment publishes itself statically; when none is present the text is
        // dropped.
        if (TestFragment.testFragment != null)
            TestFragment.testFragment.setText(text);
    }

    private void startNewSongFinder() {
        if (newSongFinderStarted)
            return;
        newSongFinderStarted = true;
        NewSongFinder finder = NewSongFinder.getInstance();
        // Unregister before register, and exit before init, so a finder already running from an
        // earlier activity is not doubled.
        finder.unregisterObserver(getApplicationContext());
        finder.registerObserver(getApplicationContext());
        finder.exitTimers();
        finder.initTimers();
    }

    // ============================================================ app bar, search

    private void setAppBar() {
        getWindow().setStatusBarColor(Themes.STATUS_BAR_COLOR);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Themes.APP_BAR_BACKGROUND_COLOR));
        SpannableString title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new ForegroundColorSpan(Themes.APP_BAR_TITLE_TEXT_COLOR), 0, title.length(), 0);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built with the action bar's themed context so the field matches the bar's colors.
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Songs, Artists, Albums");
        // mutate gives this icon its own state, so the color filter does not tint other uses of
        // the same drawable.
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_search_white_24dp).mutate();
        icon.setColorFilter(Themes.APP_BAR_ICON_COLOR_FILTER);
        MenuItem item = menu.add("Search").setIcon(icon).setActionView(searchView);
        // With COLLAPSE_ACTION_VIEW the item shows as an icon that expands into the search field.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Stored so applySearchExtras can expand it later; onCreate and onDestroy clear it.
        LoadStaticFields.itemForSearch = item;
        menu.add(Menu.NONE, RESCAN, Menu.NONE, "Re scan").setIcon(R.drawable.rescan).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // An empty cursor is ready before the first query.
        matrixCursor = new MatrixCursor(SEARCH_COLUMNS);
        MyCursorAdapterForSearch adapter = new MyCursorAdapterForSearch(this);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // The adapter's filter calls this with each typed text; null becomes "", and the
                // text is trimmed and lower-cased to match addMatches.
                return search(constraint == null ? "" : constraint.toString().trim().toLowerCase());
            }
        });
        searchView.setSuggestionsAdapter(adapter);
        ((AutoCompleteTextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text)).setThreshold(1);
        // The menu now exists, so a query stored by onCreate or onNewIntent can be opened.
        applySearchExtras();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Re scan forces a storage scan even when the database already has songs.
        if (item.getItemId() == RESCAN) {
            requestReload(true);
            return true;
        }
        // The drawer toggle consumes the home button; other items go to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Rows of matrixCursor: tracks (isTrack 1, _id = index in songs), then artists (2) and albums
     * (3), _id = index in artists / albums.
     */
    private Cursor search(String text) {
        // A fresh cursor for each query, so the one held by the adapter is not changed under it.
        matrixCursor = new MatrixCursor(SEARCH_COLUMNS);
        // Empty text or a library that is not loaded gives an empty cursor.
        if (text.length() > 0 && LoadStaticFields.status == 1) {
            // Songs come first, then artists, then albums. For example, "lo" matching song title
            // "Hello" at index 4 gives the row {4, "Hello", songs.get(4), 1}.
            addMatches(LoadStaticFields.songsTitles, LoadStaticFields.songs, 1, text);
            addMatches(LoadStaticFields.artists, null, 2, text);
            addMatches(LoadStaticFields.albums, null, 3, text);
        }
        return matrixCursor;
    }

    /**
     * titles and paths are parallel lists; artists and albums pass null paths and get "".
     */
    private void addMatches(List<String> titles, List<String> paths, int isTrack, String text) {
        for (int i = 0; i < titles.size(); i++) {
            // Case is ignored because text arrives lower-cased and each title is lower-cased here.
            if (titles.get(i).toLowerCase().contains(text))
                matrixCursor.addRow(new Object[]{i, titles.get(i), paths == null ? "" : paths.get(i), isTrack});
        }
    }

    private void readSearchExtras(Intent intent) {
        // Only intents flagged with expandSearchView set a query; a missing "searchItems" opens an
        // empty search.
        if (intent.getBooleanExtra("expandSearchView", false))
            pendingSearch = intent.getStringExtra("searchItems") == null ? "" : intent.getStringExtra("searchItems");
    }

    /** Opens the search with the words VoiceCommandReceiverActivity sent, once the library is loaded. */
    private void applySearchExtras() {
        // Needs the query, the search item and a loaded library; otherwise it waits for the call
        // from onCreateOptionsMenu or setFragment.
        if (pendingSearch == null || LoadStaticFields.itemForSearch == null || LoadStaticFields.status != 1)
            return;
        LoadStaticFields.itemForSearch.expandActionView();
        ((SearchView) LoadStaticFields.itemForSearch.getActionView()).setQuery(pendingSearch, false);
        // Cleared so the same query is not opened again on a later call.
        pendingSearch = null;
    }

    // ============================================================ now playing button

    private void setFloatingActionButton() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // A 16 margin on every side, converted to pixels through getPx.
        int margin = LoadStaticFields.getPx(16, this);
        params.setMargins(margin, margin, margin, margin);
        floatingActionButton = new FloatingActionButton(new ContextThemeWrapper(this, Themes.FAB_STYLE));
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_audiotrack_white_24dp).mutate();
        d.setColorFilter(Themes.FAB_COLOR_FILTER);
        floatingActionButton.setImageDrawable(d);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MusicPlayerActivity.class));
            }
        });
        ((CoordinatorLayout) findViewById(R.id.mainCoordinatorLayout)).addView(floatingActionButton, params);
        // Starts hidden unless an earlier toggleFAB asked for it to be shown.
        if (!shouldShowFAB)
            floatingActionButton.hide();
    }

    /** Called from the service's threads, so the button changes on the main thread. */
    void toggleFAB(final boolean show) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The shared flag changes together with the view, in the same main-thread pass.
                shouldShowFAB = show;
                if (show)
                    floatingActionButton.show();
                else
                    floatingActionButton.hide();
            }
        });
    }

    // ============================================================ navigation drawer

    private void setDrawer() {
        drawerLayout = findViewById(R.id.mainDrawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerToggle.getDrawerArrowDrawable().setColorFilter(Themes.APP_BAR_ICON_COLOR_FILTER);
        drawerLayout.addDrawerListener(drawerToggle);
        // Opening the drawer redraws the header, which also restarts the one-second time refresh.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                setNavigationDrawer();
            }
        });
        navigationView = findViewById(R.id.mainNavigationView);
        navigationView.setBackgroundColor(Themes.NAVIGATION_VIEW_BACKGROUND);
        navigationView.setItemTextColor(Themes.NAVIGATION_VIEW_COLOR_STATE_LIST);
        navigationView.setItemIconTintList(Themes.NAVIGATION_VIEW_COLOR_STATE_LIST);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning false leaves the item unchecked, since every entry starts an action
                // rather than marking a section.
                drawerLayout.closeDrawer(GravityCompat.START);
                onDrawerItemSelected(item);
                return false;
            }
        });

        header = navigationView.getHeaderView(0);
        header.setBackgroundColor(Themes.NAV_DRAWER_PLAYER_BACKGROUND_COLOR);
        header.findViewById(R.id.mainDrawerResume).setBackgroundColor(Themes.NAV_DRAWER_RESUME_BACKGROUND_COLOR);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClick(v.getId());
            }
        };
        // All header controls share one listener; art and title fall to the last branch of
        // onHeaderClick and open the player.
        for (int id : new int[]{R.id.mainDrawerArt, R.id.mainDrawerTitle, R.id.mainDrawerPrevious, R.id.mainDrawerPlayPause,
                R.id.mainDrawerNext, R.id.mainDrawerLoop, R.id.mainDrawerFavorite, R.id.mainDrawerResume})
            header.findViewById(id).setOnClickListener(listener);
        // Lets other code redraw the favorite icon here; onDestroy clears it.
        LoadStaticFields.handlerForFavorites = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                if (LoadStaticFields.favoriteImage != 0)
                    ((ImageView) header.findViewById(R.id.mainDrawerFavorite)).setImageResource(LoadStaticFields.favoriteImage);
            }
        });
        onNavigationDrawerMenuItemChanged();
    }

    private void onHeaderClick(int id) {
        if (id == R.id.mainDrawerResume) {
            // WidgetActivity's "play" action restores the last play list.
            startActivity(new Intent(this, WidgetActivity.class).putExtra("widgetId", 1).putExtra("widgetAction", 0));
        } else if (id == R.id.mainDrawerPrevious) {
            sendCommand("formerSong");
        } else if (id == R.id.mainDrawerPlayPause) {
            // The command depends on the current state: pause while playing, otherwise resume.
            sendCommand(MusicPlayerService.playerStatus == MusicPlayerService.PLAYING ? "pause" : "resume");
        } else if (id == R.id.mainDrawerNext) {
            sendCommand("nextSong");
        } else if (id == R.id.mainDrawerLoop) {
            // Cycles through the loop modes, 0 to 1 to 2 and back to 0.
            MusicPlayerService.setLoopStatus((MusicPlayerService.loopStatus + 1) % 3, getApplicationContext());
            syncLooper();
        } else if (id == R.id.mainDrawerFavorite) {
            LoadStaticFields.toggleFavorite(getApplicationContext());
        } else {
            startActivity(new Intent(this, MusicPlayerActivity.class));
        }
    }

    private void sendCommand(String command) {
        // A status of 0 means no player is active, so the commands are dropped.
        if (MusicPlayerService.playerStatus == 0)
            return;
        Bundle args = new Bundle();
        args.putBoolean("isCommand", true);
        args.putString("command", command);
        // The service reads the command from a Bundle under "args", flagged with "isCommand".
        startService(new Intent(getApplicationContext(), MusicPlayerService.class).putExtra("args", args));
    }

    /** The service calls this from its own threads; the header is redrawn on the main thread. */
    @Override
    public void setNavigationDrawer() {
        // Posting the shared Runnable lets any thread ask for a redraw.
        uiHandler.post(headerApplier);
    }

    private void applyNavigationDrawerHeader() {
        // Any pending pass is removed, so at most one is ever scheduled.
        uiHandler.removeCallbacks(headerApplier);
        // Active also needs the playing position inside the play list, so the get below cannot run
        // past its end.
        boolean active = MusicPlayerService.playerStatus != 0 && MusicPlayerService.playList != null
                && MusicPlayerService.playingPosition < MusicPlayerService.playList.size();
        // The resume row appears only with no active song and a saved session.
        boolean resumable = !active && getSharedPreferences(getPackageName() + "lastSaveStatus", MODE_PRIVATE).getBoolean("isSaved", false);
        header.findViewById(R.id.mainDrawerPlayer).setVisibility(active ? View.VISIBLE : View.GONE);
        header.findViewById(R.id.mainDrawerResume).setVisibility(resumable ? View.VISIBLE : View.GONE);
        // The idle view shows only when neither the player nor the resume row does.
        header.findViewById(R.id.mainDrawerIdle).setVisibility(active || resumable ? View.GONE : View.VISIBLE);
        if (!active) {
            headerPath = null;
            return;
        }
        String path = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
        // Pausing or resuming keeps the song, so its details are read again only for a new song.
        if (!fromPlayOrPause || !path.equals(headerPath)) {
            headerPath = path;
            fromPlayOrPause = true;
            ((TextView) header.findViewById(R.id.mainDrawerTitle)).setText(MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
            ((TextView) header.findViewById(R.id.mainDrawerArtist)).setText(LoadStaticFields.getArtist(path));
            setAlbumArt(LoadStaticFields.getAlbumArt(path));
        }
        ((ImageView) header.findViewById(R.id.mainDrawerPlayPause)).setImageResource(MusicPlayerService.playerStatus == MusicPlayerService.PLAYING ? R.drawable.pause_icon : R.drawable.play_icon);
        // In remaining mode the second half is length minus position, with a leading "-".
        int position = (int) MusicPlayerService.getNowPlayingPosition();
        int length = MusicPlayerService.nowPlayingTotalLength;
        ((TextView) header.findViewById(R.id.mainDrawerTime)).setText(MusicPlayerService.getTimeAsString(position) + " / "
                + (showRemainingTime ? "-" + MusicPlayerService.getTimeAsString(length - position) : MusicPlayerService.getTimeAsString(length)));
        if (LoadStaticFields.favoriteImage != 0)
            ((ImageView) header.findViewById(R.id.mainDrawerFavorite)).setImageResource(LoadStaticFields.favoriteImage);
        syncLooper();
        // While playing, the time in the open drawer follows the song.
        if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING && drawerLayout.isDrawerOpen(GravityCompat.START))
            uiHandler.postDelayed(headerApplier, 1000);
    }

    /** The header's loop button, with MusicPlayerActivity's icons for loopStatus 0, 1 and 2. */
    void syncLooper() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted, because the loop button also changes from onHeaderClick and possibly
                // other threads.
                ImageView looper = header.findViewById(R.id.mainDrawerLoop);
                int[] icons = {R.drawable.no_loop_icon, R.drawable.loop_single, R.drawable.loop_all};
                // The index is the loop status, so it must stay in 0..2.
                looper.setImageResource(icons[MusicPlayerService.loopStatus]);
                // The off state gets the theme's dim filter when one exists; other states clear
                // any earlier filter.
                if (MusicPlayerService.loopStatus == 0 && Themes.SYNC_OFF_ARROWS_COLOR_FILTER != null)
                    looper.setColorFilter(Themes.SYNC_OFF_ARROWS_COLOR_FILTER);
                else
                    looper.clearColorFilter();
            }
        });
    }

    void setAlbumArt(Bitmap bitmap) {
        ImageView art = header.findViewById(R.id.mainDrawerArt);
        // Songs without art show the default image.
        if (bitmap != null)
            art.setImageBitmap(bitmap);
        else
            art.setImageResource(R.drawable.default_album_art);
    }

    /** Rebuilds the drawer menu: play lists, recipes, the other screens and the purchase. */
    @Override
    public void onNavigationDrawerMenuItemChanged() {
        Menu menu = navigationView.getMenu();
        // Cleared and rebuilt in full, so it also serves after purchases, ad changes and play list
        // edits.
        menu.clear();
        SubMenu playLists = menu.addSubMenu("Play Lists");
        for (String name : LoadStaticFields.getPlayListNames(getApplicationContext()).keySet())
            playLists.add(GROUP_PLAY_LIST, 0, 0, name).setIcon(R.drawable.playlist_drawer);
        SubMenu recipes = menu.addSubMenu("Recipes");
        // The TreeSet sorts the saved recipe names; a missing set gives an empty section.
        for (String name : new TreeSet<>(getSharedPreferences(getPackageName() + "recipes", MODE_PRIVATE).getStringSet("recipes", new HashSet<String>())))
            recipes.add(GROUP_RECIPE, 0, 0, name).setIcon(R.drawable.recipe);
        // Only this recipe entry has a nonzero id, which lets onDrawerItemSelected tell it from
        // saved recipes.
        recipes.add(GROUP_RECIPE, NEW_RECIPE, 0, "New Recipe").setIcon(R.drawable.add);
        SubMenu more = menu.addSubMenu("More");
        more.add(0, EQUALIZER, 0, "Equalizer").setIcon(R.drawable.equalizer);
        more.add(0, THEMES, 0, "Themes").setIcon(R.drawable.ic_selected_theme);
        more.add(0, SETTINGS, 0, "Settings").setIcon(R.drawable.ic_settings_white_24dp);
        more.add(0, TUTORIAL, 0, "Tutorial").setIcon(R.drawable.help);
        more.add(0, ABOUT, 0, "About").setIcon(R.drawable.description);
        // The purchase entry is shown only in the basic version.
        if (!StatusInteractor.isPro(getApplicationContext()))
            more.add(0, BUY, 0, "Buy Full Version").setIcon(R.drawable.ic_favorite_white_24dp);
        // The hide ads entry is shown only while a banner exists.
        if (adView != null)
            more.add(0, HIDE_ADS, 0, "Hide Ads For A Day").setIcon(R.drawable.hide);
    }

    private void onDrawerItemSelected(MenuItem item) {
        // Play list and recipe entries carry their name only as the title.
        final String name = item.getTitle().toString();
        if (item.getGroupId() == GROUP_PLAY_LIST) {
            // "Recently Played" opens its own screen; "Recently Added" and "Most Played" pass true
            // to getPlayListView.
            if (name.equals("Recently Played"))
                startActivity(new Intent(this, AdvancedGroupedPlayListViewActivity.class).putExtra("playListName", name));
            else
                LoadStaticFields.getPlayListView(name, this, name.equals("Recently Added") || name.equals("Most Played"));
            return;
        }
        // Saved recipes have id 0 and ask whether to play or edit; "New Recipe" has id 1 and falls
        // through to the switch.
        if (item.getGroupId() == GROUP_RECIPE && item.getItemId() == 0) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE)).setTitle(name)
                    .setItems(new String[]{"Play", "Edit"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0)
                                startActivity(new Intent(getApplicationContext(), RecipePlayerActivity.class).putExtra("recipeName", name));
                            else
                                startActivity(new Intent(getApplicationContext(), RecipeCreatingActivity.class).putExtra("isEdit", true).putExtra("recipeName", name));
                        }
                    }).show();
            return;
        }
        switch (item.getItemId()) {
            case NEW_RECIPE:
                startActivity(new Intent(this, RecipeCreatingActivity.class));
                break;
            case EQUALIZER:
                startActivity(new Intent(this, MyEqualizerActivity.class).putExtra("flag", 0));
                break;
            case THEMES:
                startActivity(new Intent(this, ThemeSelectionActivity.class));
                break;
            case SETTINGS:
                startActivity(new Intent(this, MainSettingsActivity.class));
                break;
            case TUTORIAL:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case ABOUT:
                startActivity(new Intent(this, AboutPlayerActivity.class));
                break;
            case BUY:
                billHandler.purchaseFull(this);
                break;
            case HIDE_ADS:
                loadRewardAd();
                break;
        }
    }

    // ============================================================ ads and purchase

    /** Loads the interstitial that AdNotifyActivity shows, with the theme's ad unit. */
    static void loadInterstitialAd(Context context) {
        // The theme is loaded first because the ad unit id comes from Themes.
        Themes.loadTheme(context);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(Themes.AD_UNIT_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** The bottom banner, unless the user is pro or a reward hid it less than a day ago. */
    private void loadBottomAd() {
        // A missing timestamp reads as 0, so the banner shows. For example, a reward 10 hours ago
        // gives less than AD_HIDE_PERIOD and no banner.
        long hiddenAt = getSharedPreferences(getPackageName() + "configurations", MODE_PRIVATE).getLong("adHideTimestamp", 0);
        // Also returns when a banner already exists, so none is ever added twice.
        if (adView != null || StatusInteractor.isPro(getApplicationContext()) || System.currentTimeMillis() - hiddenAt < AD_HIDE_PERIOD)
            return;
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(Themes.AD_UNIT_ID);
        ((FrameLayout) findViewById(R.id.mainAdHolder)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    void destroyBottomAd() {
        if (adView == null)
            return;
        ((ViewGroup) adView.getParent()).removeView(adView);
        adView.destroy();
        adView = null;
        // The drawer loses its hide ads entry, which depends on adView.
        onNavigationDrawerMenuItemChanged();
    }

    private void loadRewardAd() {
        // A new dialog each time; closeAdLoadingDialog dismisses and forgets it.
        adLoadingDialog = new Dialog(this);
        adLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adLoadingDialog.setContentView(R.layout.scanning_layout);
        ((TextView) adLoadingDialog.findViewById(R.id.artist_scan_title)).setText("Loading Ad");
        adLoadingDialog.show();
        rewardAdLoaded = false;
        // The reward ad instance and its listener are created once and reused for later loads.
        if (rewardedVideoAd == null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener(this));
        }
        rewardedVideoAd.loadAd(Themes.AD_UNIT_ID, new AdRequest.Builder().build());
    }

    void showRewardAd() {
        if (rewardAdLoaded) {
            rewardAdLoaded = false;
            rewardedVideoAd.show();
        }
    }

    void closeAdLoadingDialog() {
        // Dismissed only while showing, and the reference is always cleared, so repeated calls do
        // no harm.
        if (adLoadingDialog != null && adLoadingDialog.isShowing())
            adLoadingDialog.dismiss();
        adLoadingDialog = null;
    }

    /** The ad library's error codes: 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    void showRewardAdErrorDialog(int code) {
        // Codes outside 0..3 fall back to "of an error".
        String[] reasons = {"of an internal error", "the request was invalid", "of a network error", "no ad is available now"};
        new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE)).setTitle("Ad Not Loaded")
                .setMessage("The ad could not be loaded because " + (code >= 0 && code < reasons.length ? reasons[code] : "of an error") + ". Please try again later.")
                .setPositiveButton("OK", null).show();
    }

    /** A purchase was granted (BillHandler or PurchaseFinder); nothing happens unless the user is pro. */
    void onPurchase() {
        // The check runs again here, so a callback for a user who is not pro changes nothing.
        if (!StatusInteractor.isPro(getApplicationContext()))
            return;
        gotoProSilently();
        // Suppressed while another screen reports purchases itself.
        if (!overrideBillResponseUI)
            LoadStaticFields.getToast(getApplicationContext(), 0, "Thank you! The full version is active.", true).show();
    }

    /** The purchase failed online verification: the basic version with its ads comes back. */
    void returnToBasic() {
        // loadBottomAd still checks the pro flag and a recent reward before adding a banner.
        loadBottomAd();
        onNavigationDrawerMenuItemChanged();
        if (!overrideBillResponseUI)
            LoadStaticFields.getToast(getApplicationContext(), 2, "The purchase could not be verified. Returned to the basic version.", true).show();
    }

    void gotoProSilently() {
        // Removes the banner and rebuilds the menu without purchase or hide ads entries, showing
        // no message.
        destroyBottomAd();
        onNavigationDrawerMenuItemChanged();
    }

    /** While AdNotifyActivity is open it reports purchases itself, so this screen stays quiet. */
    void setOverrideBillResponseUI(boolean b) {
        // Read by billNotifier, onPurchase and returnToBasic before showing any UI.
        overrideBillResponseUI = b;
    }
}
