/*
 * Edits per-track audio settings for the file paths passed in the launching intent: equalizer
 * preset and band levels, pitch and speed on API 23 and above, and three crossfade values
 * (threshold, throttle and in-throttle). onCreate drops paths whose files are gone and may hand
 * off to an ad screen; otherwise initiate builds the UI. In initiate, setCustomEq chooses or
 * creates the Equalizer, loadPresetList builds the preset names, and values saved in
 * SharedPreferences under the first path seed the controls. Slider changes reach
 * MusicPlayerService at once, but only while it is playing a track in the path list. The Set
 * button stores every setting under each path and flags the list adapters, and onDestroy releases
 * this screen's equalizer and asks the service to reapply its own settings.
 */
package com.sollevel.malith.naginimusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomEqActivity extends AppCompatActivity {
    /**
     * Adapter for the band sliders. It is replaced by a new instance whenever a preset is picked,
     * so the bars redraw with the equalizer's new levels.
     */
    MyRVAdapterForCustomEq adapterForCustomEq;
    /**
     * Static so that onTouchEvent can turn scrolling back on. It is cleared in onDestroy.
     */
    static CustomScrollView customScrollView;
    /**
     * Raised by onPositionChanged around its spinner change, so the selection listener skips
     * preset loading while it is set.
     */
    boolean autoMated = false;
    /**
     * Lets the spinner's first selection callback, which follows setup, pass without applying a
     * preset, so restored band levels are not overwritten. It is false when the activity is
     * rebuilt from saved state.
     */
    boolean firstTime = true;

    /**
     * True only after the Set button has stored the settings. onDestroy reads it to decide whether
     * the service's crossfade values go back to their defaults.
     */
    boolean isSet = false;
    /**
     * True when this activity built the Equalizer and must release it. False when it borrowed the
     * service's customEqualizer, which must stay alive.
     */
    boolean createdNew;
    /**
     * Paths of the tracks being edited. After onCreate it holds only files that exist, and
     * onDestroy sets it to null.
     */
    public static List<String> paths;
    /**
     * Device presets come first, then names saved by the user, then "Custom" as the last entry.
     * Code throughout treats the last index as the custom choice.
     */
    List<String> presetNames;
    String presetName;
    /**
     * A saved comma-separated record split into parts: item 0 is the preset name and each later
     * item is one band level. For example "Custom,300,0,-200".
     */
    List<String> presetValues;

    /**
     * The equalizer edited here. It is either attached to the playing session or a detached
     * holder, as chosen by setCustomEq.
     */
    static Equalizer customEq;

    AppCompatSpinner spinner;
    AppCompatButton cancelButton, setButton;

    /**
     * Pitch and speed multipliers, where 1 is normal. Their sliders cover 0.5 to 1.5.
     */
    static float pitchValue, speedValue;

    /**
     * Crossfade settings. The threshold is a whole number of seconds, and throttle and inThrottle
     * are shown on inverted sliders.
     */
    private int threshold, throttle, inThrottle;
    /**
     * A true flag means the value follows the global setting. On Set, such a value has its
     * per-path entry removed instead of stored.
     */
    private boolean crossFadeThresholdSetToDefault = true , crossFadeThrottleSetToDefault=true, crossFadeInThrottleSetToDefault = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be loaded before setTheme, because setTheme reads the style Themes has
        // just prepared.
        super.onCreate(savedInstanceState);
        Themes.loadTheme(this.getApplicationContext());
        this.setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing extra ends the screen silently. An empty list ends it with a toast.
        paths = getIntent().getStringArrayListExtra("paths");
        if (paths == null) {
            finish();
            return;
        }
        if (paths.size() == 0) {
            LoadStaticFields.getToast(getApplicationContext(), 2, "No tracks", false).show();
            finish();
            return;
        }
        // Removing through the iterator drops missing files during the loop without a
        // ConcurrentModificationException.
        for (Iterator<String> iterator = paths.iterator(); iterator.hasNext(); ) {
            File file = new File(iterator.next());
            if(!file.exists()){
                iterator.remove();
            }
        }
        // Reached when every path pointed to a missing file.
        if(paths.size() ==0 ){
            LoadStaticFields.getToast(this,2,"File Not Available",true).show();
            finish();
            return;
        }

        // The extra defaults to true, so the ad screen appears unless the caller passes false or
        // the user is pro.
        boolean shouldShowAd = getIntent().getBooleanExtra("shouldShowAd", true);
        if (shouldShowAd && !StatusInteractor.isPro(this)) {
            // The paths, and the callMethod bundle when present, are forwarded to AdNotifyActivity
            // with action "customEq". This activity then finishes without building its own UI.
            Intent intent = new Intent(this, AdNotifyActivity.class).putExtra("action", "customEq");
            intent.putExtra("paths", (ArrayList<String>) paths);
            if (getIntent().getBooleanExtra("callMethod", false)) {
                intent.putExtra("callMethod", true);
                intent.putExtra("methodParams", getIntent().getBundleExtra("methodParams"));
            }
            finish();
            startActivity(intent);
        } else {
            // The progress layout is shown first. initiate runs in the same call and replaces it
            // with the editor layout.
            setContentView(R.layout.progress_dialog_layout);
            findViewById(R.id.customEqDialogLayoutId).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
            ((TextView) findViewById(R.id.progressTextId)).setText("Please Wait");
            initiate(savedInstanceState, this);
        }


    }

    /**
     * Any touch that reaches the activity switches scrolling of the dialog's scroll view back on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (customScrollView != null) {
            customScrollView.setEnableScrolling(true);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds the whole editor. The order matters: the equalizer must exist before the preset list,
     * the spinner and the band adapter read it, and saved levels are applied before the band
     * adapter copies them into sliders.
     */
    private void initiate(Bundle savedInstanceState, final Context context) {

        // After recreation the first spinner callback is handled as a real choice.
        if (savedInstanceState != null) {
            firstTime = false;
        }


        setContentView(R.layout.activity_custom_eq);
        customScrollView = (CustomScrollView) findViewById(R.id.dialogLayoutId);
        customScrollView.setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

        spinner = (AppCompatSpinner) findViewById(R.id.spinner);
        cancelButton = (AppCompatButton) findViewById(R.id.cancelButtonId);
        setButton = (AppCompatButton) findViewById(R.id.setButtonId);


        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);


        // Only the first path's saved record is read, so an edit across several tracks starts from
        // the first track's settings.
        SharedPreferences lastPresets = getSharedPreferences(getPackageName() + "customEqPresets", MODE_PRIVATE);
        String presetValue = lastPresets.getString(paths.get(0), null);
        if (presetValue != null) {
            presetValues = getInfoList(presetValue);
        } else {
            presetValues = null;
        }

        setCustomEq();

        loadPresetList();

        MySpinnerAdapter spinnerAdapter = new MySpinnerAdapter(presetNames, context, customEq);
        spinner.setAdapter(spinnerAdapter);

        // Restores a saved record. Item 0 selects the spinner entry, and item i sets band i-1:
        // "Custom,300,0,-200" selects Custom and sets bands 0, 1 and 2 to 300, 0 and -200.
        if (presetValues != null) {
            presetName = presetValues.get(0);
            Log.e("presetName Received", presetName);
            spinner.setSelection(presetNames.indexOf(presetName));
            for (int i = 1; i < presetValues.size(); i++) {
                // Each stored level is parsed as an int and narrowed to the short the Equalizer
                // API takes.
                customEq.setBandLevel((short) (i - 1), (short) Integer.valueOf(presetValues.get(i)).intValue());
            }
        } else {
            // No per-track record exists, so the global equalizer choice is used instead: the last
            // preset name and the global band levels.
            Log.e("presetValues", "null");
            SharedPreferences eQPreferences = getSharedPreferences(getPackageName() + "eqLastPresetPosition", MODE_PRIVATE);
            if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                eQPreferences.getString("position", "Custom");
            }
            // Despite its key, the value is a preset name, looked up by indexOf. It defaults to
            // "Custom".
            String position = eQPreferences.getString("position", "Custom");
            // A lookup or selection failure is logged and the spinner keeps its default entry.
            try {
                spinner.setSelection(presetNames.indexOf(position));
            } catch (Throwable e) {
                Log.e("", "" + e);
            }
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "eqPresets", MODE_PRIVATE);
            // Keys are "eqBand0", "eqBand1" and so on. A missing key keeps the level the equalizer
            // already has.
            for (int i = 0; i < customEq.getNumberOfBands(); i++) {
                String s = "eqBand" + i;
                int value = sharedPreferences.getInt(s, customEq.getBandLevel((short) i));
                customEq.setBandLevel((short) i, (short) value);
            }

        }


        // JUST FOR UI

        adapterForCustomEq = new MyRVAdapterForCustomEq(customEq, context);
        // Lays out one vertical slider per band in a horizontal row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapterForCustomEq);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores callbacks caused by a slider drag (autoMated) and the first callback
                // after setup. The else branch consumes that first callback by clearing firstTime.
                if (!autoMated && !firstTime) {
                    // The last position is "Custom". Picking it leaves the current band levels
                    // untouched.
                    if (position < presetNames.size() - 1) {
                        // Low positions are device preset indices and go straight to usePreset.
                        // Higher positions are user presets. For example, with 10 device presets
                        // and 2 saved names, positions 0 to 9 call usePreset, 10 and 11 read
                        // preferences, and 12 is Custom.
                        if (position < customEq.getNumberOfPresets()) {
                            customEq.usePreset((short) position);
                            try {
                                // A fresh adapter makes the sliders re-read the equalizer's new
                                // levels.
                                adapterForCustomEq = new MyRVAdapterForCustomEq(customEq, view.getContext());
                            } catch (Throwable e) {
                                Log.e("eRROR","" + e);
                            }
                            recyclerView.setAdapter(adapterForCustomEq);
                        } else {
                            // Each user preset lives in its own preferences file, named from the
                            // package name and the preset name. A band missing from that file is
                            // set to 0.
                            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + presetNames.get(position), MODE_PRIVATE);
                            for (int i = 0; i < customEq.getNumberOfBands(); i++) {
                                customEq.setBandLevel((short) i, (short) sharedPreferences.getInt("eqBand" + i, 0));
                            }
                            try {
                                adapterForCustomEq = new MyRVAdapterForCustomEq(customEq, view.getContext());
                            } catch (Throwable e) {
                                Log.e("Error", "" + e);
                            }
                            recyclerView.setAdapter(adapterForCustomEq);
                        }
                    }
                } else {
                    firstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LinearLayout pitchScp = (LinearLayout) findViewById(R.id.pitchLL);
        // mainPrefs holds the global pitch and speed. prefs holds per-path "pitch,speed" strings,
        // which Set writes.
        final SharedPreferences mainPrefs = getSharedPreferences(getPackageName() + "playbackParams", MODE_PRIVATE);
        final SharedPreferences prefs = getSharedPreferences(getPackageName() + "customEqPresetParams", MODE_PRIVATE);
        // PlaybackParams needs API 23, so below that the pitch and speed section is hidden and
        // these values are not loaded.
        if (Build.VERSION.SDK_INT >= 23) {

            pitchScp.setVisibility(View.VISIBLE);

            // Uses the last path in the list that has saved params, falling back to the first
            // path.
            String path = paths.get(0);
            for(String path1: paths){
                if(prefs.contains(path1)){
                    path = path1;
                }
            }
            if (prefs.getString(path, null) != null) {
                // The stored form is "pitch,speed", for example "1.2,0.9" gives pitch 1.2 and
                // speed 0.9.
                List<String> list = Arrays.asList(prefs.getString(path, null).split(","));
                pitchValue = Float.valueOf(list.get(0));
                speedValue = Float.valueOf(list.get(1));
            } else {
                pitchValue = mainPrefs.getFloat("pitchValue", 1);
                speedValue = mainPrefs.getFloat("speedValue", 1);
            }
            final SeekBar pitchSeekBar = (SeekBar) findViewById(R.id.pitchSeekBarId);
            // Progress 0 to 1000 maps to 0.5 to 1.5 using progress = 1000 × (value - 0.5). Pitch
            // 1.0 gives 500, and 1.25 gives 750.
            pitchSeekBar.setMax(1000);
            pitchSeekBar.setProgress((int) (1000 * (pitchValue - 0.5f)));
            pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags apply here. The reset handler's setProgress arrives with
                    // fromUser false and applies the params itself.
                    if (fromUser && Build.VERSION.SDK_INT >= 23) {
                        // Inverse of the mapping above: progress 750 gives 0.75 + 0.5 = 1.25.
                        pitchValue = (float) ((progress / 1000f) + 0.5);
                        try {
                            PlaybackParams playbackParams = new PlaybackParams();
                            playbackParams.setPitch(pitchValue);
                            playbackParams.setSpeed(speedValue);
                            // Both values travel together in PlaybackParams, so the current speed
                            // is re-sent with the new pitch. They are applied only while a track
                            // from this list is playing.
                            if (MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying() && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                                MusicPlayerService.mediaPlayer.setPlaybackParams(playbackParams);
                            }
                        } catch (Throwable e) {
                            Log.e("", "" + e);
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
            TextView pitchReset = (TextView) findViewById(R.id.pitchResetButtonId);
            pitchReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns pitch to 1, which is progress 500, and pushes the change at once,
                    // since setProgress here does not count as a user change.
                    pitchValue = 1f;
                    pitchSeekBar.setProgress(500);
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            PlaybackParams playbackParams = new PlaybackParams();
                            playbackParams.setPitch(pitchValue);
                            playbackParams.setSpeed(speedValue);
                            if (MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying() && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                                MusicPlayerService.mediaPlayer.setPlaybackParams(playbackParams);
                            }
                        } catch (Throwable e) {
                            Log.e("", "" + e);
                        }
                    }


                }
            });

            final SeekBar speedSeekbar = (SeekBar) findViewById(R.id.speedSeekBarId);
            speedSeekbar.setMax(1000);
            // Same 0.5 to 1.5 mapping as the pitch slider: speed 0.75 gives progress 250.
            speedSeekbar.setProgress((int) (1000 * (speedValue - 0.5f)));
            speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Build.VERSION.SDK_INT >= 23) {
                        // Progress 250 gives speed 0.25 + 0.5 = 0.75.
                        speedValue = (float) ((progress / 1000f) + 0.5);
                        try {
                            PlaybackParams playbackParams = new PlaybackParams();
                            playbackParams.setPitch(pitchValue);
                            playbackParams.setSpeed(speedValue);
                            // Live only while a track from this list is playing. Otherwise the
                            // value waits for Set.
                            if (MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying() && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                                MusicPlayerService.mediaPlayer.setPlaybackParams(playbackParams);
                            }
                        } catch (Throwable e) {
                            Log.e("", "" + e);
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
            TextView speedReset = (TextView) findViewById(R.id.speedResetButtonId);
            speedReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns speed to 1 (progress 500) and re-sends it with the current pitch.
                    speedValue = 1f;
                    speedSeekbar.setProgress(500);
                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            PlaybackParams playbackParams = new PlaybackParams();
                            playbackParams.setPitch(pitchValue);
                            playbackParams.setSpeed(speedValue);
                            if (MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying() && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                                MusicPlayerService.mediaPlayer.setPlaybackParams(playbackParams);
                            }
                        } catch (Throwable e) {
                            Log.e("", "" + e);
                        }
                    }
                }
            });

        } else {
            pitchScp.setVisibility(View.GONE);
        }


        // Setting crossfades.

        final AppCompatSeekBar thresholdSeekBar = (AppCompatSeekBar) findViewById(R.id.crossFadeThresholdSeekBarId);
        final TextView thresholdTV = (TextView) findViewById(R.id.crossFadeThresholdTextId);
        TextView thresholdReset = (TextView) findViewById(R.id.resetThresholdId);

        SharedPreferences prefs1 = getSharedPreferences(getPackageName() + "mainSettings", MODE_PRIVATE);
        // The global threshold in seconds, 15 when it was never set.
        final int defaultThreshold = prefs1.getInt("crossFadeThreshold", 15);

        SharedPreferences crossFadePrefs = getSharedPreferences(getPackageName() + "customCrossFadeThreshold", MODE_PRIVATE);
        // -1 marks the absence of a per-track value, in which case the global default applies.
        threshold = crossFadePrefs.getInt(paths.get(0), -1);
        if (threshold == -1) {
            crossFadeThresholdSetToDefault = true;
            threshold = defaultThreshold;

        }else{
            crossFadeThresholdSetToDefault = false;
        }
        thresholdReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crossFadeThresholdSetToDefault = true;
                int defaultThreshold1 = defaultThreshold;
                // Uses the same mapping as the slider, progress = (seconds - 1) × 10, so the 15 s
                // default gives 140.
                int progress = (defaultThreshold1 - 1) * 10;
                thresholdSeekBar.setProgress(progress);
                thresholdTV.setText(defaultThreshold1 + " s");
                // The new threshold reaches the service only while a track from this list is
                // playing.
                if((MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))){
                    LoadStaticFields.musicPlayerService.changeCrossFadingThreshold(defaultThreshold);
                }
            }
        });

        thresholdTV.setText(threshold + " s");

        // A maximum of 290 allows 1 to 30 seconds.
        thresholdSeekBar.setMax(290);

        thresholdSeekBar.setProgress((threshold - 1) * 10);
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Integer division makes each second span ten steps: progress 0 to 9 gives 1
                    // s, 140 to 149 gives 15 s, and 290 gives 30 s.
                    threshold = progress / 10 + 1;
                    crossFadeThresholdSetToDefault= false;
                    thresholdTV.setText(threshold + " s");
                    if((MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))){
                        LoadStaticFields.musicPlayerService.changeCrossFadingThreshold(threshold);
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

        final AppCompatSeekBar crossFadeThrottlingSeekBar = (AppCompatSeekBar)
                findViewById(R.id.crossFadeThrottlingSeekBarId);
        TextView throttleReset = (TextView) findViewById(R.id.resetThrottleId);
        SharedPreferences sp = getSharedPreferences(getPackageName() + "customCrossFadeThrottle", MODE_PRIVATE);
        throttle = sp.getInt(paths.get(0),-1);
        // The global throttle, 300 when it was never set.
        int defaultThrottle = getSharedPreferences(getPackageName()+"mainSettings",MODE_PRIVATE)
                .getInt("crossFadeThrottle",300);

        if(throttle ==-1){
            crossFadeThrottleSetToDefault=true;
            throttle = defaultThrottle;
        }else{
            crossFadeThrottleSetToDefault=false;
        }

        // The slider is inverted, progress = 1000 - throttle with a maximum of 900, so throttle
        // runs from 1000 down to 100. The default 300 sits at progress 700.
        crossFadeThrottlingSeekBar.setMax(900);
        crossFadeThrottlingSeekBar.setProgress(1000 - throttle);
        throttleReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts back the global throttle and clears the per-track override flag, so Set
                // removes the per-path entry.
                throttle = defaultThrottle;
                crossFadeThrottleSetToDefault = true;
                crossFadeThrottlingSeekBar.setProgress(1000 - throttle);
                if((MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))){
                    LoadStaticFields.musicPlayerService.setThrottle(throttle);
                }
            }
        });

        crossFadeThrottlingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if(fromUser){
                    // Inverse mapping: progress 700 gives 300, and the far end 900 gives 100.
                    throttle = 1000 - i;
                    crossFadeThrottleSetToDefault = false;
                    if ((MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                        LoadStaticFields.musicPlayerService.setThrottle(throttle);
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


        final AppCompatSeekBar crossFadeInThrottlingSeekBar = (AppCompatSeekBar)findViewById(R.id.crossFadeInThrottlingSeekBarId);
        TextView inThrottleReset = (TextView)findViewById(R.id.resetInThrottleId);

        // The in-throttle uses the same scheme as the throttle: a -1 sentinel, a default of 300
        // from the global settings, and the inverted 100 to 1000 slider.
        final SharedPreferences pref = getSharedPreferences(getPackageName() + "customCrossFadeInThrottle", MODE_PRIVATE);

        int defaultInThrottle = getSharedPreferences(getPackageName()+"mainSettings",MODE_PRIVATE)
                .getInt("crossFadeInThrottle",300);
        inThrottle = pref.getInt(paths.get(0),-1);
        if(inThrottle ==-1){
            inThrottle = defaultInThrottle;
            crossFadeInThrottleSetToDefault= true;
        }else{
            crossFadeInThrottleSetToDefault=false;
        }

        crossFadeInThrottlingSeekBar.setMax(900);
        // An in-throttle of 300 places the slider at progress 700.
        crossFadeInThrottlingSeekBar.setProgress(1000-inThrottle);
        inThrottleReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the global value and marks it as default, so Set removes the per-path
                // entry.
                inThrottle = defaultInThrottle;
                crossFadeInThrottleSetToDefault = true;
                crossFadeInThrottlingSeekBar.setProgress(1000- inThrottle);
                if((MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))){
                    LoadStaticFields.musicPlayerService.setInThrottle(inThrottle);
                }
            }
        });

        crossFadeInThrottlingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if(fromUser){
                    // The same inverted mapping as the throttle slider.
                    inThrottle = 1000 - i;
                    crossFadeInThrottleSetToDefault = false;
                    if ((MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) && paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))) {
                        LoadStaticFields.musicPlayerService.setInThrottle(inThrottle);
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


        // Stores nothing. It only disables the equalizer and closes, and onDestroy then restores
        // the service's own settings.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    customEq.setEnabled(false);
                } catch (Throwable e) {
                }
                finish();
            }
        });


        // Writes one record per path into each preferences file, so every selected track gets
        // identical settings.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = "";
                StringBuilder temp = new StringBuilder();
                for (String path : paths) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Stores the selected spinner name first, then each band level, for example
                    // "Custom,300,0,-200", which is the format initiate reads back.
                    stringBuilder.append(presetNames.get(spinner.getSelectedItemPosition()));
                    for (int i = 0; i < customEq.getNumberOfBands(); i++) {
                        stringBuilder.append("," + customEq.getBandLevel((short) i));
                    }
                    value = stringBuilder.toString();

                    // commit writes synchronously, so the values are on disk before the service or
                    // the list views read them.
                    SharedPreferences.Editor editor = lastPresets.edit();
                    editor.putString(path, value);
                    editor.commit();

                    SharedPreferences.Editor editor1 = prefs.edit();
                    // Stored as "pitch,speed" using Float.toString, for example "1.25,1.0".
                    editor1.putString(path, Float.toString(pitchValue) + "," + Float.toString(speedValue));
                    editor1.commit();

                    // A default value removes any per-path entry, so the track goes back to
                    // following the global setting.
                    if( !crossFadeThresholdSetToDefault){
                        SharedPreferences.Editor editor2 = crossFadePrefs.edit();
                        editor2.putInt(path,threshold);
                        editor2.commit();
                    }else{
                        SharedPreferences.Editor editor2 = crossFadePrefs.edit();
                        editor2.remove(path);
                        editor2.commit();
                    }

                    if( !crossFadeThrottleSetToDefault){
                        SharedPreferences.Editor editor2 = sp.edit();
                        editor2.putInt(path,throttle);
                        editor2.commit();
                    }else{
                        SharedPreferences.Editor editor2 = sp.edit();
                        editor2.remove(path);
                        editor2.commit();
                    }

                    if(!crossFadeInThrottleSetToDefault){
                        SharedPreferences.Editor editor3 = pref.edit();
                        editor3.putInt(path, inThrottle);
                        editor3.commit();

                    }
                    else{
                        SharedPreferences.Editor editor3 = pref.edit();
                        editor3.remove(path);
                        editor3.commit();
                    }

                }
                // isSet tells onDestroy to keep per-track crossfade values in the service.
                // notifyAdapters flags the tracks in the lists before the screen closes.
                customEq.setEnabled(false);
                isSet = true;
                notifyAdapters();
                finish();
            }
        });
    }

    /**
     * Chooses the equalizer to edit. When a listed track is playing and the service has no custom
     * equalizer, the service's main equalizer is disabled and a new one is attached to the
     * player's session at priority Integer.MAX_VALUE, then enabled so edits are heard. When the
     * service has one, it is borrowed and not released later. Otherwise a new equalizer on audio
     * session 0 is created and left disabled, serving only to list presets, report ranges and hold
     * levels until Set.
     */
    public void setCustomEq() {
        if(MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING &&paths.contains(MusicPlayerService.playList.get(MusicPlayerService.playingPosition))){
            if(MusicPlayerService.customEqualizer==null){
                this.createdNew = true;
                MusicPlayerService.equalizer.setEnabled(false);
                this.customEq = new Equalizer(Integer.MAX_VALUE,MusicPlayerService.mediaPlayer.getAudioSessionId());
                this.customEq.setEnabled(true);
            }else{
                this.createdNew = false;
                this.customEq = MusicPlayerService.customEqualizer;
            }

        }else{
            this.createdNew = true;
            this.customEq = new Equalizer(0,0);
        }
    }

    /**
     * Marks each path as having a custom equalizer in three static maps, creating any map that is
     * null. It then refreshes each adapter inside its own try, so one failing refresh does not
     * stop the others.
     */
    public void notifyAdapters() {
        for(String path :paths) {
            if (MyListAdapter.eqStatus != null) {
                MyListAdapter.eqStatus.put(path, true);
            } else {
                MyListAdapter.eqStatus = new HashMap<String, Boolean>();
                MyListAdapter.eqStatus.put(path, true);
            }
            if (MyExpandableListAdapter.eqStatus != null) {
                MyExpandableListAdapter.eqStatus.put(path, true);
            } else {
                MyExpandableListAdapter.eqStatus = new HashMap<String, Boolean>();
                MyExpandableListAdapter.eqStatus.put(path, true);
            }
            if (MyRVAdapter.eqMap == null) {
                MyRVAdapter.eqMap = new HashMap<String, Boolean>();
            }
            MyRVAdapter.eqMap.put(path, true);
        }

        try {
            LoadStaticFields.listAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            LoadStaticFields.listAdapterForDialogView.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        try {
            LoadStaticFields.myRVAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            Log.e("", "" + e);
        }
        MyExpandableListAdapter.notifyAllExpandableListAdaptersAboutCustomEqChange();


    }

    /**
     * Splits a record on commas into a growable list. String.split drops trailing empty parts, so
     * "Custom,3," yields two items.
     */
    public static List<String> getInfoList(String s) {
        List<String> items = new ArrayList<>();
        String[] manger = s.split(",");
        for (String i : manger) {
            items.add(i);
        }
        return items;
    }

    /**
     * Device preset names are read first. If reading them fails, the activity finishes and returns
     * before the saved names and "Custom" are added.
     */
    private void loadPresetList() {
        this.presetNames = new ArrayList<>();
        try {
            for (int i = 0; i < customEq.getNumberOfPresets(); i++) {
                presetNames.add(customEq.getPresetName((short) i));
            }
        } catch (Throwable e) {
            Log.e("error", "" + e);
            finish();
            return;
        }

        SharedPreferences eQPreferences = getSharedPreferences(getPackageName() + "customEqPresetNames", MODE_PRIVATE);
        // Only the key names are used as preset names, and their order follows the map's
        // iteration.
        Map<String, ?> allEntries = eQPreferences.getAll();
        for (String name : allEntries.keySet()) {
            presetNames.add(name);
        }
        // "Custom" must come last, because the listener and onPositionChanged test against size()
        // - 1.
        presetNames.add("Custom");
    }

    /**
     * Called for every band slider move. A user drag switches the spinner to "Custom" so the saved
     * name matches hand-set levels, and then stores the new level in the equalizer.
     */
    public void onPositionChanged(float progress, boolean fromUser, final int position) {
        if (fromUser) {
            autoMated = true;
            if (spinner.getSelectedItemPosition() < presetNames.size() - 1) {
                spinner.setSelection(presetNames.size() - 1, true);
            }
            // The slider value is a level in the equalizer's own units and is narrowed to the
            // short that setBandLevel takes.
            customEq.setBandLevel((short) position, (short) progress);
            autoMated = false;
        }
    }


    /**
     * Supplies preset names to the spinner, taking each label from the stored list. Both views
     * reuse convertView when given and inflate custom_eq_spinner_item otherwise. The dropdown rows
     * also get the theme's dropdown color.
     */
    protected class MySpinnerAdapter extends ArrayAdapter<List<String>> {
        List<String> items;
        Context context;
        Equalizer equalizer;

        public MySpinnerAdapter(List<String> items, Context context, Equalizer equalizer) {
            super(context, -1, (List<List<String>>) (List) items);
            this.items = items;
            this.context = context;
            this.equalizer = equalizer;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custom_eq_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.itemText);
            textView.setText(items.get(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custom_eq_spinner_item, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.itemText);
            textView.setText(items.get(position));
            convertView.setBackgroundColor(Themes.SPINNER_DROPDOWN_BACKGROUND_COLOR);
            return convertView;
        }
    }

    /**
     * Disables the equalizer and releases it only when this activity created it, since a borrowed
     * one belongs to the service. The static fields are then cleared. While playing, the service
     * reapplies its equalizer and params. Any crossfade value that is default, or was left
     * unsaved, is restored, undoing live slider changes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customEq != null && customEq.getEnabled()) {
            customEq.setEnabled(false);
        }
        if (createdNew && customEq != null) {
            try {
                customEq.release();
            } catch (Throwable e) {
                Log.e("release eq", "" + e);
            }
        }
        this.paths = null;
        this.customEq = null;
        this.customScrollView = null;


        if(MusicPlayerService.playerStatus ==MusicPlayerService.PLAYING){
            LoadStaticFields.musicPlayerService.setEqualizer(MusicPlayerService.mediaPlayer.getAudioSessionId());
            LoadStaticFields.musicPlayerService.setParams();

            if(this.crossFadeThresholdSetToDefault || !isSet){
                try{
                    // Passing null asks the service for its general threshold rather than a
                    // per-track one. Any failure is logged.
                    int defaultThreshold  = LoadStaticFields.musicPlayerService.getCrossFadeThreshold(null);
                    LoadStaticFields.musicPlayerService.changeCrossFadingThreshold(defaultThreshold);
                }catch (Throwable e){
                    Log.e("reset threshold",""+e);
                }
            }
            if(this.crossFadeThrottleSetToDefault || !isSet){
                LoadStaticFields.musicPlayerService.setThrottle();
            }

            if(this.crossFadeInThrottleSetToDefault || !isSet){
                LoadStaticFields.musicPlayerService.setInThrottle();
            }
        }

        this.isSet = false;
        this.adapterForCustomEq = null;
        this.spinner= null;
        this.cancelButton =null;
        this.setButton =null;

        // When callMethod is set and the ad screen was skipped, the playlist view named in the
        // bundle is opened, using that bundle's shouldLimit flag.
        if(getIntent().getBooleanExtra("callMethod",false) && !getIntent().getBooleanExtra("shouldShowAd",true)){
            Log.e("open","trying");
            try{
                Bundle bundle = getIntent().getBundleExtra("methodParams");
                String playListName = bundle.getString("playListName");
                boolean shouldLimit = bundle.getBoolean("shouldLimit");
                LoadStaticFields.getPlayListView(playListName,LoadStaticFields.mainActivity,shouldLimit);
            }catch(Throwable e){
                Log.e("error on dialog","" + e);
            }
        }


    }

    /**
     * One vertical slider per equalizer band. It reads levels, centre frequencies and the level
     * range from the equalizer it was built with.
     */
    class MyRVAdapterForCustomEq extends RecyclerView.Adapter<MyRVAdapterForCustomEq.MyViewHolder> {
        Equalizer equalizer;
        Context context;

        public MyRVAdapterForCustomEq(Equalizer equalizer, Context context) {
            this.equalizer = equalizer;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return equalizer.getNumberOfBands();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new MyRVAdapterForCustomEq.MyViewHolder(inflater.inflate(R.layout.vertical_seekbar_layout, viewGroup, false));
        }


        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, final int position) {
            VerticalSeekBar verticalSeekBar = myViewHolder.verticalSeekBar;
            final TextView setFrequencyTv = myViewHolder.setFrequencyTv, centerFrequencyTv = myViewHolder.centerFrequencyTv;
            // Simplifies to round(level) / 100, which shows the level in dB with up to two
            // decimals: 350 shows "3.5 dB" and -1234 shows "-12.34 dB".
            setFrequencyTv.setText(Math.round(equalizer.getBandLevel((short) position) / 100.0 * 100) / 100.0 + " dB");
            int j = equalizer.getCenterFreq((short) position);
            // Centre frequencies come in milliHertz. At 1,000,000 (1 kHz) or above the label
            // switches to kHz with one decimal: 60000 shows as 60 Hz, and 3600000 shows as 3.6 kHz.
            centerFrequencyTv.setText((j >= 1000000) ? new DecimalFormat("0.#").format(j / 1000000.0) + " kHz" : j / 1000 + " Hz");

            // The slider limits follow the band level range: index 1 is the maximum and index 0
            // the minimum.
            verticalSeekBar.setMax(equalizer.getBandLevelRange()[1]);
            verticalSeekBar.setMin(equalizer.getBandLevelRange()[0]);
            verticalSeekBar.setProgress(equalizer.getBandLevel((short) position));

            // Each move updates the band's dB label and forwards to the activity, which stores the
            // level. The context must be the CustomEqActivity for that cast to hold.
            verticalSeekBar.setListener(new VerticalSeekBarPositionChanged() {
                @Override
                public void onPositionChanged(float progress, boolean fromUser) {
                    setFrequencyTv.setText(Math.round(progress / 100.0 * 100) / 100.0 + " dB");
                    ((CustomEqActivity) context).onPositionChanged(progress, fromUser, position);
                }
            });
        }

        /**
         * Holds the slider and its two labels, the set level and the centre frequency, looked up
         * once per inflated row.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            VerticalSeekBar verticalSeekBar;
            TextView setFrequencyTv, centerFrequencyTv;

            public MyViewHolder(View itemView) {
                super(itemView);
                verticalSeekBar = (VerticalSeekBar) itemView.findViewById(R.id.verticalSeekBarId);
                setFrequencyTv = (TextView) itemView.findViewById(R.id.setFrequencyTextId);
                centerFrequencyTv = (TextView) itemView.findViewById(R.id.centerFrequencyTextId);

            }
        }
    }
}
