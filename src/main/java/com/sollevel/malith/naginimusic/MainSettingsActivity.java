/*
 * Builds a dialog-styled settings screen in which each switch, seek bar, spinner and the duration
 * range bar is bound to a key in the main preferences file and writes every change as it happens.
 * onCreate must load the preferences field before any bind helper runs, because each helper reads
 * its starting value from it. Changes that affect the music library set the shared
 * LoadStaticFields.shouldReload flag, which onDestroy consumes once, when the screen really
 * closes. The two folder lists live in their own preference files, and they are refilled by
 * updateDataSet after a folder picker returns through onActivityResult or an adapter removes an
 * entry.
 */
package com.sollevel.malith.naginimusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the "<pkg>mainSettings" preferences that the player reads. Premium switches are turned on
 * only through AdNotifyActivity, which writes the preference and reopens this screen with
 * "postResumeAction"; turning them off is written here.
 */
public class MainSettingsActivity extends AppCompatActivity implements DataSetNotifier {

    /**
     * Request codes passed to DirectoryPickActivity; onActivityResult uses them to decide which
     * folder file receives the picked path.
     */
    private static final int BLACK_LIST_REQUEST = 61;
    private static final int WHITE_LIST_REQUEST = 62;
    /**
     * Length in seconds at the right end of the duration bar, that is 10:00. Reaching it is stored
     * as -1, meaning no maximum.
     */
    private static final int MAX_DURATION = 600;

    private SharedPreferences preferences;
    private final List<String> blackListedFolders = new ArrayList<>();
    private final List<String> whiteListedFolders = new ArrayList<>();
    private RecyclerView blackListView, whiteListView;
    private SwitchCompat blackListSwitch;
    private EditText lastFmUserName, lastFmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is loaded and set, and the title feature requested, before setContentView,
        // because a window feature requested after the content is set is rejected and a later
        // theme would not style the inflated views.
        Themes.loadTheme(this);
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_settings);
        findViewById(R.id.settingsScrollView).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ViewGroup content = findViewById(R.id.settingsContent);
        // Recolours only the direct TextView children of the content group. Those tagged "header"
        // get the title colour and the rest get the row colour; nested views keep their layout
        // colours.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                ((TextView) content.getChildAt(i)).setTextColor("header".equals(content.getChildAt(i).getTag()) ? Themes.EXPANDABLE_LIST_TITLE_COLOR : Themes.SONG_LIST_ROW_TITLE_COLOR);
            }
        }
        preferences = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE);
        // Shared by the double, triple and fourth click spinners. Each uses offset 0, so a stored
        // value is the index into this array.
        String[] clickActions = {"Next song", "Previous song", "Change loop mode", "Toggle shuffle", "Forward 10 seconds",
                "Rewind 10 seconds", "Restart song", "Voice command", "Stop player"};

        bindSwitch(R.id.settingsPauseWhenNoisy, "pauseWhenNoisy", true);
        bindSwitch(R.id.settingsIncrementVolume, "incrementVolume", true);
        bindSwitch(R.id.settingsBroadcastPlayer, "broadcastPlayer", false);
        bindSwitch(R.id.settingsIncludeArtistName, "includeArtistNameInSearch", true);
        bindSwitch(R.id.settingsMarqueeGridText, "marqueeGridText", false);
        findViewById(R.id.settingsTheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ThemeSelectionActivity.class));
            }
        });

        bindSwitch(R.id.settingsShouldCrossFade, "shouldCrossFade", false);
        // For example the cross fade bar covers 1 to 30 s, so its SeekBar range is 0..29 and the
        // default 15 sits at progress 14.
        bindSeekBar(R.id.settingsCrossFadeThreshold, R.id.settingsCrossFadeThresholdText, "crossFadeThreshold", 15, 1, 30, 1, "Cross fade duration", " s");
        bindSeekBar(R.id.settingsCrossFadeThrottle, R.id.settingsCrossFadeThrottleText, "crossFadeThrottle", 300, 100, 1000, 1, "Fade out step", " ms");
        bindSeekBar(R.id.settingsCrossFadeInThrottle, R.id.settingsCrossFadeInThrottleText, "crossFadeInThrottle", 300, 100, 1000, 1, "Fade in step", " ms");
        // With offset -1 the stored values run from -1 to 1. The default 0 selects position 1,
        // "Both channels", and picking "Towards left" stores -1.
        bindSpinner(R.id.settingsFadeOutDir, "fadeOutDir", 0, new String[]{"Towards left", "Both channels", "Towards right"}, -1);
        bindSpinner(R.id.settingsFadeInDir, "fadeInDir", 0, new String[]{"From left", "Both channels", "From right"}, -1);

        bindSwitch(R.id.settingsShouldSleepRunnerFade, "shouldSleepRunnerFade", false);
        bindSeekBar(R.id.settingsSleepRunnerThreshold, R.id.settingsSleepRunnerThresholdText, "sleepRunnerThreshold", 55, 1, 99, 1, "Start fading after", " % of the time");

        bindSwitch(R.id.settingsEnableShake, "enableShake", false);
        // Scale 10 turns the stored float into tenths: a stored 2.0 shows as "Shake force : 2.0
        // g", and the bar spans 1.5 to 5.0 g.
        bindSeekBar(R.id.settingsShakeThreshold, R.id.settingsShakeThresholdText, "shakeThreshold", 20, 15, 50, 10, "Shake force", " g");
        bindSpinner(R.id.settingsShakeAction, "shakeAction", 0, new String[]{"Play / pause", "Next song", "Previous song",
                "Forward 10 seconds", "Rewind 10 seconds", "Restart song"}, 0);

        bindSeekBar(R.id.settingsClickInterval, R.id.settingsClickIntervalText, "clickInterval", 800, 300, 1500, 1, "Click interval", " ms");
        bindSwitch(R.id.settingsDetectDoubleClick, "detectHeadsetDoubleClick", true);
        bindSpinner(R.id.settingsDoubleClickAction, "headsetDoubleClickAction", 0, clickActions, 0);
        bindSwitch(R.id.settingsDetectTripleClick, "detectHeadsetTripleClick", true);
        bindSpinner(R.id.settingsTripleClickAction, "headsetTripleClickAction", 1, clickActions, 0);
        // The switch shows the stored "detectHeadsetFourthClick" value, while "fourthClick" is
        // only the action name sent when it is turned on.
        bindPremiumSwitch(R.id.settingsDetectFourthClick, "fourthClick", preferences.getBoolean("detectHeadsetFourthClick", false));
        // Default 6 is index 6 of clickActions, "Restart song"; the triple click default 1 is
        // "Previous song".
        bindSpinner(R.id.settingsFourthClickAction, "headsetFourthClickAction", 6, clickActions, 0);

        bindSwitch(R.id.settingsLastFmScrobble, "lastFmScrobble", false);
        lastFmUserName = findViewById(R.id.settingsLastFmUserName);
        lastFmPassword = findViewById(R.id.settingsLastFmPassword);
        lastFmUserName.setText(preferences.getString("lastFmUserName", ""));
        lastFmPassword.setText(preferences.getString("lastFmPassword", ""));

        bindSpinner(R.id.settingsViewModel, "viewModel", 0, new String[]{"Grid", "List"}, 0);
        SharedPreferences formats = getSharedPreferences(getPackageName() + "allowedFormats", MODE_PRIVATE);
        // The video format switches read their state from the separate allowedFormats file, keyed
        // by file extension.
        bindPremiumSwitch(R.id.settingsPlayMp4, "playMp4", formats.getBoolean(".mp4", false));
        bindPremiumSwitch(R.id.settingsPlayMkv, "playMkv", formats.getBoolean(".mkv", false));
        bindPremiumSwitch(R.id.settingsFilterByLength, "durationFilter", preferences.getBoolean("filterByLength", false));
        bindDurationRange();

        // The returned switch is kept so onActivityResult can turn black listing on after a folder
        // is added.
        blackListSwitch = bindSwitch(R.id.settingsBlackListFolders, "blackListFolders", false);
        bindPremiumSwitch(R.id.settingsWhiteListFolders, "whiteListSwitch", preferences.getBoolean("whiteListFolders", false));
        // Both recycler views must be assigned before updateDataSet, which notifies the adapters
        // of both.
        blackListView = bindFolderList(R.id.settingsBlackList, blackListedFolders, false);
        whiteListView = bindFolderList(R.id.settingsWhiteList, whiteListedFolders, true);
        updateDataSet();
        findViewById(R.id.settingsAddBlackListFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), DirectoryPickActivity.class), BLACK_LIST_REQUEST);
            }
        });
        // Folders are added to the white list only while white listing is on, that is after the gate.
        View addWhiteListFolder = findViewById(R.id.settingsAddWhiteListFolder);
        // The button's enabled state is read only here. Turning white listing on finishes this
        // screen, so a reopened screen reads the new value.
        addWhiteListFolder.setEnabled(preferences.getBoolean("whiteListFolders", false));
        addWhiteListFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), DirectoryPickActivity.class), WHITE_LIST_REQUEST);
            }
        });

        // Recreation after a rotation keeps the launching intent, so the action would otherwise
        // run a second time and could open the picker again.
        if (savedInstanceState == null) {
            handlePostResumeAction(getIntent().getStringExtra("postResumeAction"));
        }
    }

    /**
     * Finishes an unlock that AdNotifyActivity completed: the library is reloaded for the filters,
     * an empty white list asks for a folder, and the screen scrolls to the unlocked setting.
     */
    private void handlePostResumeAction(String action) {
        // A normal launch carries no extra, so nothing happens.
        if (action == null) {
            return;
        }
        int target;
        switch (action) {
            case "whiteListSwitch":
                target = R.id.settingsWhiteListFolders;
                if (whiteListedFolders.isEmpty()) {
                    LoadStaticFields.getToast(this, Toast.LENGTH_LONG, "Select a folder to scan", true).show();
                    startActivityForResult(new Intent(getApplicationContext(), DirectoryPickActivity.class), WHITE_LIST_REQUEST);
                }
                break;
            case "durationFilter":
                target = R.id.settingsFilterByLength;
                LoadStaticFields.shouldReload = true;
                break;
            case "fourthClick":
                target = R.id.settingsDetectFourthClick;
                break;
            case "playMp4":
            case "playMkv":
                // Both video formats scroll to the mp4 switch.
                target = R.id.settingsPlayMp4;
                LoadStaticFields.shouldReload = true;
                break;
            default:
                // An unknown action returns before any scrolling, so no view lookup is done for
                // it.
                return;
        }
        final View view = findViewById(target);
        final ScrollView scrollView = findViewById(R.id.settingsScrollView);
        // The scroll is posted so it runs after layout, when the target's top offset within its
        // parent is known; before layout getTop would still be 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop());
            }
        });
    }

    private SwitchCompat bindSwitch(int id, final String key, boolean defaultValue) {
        SwitchCompat switchCompat = findViewById(id);
        // The stored value is set before the listener is attached, so loading the screen does not
        // write it back or push it to the player.
        switchCompat.setChecked(preferences.getBoolean(key, defaultValue));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(key, isChecked).apply();
                // Every key reaches applyToPlayer, but only the cases listed there have an effect.
                applyToPlayer(key, isChecked);
            }
        });
        return switchCompat;
    }

    /**
     * Settings the running player holds in memory take effect at once; the others are read when
     * next used.
     */
    private void applyToPlayer(String key, boolean value) {
        // May be null when no service is running. The static flags are still updated then, and
        // only the instance calls are skipped.
        MusicPlayerService service = LoadStaticFields.musicPlayerService;
        switch (key) {
            case "shouldCrossFade":
                if (service != null) {
                    service.setCrossFading(value);
                }
                break;
            case "enableShake":
                MusicPlayerService.enableShakeDetector = value;
                if (service != null) {
                    if (value) {
                        service.enableShakeDetector();
                    } else {
                        service.unregisterShakeListener();
                    }
                }
                break;
            case "broadcastPlayer":
                MusicPlayerService.shouldBroadcast = value;
                break;
            case "blackListFolders":
                LoadStaticFields.blackListUpdated = true;
                LoadStaticFields.shouldReload = true;
                break;
        }
    }

    /**
     * Turning on goes through AdNotifyActivity, which reopens settings when done (or abandoned for
     * most actions), so this screen closes. Turning off is written here.
     */
    private void bindPremiumSwitch(int id, final String action, boolean checked) {
        SwitchCompat switchCompat = findViewById(id);
        // The state is set before the listener is attached, so showing an already unlocked switch
        // does not start AdNotifyActivity.
        switchCompat.setChecked(checked);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent(getApplicationContext(), AdNotifyActivity.class).putExtra("action", action);
                    if (action.equals("whiteListSwitch")) {
                        // An empty white list is filled first, and that reloads the library.
                        intent.putExtra("mainActivityRefresh", !whiteListedFolders.isEmpty());
                    }
                    startActivity(intent);
                    // Finishing leads to onDestroy with isFinishing true, so any pending reload
                    // request is made before AdNotifyActivity's flow continues.
                    finish();
                    return;
                }
                switch (action) {
                    case "whiteListSwitch":
                        preferences.edit().putBoolean("whiteListFolders", false).apply();
                        // Folders can no longer be added once white listing is off. The stored
                        // white list entries are kept.
                        findViewById(R.id.settingsAddWhiteListFolder).setEnabled(false);
                        LoadStaticFields.shouldReload = true;
                        break;
                    case "durationFilter":
                        preferences.edit().putBoolean("filterByLength", false).apply();
                        LoadStaticFields.shouldReload = true;
                        break;
                    case "fourthClick":
                        preferences.edit().putBoolean("detectHeadsetFourthClick", false).apply();
                        break;
                    case "playMp4":
                    case "playMkv":
                        getSharedPreferences(getPackageName() + "allowedFormats", MODE_PRIVATE).edit()
                                .putBoolean(action.equals("playMp4") ? ".mp4" : ".mkv", false).apply();
                        LoadStaticFields.shouldReload = true;
                        break;
                }
            }
        });
    }

    /**
     * The bar runs from min to max; scale 10 stores the value divided by 10 as a float.
     */
    private void bindSeekBar(int seekBarId, int textId, final String key, int defaultValue, final int min, int max,
                             final int scale, final String label, final String unit) {
        final TextView textView = findViewById(textId);
        SeekBar seekBar = findViewById(seekBarId);
        // Scaled keys are stored as floats. A stored 2.7 with scale 10 becomes the int 27, and
        // Math.round absorbs float error such as 26.999.
        int value = (scale == 1) ? preferences.getInt(key, defaultValue) : Math.round(preferences.getFloat(key, (float) defaultValue / scale) * scale);
        // A stored value outside the range is shown at the nearest end but is not rewritten unless
        // the user moves the bar.
        value = Math.max(min, Math.min(max, value));
        // SeekBar progress starts at 0, so the bar is shifted by min: progress p means value min +
        // p.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        textView.setText(label + " : " + ((scale == 1) ? "" + value : "" + (float) value / scale) + unit);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = min + progress;
                textView.setText(label + " : " + ((scale == 1) ? "" + value : "" + (float) value / scale) + unit);
                // Programmatic progress changes, such as the initial setProgress, update only the
                // label; only user moves are written.
                if (fromUser) {
                    if (scale == 1) {
                        preferences.edit().putInt(key, value).apply();
                    } else {
                        preferences.edit().putFloat(key, (float) value / scale).apply();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The stored value is the item position plus offset.
     */
    private void bindSpinner(int id, final String key, int defaultValue, String[] labels, final int offset) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single, R.id.text1, Arrays.asList(labels)));
        // The stored value minus offset is clamped into the label range, so a stale or
        // out-of-range value selects the first or last item instead of failing.
        spinner.setSelection(Math.max(0, Math.min(labels.length - 1, preferences.getInt(key, defaultValue) - offset)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tabs are built again with the other view.
                if (key.equals("viewModel") && preferences.getInt(key, 0) != position) {
                    LoadStaticFields.shouldReload = true;
                }
                // The same initial callback also rewrites the current selection, so a key that was
                // never stored gets its default written.
                preferences.edit().putInt(key, position + offset).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Minimum and maximum duration in seconds; the right end means no maximum (-1).
     */
    private void bindDurationRange() {
        final TextView textView = findViewById(R.id.settingsDurationText);
        RangeSeekBar rangeSeekBar = findViewById(R.id.settingsDurationRange);
        int minDuration = preferences.getInt("minDuration", 0);
        int maxDuration = preferences.getInt("maxDuration", -1);
        rangeSeekBar.setMax(MAX_DURATION);
        // A stored -1 maximum places the right thumb at the end of the bar.
        rangeSeekBar.setPositions(minDuration, maxDuration < 0 ? MAX_DURATION : maxDuration);
        textView.setText(getDurationText(minDuration, maxDuration));
        rangeSeekBar.setListener(new RangeSeekBar.RangeSeekBarListener() {
            @Override
            public void onChanged(float pos1, float pos2, boolean isByUser) {
                int min = Math.round(pos1);
                // The right thumb rounded to 600 or more stores -1. For example, positions 90.4
                // and 600.0 store min 90 and max -1, shown as "From 1:30 to no limit".
                int max = (Math.round(pos2) >= MAX_DURATION) ? -1 : Math.round(pos2);
                // Callbacks during a drag that round to the stored seconds write nothing and do
                // not request a reload.
                if (min != preferences.getInt("minDuration", 0) || max != preferences.getInt("maxDuration", -1)) {
                    preferences.edit().putInt("minDuration", min).putInt("maxDuration", max).apply();
                    textView.setText(getDurationText(min, max));
                    LoadStaticFields.shouldReload = true;
                }
            }
        });
    }

    private String getDurationText(int min, int max) {
        // Seconds are split into minutes and zero-padded seconds, so 125 shows as "2:05".
        return "From " + min / 60 + ":" + String.format("%02d", min % 60) + " to "
                + ((max < 0) ? "no limit" : max / 60 + ":" + String.format("%02d", max % 60));
    }

    private RecyclerView bindFolderList(int id, List<String> items, boolean whiteList) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its notifier, so removals inside the list call back
        // into updateDataSet.
        SimpleRecycleView adapter = new SimpleRecycleView(items, this, whiteList);
        adapter.setDataSetNotifier(this);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Rebuilds both folder lists from their preferences; SimpleRecycleView calls it after removing
     * a folder.
     */
    @Override
    public void updateDataSet() {
        // The same list objects handed to the adapters in bindFolderList are cleared and refilled,
        // then both adapters are notified. The folders are the key sets of their preference files,
        // with no sorting applied.
        blackListedFolders.clear();
        blackListedFolders.addAll(getSharedPreferences(getPackageName() + "blackListedFolders", MODE_PRIVATE).getAll().keySet());
        whiteListedFolders.clear();
        whiteListedFolders.addAll(getSharedPreferences(getPackageName() + "whiteListedFolders", MODE_PRIVATE).getAll().keySet());
        blackListView.getAdapter().notifyDataSetChanged();
        whiteListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a path changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("selectedPath") == null) {
            return;
        }
        String folder = data.getStringExtra("selectedPath");
        // The folder is stored as both key and value, as the library menus do.
        String list = (requestCode == WHITE_LIST_REQUEST) ? "whiteListedFolders" : "blackListedFolders";
        // Adding a folder already in the list overwrites the same key, so no duplicate entry
        // appears.
        getSharedPreferences(getPackageName() + list, MODE_PRIVATE).edit().putString(folder, folder).apply();
        if (requestCode == BLACK_LIST_REQUEST) {
            // If the switch was off, setChecked fires its listener, which stores blackListFolders
            // true and sets the reload flags through applyToPlayer.
            blackListSwitch.setChecked(true);
        }
        // This flag is set for white list additions too.
        LoadStaticFields.blackListUpdated = true;
        LoadStaticFields.shouldReload = true;
        // Refreshes both lists so the new folder appears at once.
        updateDataSet();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Credentials are saved when the screen pauses rather than on each keystroke, which also
        // covers leaving through a premium switch.
        SharedPreferences.Editor editor = preferences.edit();
        // Empty fields are removed, so scrobbling waits for both credentials.
        String[] values = {lastFmUserName.getText().toString().trim(), lastFmPassword.getText().toString()};
        String[] keys = {"lastFmUserName", "lastFmPassword"};
        for (int i = 0; i < keys.length; i++) {
            if (values[i].isEmpty()) {
                editor.remove(keys[i]);
            } else {
                editor.putString(keys[i], values[i]);
            }
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy from a configuration change is not finishing and leaves the flag set, so the
        // reload waits until the screen actually closes.
        if (isFinishing() && LoadStaticFields.shouldReload) {
            try {
                LoadStaticFields.mainActivity.requestReload();
                // The flag is cleared only after requestReload returns. If the call throws, the
                // error is logged and the flag stays true.
                LoadStaticFields.shouldReload = false;
            } catch (Throwable e) {
                Log.e("Error", "" + e);
            }
        }
    }
}
