/*
 * Shows a dialog-styled screen that adjusts the audio effects of whichever player service is
 * running: equalizer bands and presets, bass boost, virtualizer, pitch and speed, left and right
 * volume, and environmental reverb. onCreate picks the service from the "flag" extra and copies
 * that service's effect objects into static fields. It then wires each control to apply its change
 * to the live effect and save it in SharedPreferences, so the next opening restores it. Equalizer
 * presets form one name list (device presets, then saved user presets, then "Custom"), and reverb
 * profiles use the same layout with five built-in profiles. Reverb values travel as seek-bar
 * progress, so choosing a profile just moves the bars and lets their listeners apply and save the
 * effect values. onDestroy drops the static references and releases an equalizer only when this
 * screen created it.
 */
package com.sollevel.malith.naginimusic;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollevel.malith.naginimusic.Log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyEqualizerActivity extends AppCompatActivity {

    /**
     * True when the playing song has its own equalizer; the screen then edits a private Equalizer,
     * and pitch and speed changes are saved but not sent to the player.
     */
    static boolean withCustomEq;
    /**
     * The equalizer that the spinner and band bars act on: the service's own equalizer, or one
     * created in loadEqualizer. The same object is handed to EqualizerRecycleViewAdapter.
     */
    static Equalizer equalizer;
    static MediaPlayer mediaPlayer;
    /**
     * When set, the next onPostResume clears it and recreates the activity once.
     */
    static boolean shouldRestart = false;
    RecyclerView rv;
    /**
     * Static so that onTouchEvent can turn scrolling back on.
     */
    static CustomScrollView customScrollView;
    static Spinner spinner;
    /**
     * Spinner entries in a fixed order: indices below equalizer.getNumberOfPresets() are device
     * presets, the last index is "Custom", and the indices between are user-saved presets. The
     * spinner handler relies on this order.
     */
    static List<String> presetNames;
    EqualizerSpinnerAdapter adapter;
    Context forInnerClasses;
    /**
     * Static pointer to the live instance, used as the Activity argument when the reverb switch
     * asks for a permission; onDestroy clears it.
     */
    static MyEqualizerActivity activity;
    /**
     * When true, the next equalizer spinner callback is swallowed once instead of applying a
     * preset.
     */
    boolean firstLoad = false;
    static BassBoost bassBoost;
    static Virtualizer virtualizer;
    static EnvironmentalReverb reverb;
    PresetReverb presetReverb;
    NoiseSuppressor noiseSuppressor;
    LinearLayout moreControlsLayout;
    SwitchCompat reverbSwitch;
    static Spinner reverbPresetSpinner;
    ReverbSpinnerAdapter reverbAdapter;
    boolean reverbStatus;
    /**
     * Reverb profile names in the same layout as presetNames: five built-ins, then saved profiles,
     * then "Custom".
     */
    List<String> profileNames;
    /**
     * Name of the reverb profile the bars currently write into. Set by the reverb spinner and read
     * by every reverb bar listener.
     */
    String selectedProfile;
    ImageView reverbSaver;
    /**
     * When true, the next reverb spinner callback records the name but does not push that
     * profile's values into the bars. Set at startup and after a new profile is saved.
     */
    boolean firstLoadReverb = false;
    /**
     * Set to false in onCreate and onPostResume and to true in onStop and onDestroy, so it also
     * reads true while the screen is only stopped.
     */
    boolean isDestroyed = false;

    /**
     * Pitch and speed factors, each kept between 0.5 and 1.5 by the seek-bar mapping. Each
     * listener sends both together because one PlaybackParams carries both.
     */
    private float pitchValue;
    private float speedValue;
    /**
     * Static list of two entries, index 0 for the left volume and index 1 for the right, each from
     * 0 to 1. It outlives this activity, so a later opening reuses it instead of reading
     * preferences again.
     */
    static List<Float> channelMap;
    float leftVolume;
    float rightVolume;
    /**
     * Band index to band level, read when a custom preset is saved. It needs a key for every index
     * from 0 to size()-1.
     */
    static HashMap<Short, Short> bandMap;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared first, so an instance that finishes early below still reads as live.
        isDestroyed = false;
        super.onCreate(savedInstanceState);
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without an equalizer in either service nothing can be edited, so the screen shows a
        // short toast and closes before any layout is set.
        if ((MusicPlayerService.equalizer == null) && (InstantPlayerService.equalizer == null)) {
            Toast t = LoadStaticFields.getToast(getApplicationContext(), 2, "Player is inactive", false);
            t.show();
            finish();
            return;
        }

        // Suppresses the first reverb spinner callback, which comes from restoring the saved
        // profile, so startup does not push preset values over the effect's current state.
        firstLoadReverb = true;
        setContentView(R.layout.activity_my_equalizer);
        // 0 selects MusicPlayerService; any other non-negative value selects InstantPlayerService,
        // both here and at the effect assignments further down. A missing extra gives -1.
        final int flag = getIntent().getIntExtra("flag", -1);

        forInnerClasses = this;
        activity = this;

        customScrollView = findViewById(R.id.eq_main_scrollView);
        LinearLayout eqLayout = findViewById(R.id.root_layout);
        // When the layout has no root_layout, the dialog background goes on the scroll view
        // instead.
        if (eqLayout == null) {
            customScrollView.setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        } else {
            eqLayout.setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        }

        if (flag < 0) {
            Log.e("flag error", "" + flag);
            finish();
        }

        // Must run before loadPresetList, which reads preset names from the equalizer chosen here.
        loadEqualizer(flag);

        spinner = findViewById(R.id.eq_preset_spinner);
        loadPresetList();
        adapter = new EqualizerSpinnerAdapter(presetNames, MyEqualizerActivity.this);
        spinner.setAdapter(adapter);

        firstLoad = false;

        final ImageView saver = findViewById(R.id.eq_preset_saver);

        // Handles a selection by its position range: a device preset is applied through usePreset,
        // a saved preset has its band levels copied from its own preferences file, and "Custom"
        // leaves the bands as they are. The chosen name is saved in every case.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (firstLoad) {
                    firstLoad = false;
                } else {
                    // For example, with 5 device presets, positions 0–4 are device presets,
                    // "Custom" is at presetNames.size()-1, and anything between is a saved preset.
                    if (position < equalizer.getNumberOfPresets()) {
                        saver.setImageBitmap(null);
                        Log.e("position", "" + position + " num :" + equalizer.getNumberOfPresets());
                        equalizer.usePreset((short) position);
                        // Reads the levels back from the equalizer after usePreset so the stored
                        // "last preset" matches what the device actually set.
                        for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                            LoadStaticFields.saveLastPreset(i, equalizer.getBandLevel((short) i), getApplicationContext());
                        }
                        // A new adapter is built so the band bars redraw with the levels just
                        // applied.
                        rv.setAdapter(new EqualizerRecycleViewAdapter(getApplicationContext(), flag));
                    } else if (position < presetNames.size() - 1) {
                        saver.setImageBitmap(null);
                        // Each saved preset has its own preferences file, named by package plus
                        // preset name, holding "eqBand0", "eqBand1" and so on. A missing band
                        // reads as level 0.
                        SharedPreferences eqPreset = getSharedPreferences(getPackageName() + presetNames.get(position), MODE_PRIVATE);
                        for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                            LoadStaticFields.saveLastPreset(i, (short) eqPreset.getInt("eqBand" + i, 0), getApplicationContext());
                            equalizer.setBandLevel((short) i, (short) eqPreset.getInt("eqBand" + i, 0));
                        }
                        rv.setAdapter(new EqualizerRecycleViewAdapter(getApplicationContext(), flag));
                    } else {
                        saver.setImageResource(R.drawable.ic_creation_24dp);
                    }
                    LoadStaticFields.saveLastPresetName(presetNames.get(position), getApplicationContext());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The key is named "position" but holds a preset name, defaulting to "Custom". The
        // listener is attached above, so restoring the selection goes through the same handler.
        SharedPreferences eqLastPresetPosition = getSharedPreferences(getPackageName() + "eqLastPresetPosition", MODE_PRIVATE);
        String lastPresetName = eqLastPresetPosition.getString("position", "Custom");
        spinner.setSelection(presetNames.indexOf(lastPresetName));
        int position = spinner.getSelectedItemPosition();
        // The save icon appears only on "Custom", the one entry whose current bands can be stored
        // under a new name.
        if (position == presetNames.size() - 1) {
            saver.setImageResource(R.drawable.ic_creation_24dp);
        } else {
            saver.setImageBitmap(null);
        }

        saver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = spinner.getSelectedItemPosition();
                // Device presets cannot be overwritten. A saved preset (middle range) does
                // nothing, and only "Custom" opens the naming dialog.
                if (position < equalizer.getNumberOfPresets()) {
                    Toast t = LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Cannot Edit", true);
                    t.show();
                } else {
                    if (position == presetNames.size() - 1) {
                        final Dialog manualDialog = new Dialog(v.getContext());
                        manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        manualDialog.setContentView(R.layout.manual_dialog);
                        LinearLayout layout = manualDialog.findViewById(R.id.root_layout);
                        layout.setBackgroundColor(Themes.DIALOG_BACKGROUND);

                        final EditText editText = manualDialog.findViewById(R.id.manual_dialog_edittext);
                        final TextView cancelText = manualDialog.findViewById(R.id.manual_dialog_cancel);
                        final TextView submitText = manualDialog.findViewById(R.id.manual_dialog_submit);

                        editText.setHint("Enter preset name");
                        editText.setSingleLine(true);
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Only marks the field while typing; the submit handler checks the
                                // name again before saving.
                                if (!LoadStaticFields.validateEnteredText(s.toString())) {
                                    editText.setError("Invalid");
                                }
                            }
                        });
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    // The keyboard's Done action goes through the same path as
                                    // tapping Save.
                                    submitText.callOnClick();
                                    handled = true;
                                }
                                return handled;
                            }
                        });
                        cancelText.setText("Cancel");
                        submitText.setText("Save");

                        cancelText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                manualDialog.dismiss();
                            }
                        });

                        submitText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String name = editText.getText().toString();
                                if (LoadStaticFields.validateEnteredText(name)) {
                                    SharedPreferences preferences = getSharedPreferences(getPackageName() + "customEqPresetNames", MODE_PRIVATE);
                                    // Names are stored as keys, with the name repeated as the
                                    // value, in "customEqPresetNames". Only names already saved
                                    // there count as taken.
                                    if (preferences.getString(name, null) != null) {
                                        Toast t = LoadStaticFields.getToast(getApplicationContext(), 2, "Exists", true);
                                        t.show();
                                    } else {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString(name, name);
                                        // Committed synchronously, so the name is written before
                                        // the preset's band file is created and before the list is
                                        // rebuilt.
                                        editor.commit();
                                        editor = getSharedPreferences(getPackageName() + name, MODE_PRIVATE).edit();
                                        // Stores the current bands in the preset's own file under
                                        // the same "eqBand" keys that the spinner handler reads
                                        // back.
                                        for (int i = 0; i < bandMap.size(); i++) {
                                            editor.putInt("eqBand" + i, bandMap.get((short) i));
                                        }
                                        editor.commit();
                                        // Rebuilding the list and adapter puts the new name in the
                                        // saved-preset range. Selecting it then goes through the
                                        // spinner handler, which reloads the bands from the file
                                        // just written.
                                        loadPresetList();
                                        spinner.setAdapter(new EqualizerSpinnerAdapter(presetNames, forInnerClasses));
                                        spinner.setSelection(presetNames.indexOf(name));
                                        manualDialog.dismiss();
                                    }
                                } else {
                                    Toast t = LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid", true);
                                    t.show();
                                }
                            }
                        });

                        manualDialog.show();
                    }
                }
            }
        });

        // Horizontal list of per-band controls, one item per equalizer band, built by
        // EqualizerRecycleViewAdapter.
        rv = findViewById(R.id.eq_control_recycleview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        rv.setLayoutManager(manager);

        rv.setAdapter(new EqualizerRecycleViewAdapter(getApplicationContext(), flag));
        final SeekBar bassSeekBar = findViewById(R.id.seekbar_bass_booster);
        final SeekBar virtualizerSeekBar = findViewById(R.id.seekbar_virtualizer);
        // Progress 0–1000 is passed straight through as the strength, so it fits in a short
        // without loss.
        bassSeekBar.setMax(1000);
        virtualizerSeekBar.setMax(1000);

        // Flag 0 takes the effects of MusicPlayerService, anything else those of
        // InstantPlayerService. presetReverb is only taken from the first service.
        if (flag == 0) {
            mediaPlayer = MusicPlayerService.mediaPlayer;
            bassBoost = MusicPlayerService.bassBoost;
            virtualizer = MusicPlayerService.virtualizer;
            reverb = MusicPlayerService.reverb;
            presetReverb = MusicPlayerService.presetReverb;
            noiseSuppressor = MusicPlayerService.noiseSuppressor;
        } else {
            mediaPlayer = InstantPlayerService.mediaPlayer;
            bassBoost = InstantPlayerService.bassBoost;
            virtualizer = InstantPlayerService.virtualizer;
            reverb = InstantPlayerService.reverb;
            noiseSuppressor = InstantPlayerService.noiseSuppressor;
        }

        bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Acts only on user drags, so restoring the saved value with setProgress below
                // neither resets the effect nor writes the value back.
                if (b) {
                    try {
                        bassBoost.setStrength((short) i);
                        LoadStaticFields.saveBoosterValue(i, getApplicationContext());
                    } catch (Throwable t) {
                        Log.e("bass booster", "" + t);
                        Toast t1 = LoadStaticFields.getToast(getApplicationContext(), 2, "There seems to be a problem", true);
                        t1.show();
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

        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    virtualizer.setStrength((short) i);
                    LoadStaticFields.saveVirtualizerValue(i, getApplicationContext());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Restores the saved strength of each bar, defaulting to 0; the listeners above ignore
        // these programmatic changes.
        SharedPreferences bassBooster = getSharedPreferences(getPackageName() + "bassBoost", MODE_PRIVATE);
        bassSeekBar.setProgress(bassBooster.getInt("value", 0));

        // From here to the end of onCreate the name virtualizer means this preferences object, not
        // the static Virtualizer field. The listener above was written earlier and still uses the
        // field.
        SharedPreferences virtualizer = getSharedPreferences(getPackageName() + "virtualizer", MODE_PRIVATE);
        virtualizerSeekBar.setProgress(virtualizer.getInt("value", 0));

        //seekPlayback speed ----------------------------------------------------------------------
        final RelativeLayout pitchLayout = findViewById(R.id.pitch_layout);
        // Pitch and speed share one preferences file and both default to 1.0, the normal rate.
        final SharedPreferences playbackPreferences = getSharedPreferences(getPackageName() + "playbackParams", MODE_PRIVATE);
        pitchValue = playbackPreferences.getFloat("pitchValue", 1.0f);
        speedValue = playbackPreferences.getFloat("speedValue", 1.0f);

        // PlaybackParams only exists from Android M, so older devices hide the pitch row entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pitchLayout.setVisibility(View.VISIBLE);
            final SeekBar pitchSeekBar = findViewById(R.id.pitch_seekbar);
            pitchSeekBar.setMax(1000);
            // Maps a factor of 0.5–1.5 onto progress 0–1000: pitch 1.0 gives (1.0 - 0.5) * 1000 =
            // 500. The listener reverses it, so progress 750 gives 0.75 + 0.5 = 1.25.
            pitchSeekBar.setProgress((int) (((pitchValue - 0.5f) * 1000)));
            pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (b && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pitchValue = (i / 1000f) + 0.5f;
                        // With a song-specific equalizer the new pitch is only saved here, not
                        // sent to the player.
                        if (!withCustomEq) {
                            PlaybackParams params = new PlaybackParams();
                            params.setPitch(pitchValue);
                            params.setSpeed(speedValue);
                            // setPlaybackParams can throw, for example when the player is not in a
                            // state that accepts it. The failure is only logged, and the value is
                            // still saved below.
                            try {
                                mediaPlayer.setPlaybackParams(params);
                            } catch (Throwable t) {
                                Log.e("pitch set", "" + t);
                            }
                        }
                        SharedPreferences.Editor editor = playbackPreferences.edit();
                        editor.putFloat("pitchValue", pitchValue);
                        editor.apply();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            TextView pitchReset = findViewById(R.id.pitch_reset);
            pitchReset.setText("Reset");
            pitchReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setProgress(500) reaches the listener with fromUser false, which skips it.
                    // This handler therefore writes 1.0 and updates the player itself.
                    pitchSeekBar.setProgress(500);
                    SharedPreferences.Editor editor = playbackPreferences.edit();
                    editor.putFloat("pitchValue", 1.0f);
                    editor.apply();
                    pitchValue = 1.0f;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!withCustomEq) {
                            try {
                                PlaybackParams params = new PlaybackParams();
                                params.setPitch(1.0f);
                                params.setSpeed(speedValue);
                                mediaPlayer.setPlaybackParams(params);
                            } catch (Throwable t) {
                                Log.e("pitch reset", "" + t);
                            }
                        }
                    }
                }
            });

        } else {
            pitchLayout.setVisibility(View.GONE);
        }

        final RelativeLayout speedLayout = findViewById(R.id.speed_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            speedLayout.setVisibility(View.VISIBLE);
            final SeekBar speedSeekBar = findViewById(R.id.speed_seekbar);
            speedSeekBar.setMax(1000);
            // Same mapping as pitch: speed 1.5 gives progress 1000, speed 0.5 gives 0.
            speedSeekBar.setProgress((int) ((speedValue - 0.5f) * 1000));
            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (b && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        speedValue = i / 1000f + 0.5f;
                        SharedPreferences.Editor editor = playbackPreferences.edit();
                        editor.putFloat("speedValue", speedValue);
                        editor.apply();
                        if (!withCustomEq) {
                            try {
                                PlaybackParams params = new PlaybackParams();
                                params.setSpeed(speedValue);
                                params.setPitch(pitchValue);
                                mediaPlayer.setPlaybackParams(params);
                            } catch (Throwable t) {
                                Log.e("set speed", "" + t);
                            }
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

            TextView speedReset = findViewById(R.id.speed_reset);
            speedReset.setText("Reset");
            speedReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with pitch reset, the programmatic setProgress does not reach the
                    // listener's logic, so the value, the preference and the player are all
                    // updated here.
                    speedSeekBar.setProgress(500);
                    speedValue = 1.0f;
                    SharedPreferences.Editor editor = playbackPreferences.edit();
                    editor.putFloat("speedValue", 1.0f);
                    editor.apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!withCustomEq) {
                            try {
                                PlaybackParams params = new PlaybackParams();
                                params.setPitch(pitchValue);
                                params.setSpeed(speedValue);
                                mediaPlayer.setPlaybackParams(params);
                            } catch (Throwable t) {
                                Log.e("speed reset", "" + t);
                            }
                        }
                    }
                }
            });

        } else {
            speedLayout.setVisibility(View.GONE);
        }
        // The static list is filled from preferences only on the first opening; later openings
        // take the values kept in memory.
        if (channelMap != null) {
            leftVolume = channelMap.get(0);
            rightVolume = channelMap.get(1);
        } else {
            SharedPreferences channelPreferences = getSharedPreferences(getPackageName() + "channelVolumes", MODE_PRIVATE);
            leftVolume = channelPreferences.getFloat("leftVolume", 1.0f);
            rightVolume = channelPreferences.getFloat("rightVolume", 1.0f);
            channelMap = new ArrayList<>();
            channelMap.add(0, leftVolume);
            channelMap.add(1, rightVolume);
        }
        SeekBar leftVolumeSeekBar = findViewById(R.id.eq_left_volume_seekBar);
        leftVolumeSeekBar.setMax(1000);
        // A volume from 0 to 1 is shown as progress 0–1000, so 0.8 gives 800.
        leftVolumeSeekBar.setProgress((int) (leftVolume * 1000.0));
        leftVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    leftVolume = i / 1000f;
                    // Removing and then inserting at the same index replaces the entry while
                    // keeping the list at two elements.
                    channelMap.remove(0);
                    channelMap.add(0, leftVolume);
                    try {
                        // While the music service has fade-in threads running, the new level goes
                        // into the service's leftVolume field instead of straight to the player.
                        // Otherwise both channels are set on the player at once.
                        if (LoadStaticFields.musicPlayerService != null && LoadStaticFields.musicPlayerService.fadeInThreads != null && LoadStaticFields.musicPlayerService.fadeInThreads.size() > 0) {
                            LoadStaticFields.musicPlayerService.leftVolume = leftVolume;
                        } else {
                            mediaPlayer.setVolume(leftVolume, rightVolume);
                        }
                    } catch (Throwable t) {
                        Log.e("mp set volume", "" + t);
                    }
                    LoadStaticFields.saveChannelVolume(getApplicationContext(), "leftVolume", leftVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar rightVolumeSeekBar = findViewById(R.id.eq_right_volume_seekBar);
        rightVolumeSeekBar.setMax(1000);
        rightVolumeSeekBar.setProgress((int) (rightVolume * 1000.0));
        rightVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // Same path as the left channel, but without the try block around the service
                    // and player calls.
                    rightVolume = i / 1000f;
                    channelMap.remove(1);
                    channelMap.add(1, rightVolume);
                    if (LoadStaticFields.musicPlayerService != null && LoadStaticFields.musicPlayerService.fadeInThreads != null && LoadStaticFields.musicPlayerService.fadeInThreads.size() > 0) {
                        LoadStaticFields.musicPlayerService.rightVolume = rightVolume;
                    } else {
                        mediaPlayer.setVolume(leftVolume, rightVolume);
                    }
                    LoadStaticFields.saveChannelVolume(getApplicationContext(), "rightVolume", rightVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Reverb section... ----------------------------------------------------------------------------------------------------------
        final SharedPreferences switchSettings = getSharedPreferences(getPackageName() + "switchSettings", MODE_PRIVATE);

        final SharedPreferences selectedReverbProfilePreferences = getSharedPreferences(getPackageName() + "selectedReverbProfile", MODE_PRIVATE);
        final SharedPreferences reverbPresetNames = getSharedPreferences(getPackageName() + "reverbProfileNames", MODE_PRIVATE);
        // Each reverb bar writes into this profile when it is a saved one, and switches the
        // spinner to "Custom" when a user drag changes a built-in one.
        selectedProfile = selectedReverbProfilePreferences.getString("name", "Custom");
        profileNames = new ArrayList<>();
        profileNames.add("Default");
        profileNames.add("Large Hall");
        profileNames.add("Small Hall");
        profileNames.add("Large Room");
        profileNames.add("Small Room");

        // Saved profile names sit between the built-ins and "Custom", in the order the preferences
        // map returns them.
        Map<String, ?> map = reverbPresetNames.getAll();
        profileNames.addAll(map.keySet());
        profileNames.add("Custom");
        reverbAdapter = new ReverbSpinnerAdapter(profileNames, MyEqualizerActivity.this);
        reverbPresetSpinner = findViewById(R.id.reverb_preset_spinner);
        reverbPresetSpinner.setAdapter(reverbAdapter);
        reverbPresetSpinner.setSelection(profileNames.indexOf(selectedProfile));

        reverbSaver = findViewById(R.id.reverb_preset_saver);
        // The save icon shows only when "Custom" is the stored profile; the spinner handler
        // updates it on later changes.
        if (selectedProfile.equals("Custom")) {
            reverbSaver.setImageResource(R.drawable.ic_creation_24dp);
        } else {
            reverbSaver.setImageBitmap(null);
        }

        // Opens the naming dialog from any selection, and stores the reverb's current values under
        // the new name.
        reverbSaver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog manualDialog = new Dialog(v.getContext());
                manualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                manualDialog.setContentView(R.layout.manual_dialog);
                LinearLayout layout = manualDialog.findViewById(R.id.root_layout);
                layout.setBackgroundColor(Themes.DIALOG_BACKGROUND);

                final EditText editText = manualDialog.findViewById(R.id.manual_dialog_edittext);
                final TextView cancelText = manualDialog.findViewById(R.id.manual_dialog_cancel);
                final TextView submitText = manualDialog.findViewById(R.id.manual_dialog_submit);

                editText.setHint("Enter preset name");
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!LoadStaticFields.validateEnteredText(s.toString())) {
                            editText.setError("Invalid");
                        }
                    }
                });
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            submitText.callOnClick();
                            handled = true;
                        }
                        return handled;
                    }
                });
                cancelText.setText("Cancel");
                submitText.setText("Save");

                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manualDialog.dismiss();
                    }
                });

                submitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = editText.getText().toString();
                        if (LoadStaticFields.validateEnteredText(name)) {
                            // The name is checked against the whole list, so built-in names and
                            // "Custom" are refused as well as saved ones.
                            if (!profileNames.contains(name)) {

                                SharedPreferences.Editor editor = reverbPresetNames.edit();
                                editor.putString(name, name);
                                editor.commit();

                                editor = getSharedPreferences(getPackageName() + "reverbPreset" + name, MODE_PRIVATE).edit();
                                // Values are stored in seek-bar progress units: +9000 on levels
                                // and -100 on decay time and decay HF ratio. Loading a profile can
                                // then feed them straight to setProgress. For example, a room
                                // level of -1000 is stored as 8000 and read back by the bar as
                                // 8000 - 9000 = -1000.
                                editor.putInt("roomLevel", reverb.getRoomLevel() + 9000);
                                editor.putInt("roomHFLevel", reverb.getRoomHFLevel() + 9000);
                                editor.putInt("reverbLevel", reverb.getReverbLevel() + 9000);
                                editor.putInt("reverbDelay", reverb.getReverbDelay());
                                editor.putInt("reflectionsLevel", reverb.getReflectionsLevel() + 9000);
                                editor.putInt("reflectionsDelay", reverb.getReflectionsDelay());
                                editor.putInt("diffusion", reverb.getDiffusion());
                                editor.putInt("density", reverb.getDensity());
                                editor.putInt("decayTime", reverb.getDecayTime() - 100);
                                editor.putInt("decayHFRatio", reverb.getDecayHFRatio() - 100);
                                editor.commit();

                                // The list is rebuilt with the same layout so the new name lands
                                // in the saved-profile range ahead of "Custom".
                                profileNames.clear();
                                profileNames = null;
                                profileNames = new ArrayList<>();
                                profileNames.add("Default");
                                profileNames.add("Large Hall");
                                profileNames.add("Small Hall");
                                profileNames.add("Large Room");
                                profileNames.add("Small Room");

                                Map<String, ?> map = reverbPresetNames.getAll();
                                profileNames.addAll(map.keySet());
                                profileNames.add("Custom");
                                manualDialog.dismiss();
                                reverbPresetSpinner.setAdapter(new ReverbSpinnerAdapter(profileNames, v.getContext()));
                                // The new profile's stored values already match the effect, so its
                                // selection callback is told not to push them into the bars again.
                                firstLoadReverb = true;
                                reverbPresetSpinner.setSelection(profileNames.indexOf(name));
                            } else {
                                Toast t = LoadStaticFields.getToast(getApplicationContext(), 2, "Name Exists !", true);
                                t.show();
                            }
                        } else {
                            Toast t = LoadStaticFields.getToast(getApplicationContext(), 2, "Invalid Entry !", true);
                            t.show();
                        }
                    }
                });

                manualDialog.show();
            }
        });

        moreControlsLayout = findViewById(R.id.reverb_more_params_layout);
        final SeekBar roomLevelSeekBar = findViewById(R.id.reverb_room_level_seekBar);
        final SeekBar decayHFRatioSeekBar = findViewById(R.id.reverb_decayHFRatio_seekBar);
        final SeekBar decayTimeSeekBar = findViewById(R.id.reverb_decayTime_seekBar);
        final SeekBar densitySeekBar = findViewById(R.id.reverb_density_seekBar);
        final SeekBar reflectionsDelaySeekBar = findViewById(R.id.reverb_reflections_delay_seekBar);
        final SeekBar reflectionsLevelSeekBar = findViewById(R.id.reverb_reflections_level_seekBar);
        final SeekBar reverbDelaySeekBar = findViewById(R.id.reverb_reverb_delay_seekBar);
        final SeekBar reverbLevelSeekBar = findViewById(R.id.reverb_reverb_level_seekBar);
        final SeekBar roomHFLevelSeekBar = findViewById(R.id.reverb_room_hf_level_seekBar);
        final SeekBar diffusionSeekBar = findViewById(R.id.reverb_diffusion_seekBar);

        // One editor is shared by all reverb bars. It records the most recent effect values (not
        // progress) in "reverbSettings", and each change is applied at once.
        final SharedPreferences.Editor reverbEditor = getSharedPreferences(getPackageName() + "reverbSettings", MODE_PRIVATE).edit();
        reverbStatus = switchSettings.getBoolean("reverb", false);
        reverbSwitch = findViewById(R.id.reverb_onoff_switch);
        reverbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches do the same work. On M and later it runs only once
                // MODIFY_AUDIO_SETTINGS is granted; otherwise a request goes out, and
                // onRequestPermissionsResult turns the switch on after a grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, 1);
                    } else {
                        SharedPreferences.Editor editor = switchSettings.edit();
                        editor.putBoolean("reverb", isChecked);
                        editor.apply();
                        if (isChecked) {
                            Log.e("switch", "on");
                            moreControlsLayout.setVisibility(View.VISIBLE);
                            if (mediaPlayer != null) {
                                try {
                                    reverb.setEnabled(true);
                                    // Routes the player's output into the reverb as an auxiliary
                                    // effect at full send level; without attaching it, an enabled
                                    // reverb has no audio to process.
                                    mediaPlayer.attachAuxEffect(reverb.getId());
                                    mediaPlayer.setAuxEffectSendLevel(1.0f);
                                } catch (Throwable t) {
                                    Log.e("Error", "" + t);
                                }
                            }
                        } else {
                            Log.e("switch", "off");
                            moreControlsLayout.setVisibility(View.GONE);
                            // Turning the switch off hides the parameter bars and disables the
                            // effect, but does not detach it from the player.
                            reverb.setEnabled(false);
                        }
                    }
                } else {
                    SharedPreferences.Editor editor = switchSettings.edit();
                    editor.putBoolean("reverb", isChecked);
                    editor.apply();
                    if (isChecked) {
                        Log.e("switch", "on");
                        moreControlsLayout.setVisibility(View.VISIBLE);
                        if (mediaPlayer != null) {
                            try {
                                reverb.setEnabled(true);
                                mediaPlayer.attachAuxEffect(reverb.getId());
                                mediaPlayer.setAuxEffectSendLevel(1.0f);
                            } catch (Throwable t) {
                                Log.e("Error", "" + t);
                            }
                        }
                    } else {
                        Log.e("switch", "off");
                        moreControlsLayout.setVisibility(View.GONE);
                        reverb.setEnabled(false);
                    }
                }
            }
        });
        // Applied after the listener is attached, so a saved "on" state runs the handler and
        // re-attaches the reverb to the current player.
        reverbSwitch.setChecked(reverbStatus);

        // Each reverb bar sets its max and initial progress before attaching its listener, so this
        // initial setup does not apply or save anything. Room level uses progress 0–9000 for -9000
        // to 0: the effect's -2000 shows as 7000.
        roomLevelSeekBar.setMax(9000);
        roomLevelSeekBar.setProgress(reverb.getRoomLevel() + 9000);
        roomLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress becomes the effect value here, so every programmatic setProgress, such
                // as a profile load, reaches the reverb through this same path.
                short value = (short) (i - 9000);
                try {
                    reverb.setRoomLevel(value);
                } catch (Throwable t) {
                    Log.e("roomLevel", "" + value);
                }
                // The general settings store the effect value, while a saved profile stores the
                // raw progress, as in the save dialog.
                reverbEditor.putInt("roomLevel", value);
                reverbEditor.apply();
                // For a saved profile the change is written straight into that profile. For a
                // built-in profile, a user drag moves the spinner to "Custom" so the built-in
                // profile stays as defined.
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("roomLevel", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    // Checking fromUser keeps profile loads, which also call setProgress, from
                    // switching the spinner to "Custom" halfway through.
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Progress 0–1900 maps to 100–2000; for example, progress 506 gives 606.
        decayHFRatioSeekBar.setMax(1900);
        decayHFRatioSeekBar.setProgress(reverb.getDecayHFRatio() - 100);
        decayHFRatioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) (i + 100);
                try {
                    reverb.setDecayHFRatio(value);
                } catch (Throwable t) {
                    Log.e("decayHFRatio", "" + value);
                }
                reverbEditor.putInt("decayHFRatio", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("decayHFRatio", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Progress 0–19900 maps to 100–20000 and is passed as an int; for example, progress 4509
        // gives 4609.
        decayTimeSeekBar.setMax(19900);
        decayTimeSeekBar.setProgress(reverb.getDecayTime() - 100);
        decayTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int value = i + 100;
                try {
                    reverb.setDecayTime(value);
                } catch (Throwable t) {
                    Log.e("decayTime", "" + value);
                }
                reverbEditor.putInt("decayTime", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("decayTime", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Density uses progress 0–1000 unchanged as the effect value.
        densitySeekBar.setMax(1000);
        densitySeekBar.setProgress(reverb.getDensity());
        densitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) i;
                try {
                    reverb.setDensity(value);
                } catch (Throwable t) {
                    Log.e("density", "" + value);
                }
                reverbEditor.putInt("density", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("density", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Diffusion also uses progress 0–1000 unchanged.
        diffusionSeekBar.setMax(1000);
        diffusionSeekBar.setProgress(reverb.getDiffusion());
        diffusionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) i;
                try {
                    reverb.setDiffusion(value);
                } catch (Throwable t) {
                    Log.e("diffusion", "" + value);
                }
                reverbEditor.putInt("diffusion", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("diffusion", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Reflections delay uses progress 0–300 unchanged, passed as an int.
        reflectionsDelaySeekBar.setMax(300);
        Log.e("reflections delay", "" + reverb.getReflectionsDelay());
        reflectionsDelaySeekBar.setProgress(reverb.getReflectionsDelay());
        reflectionsDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    reverb.setReflectionsDelay(i);
                } catch (Throwable t) {
                    Log.e("reflectionsDelay", "" + i);
                }
                reverbEditor.putInt("reflectionsDelay", i);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("reflectionsDelay", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Progress 0–10000 maps to -9000 to 1000, so progress 9000 gives 0.
        reflectionsLevelSeekBar.setMax(10000);
        reflectionsLevelSeekBar.setProgress(reverb.getReflectionsLevel() + 9000);
        reflectionsLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) (i - 9000);
                try {
                    reverb.setReflectionsLevel(value);
                } catch (Throwable t) {
                    Log.e("reflectionsLevel", "" + value);
                }
                reverbEditor.putInt("reflectionsLevel", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("reflectionsLevel", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Reverb delay uses progress 0–100 unchanged.
        reverbDelaySeekBar.setMax(100);
        reverbDelaySeekBar.setProgress(reverb.getReverbDelay());
        reverbDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    reverb.setReverbDelay(i);
                    Log.e("reverb delay", "" + i);
                } catch (Throwable t) {
                    Log.e("reverbDelay", "" + i);
                }
                reverbEditor.putInt("reverbDelay", i);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("reverbDelay", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Progress 0–11000 maps to -9000 to 2000; for example, progress 11000 gives 2000.
        reverbLevelSeekBar.setMax(11000);
        reverbLevelSeekBar.setProgress(reverb.getReverbLevel() + 9000);
        reverbLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) (i - 9000);
                try {
                    reverb.setReverbLevel(value);
                } catch (Throwable t) {
                    Log.e("reverbLevel", "" + value);
                }
                reverbEditor.putInt("reverbLevel", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("reverbLevel", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        // Same mapping as room level: progress 0–9000 for -9000 to 0.
        roomHFLevelSeekBar.setMax(9000);
        roomHFLevelSeekBar.setProgress(reverb.getRoomHFLevel() + 9000);
        roomHFLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                short value = (short) (i - 9000);
                try {
                    reverb.setRoomHFLevel(value);
                } catch (Throwable t) {
                    Log.e("roomHFLevel", "" + value);
                }
                reverbEditor.putInt("roomHFLevel", value);
                reverbEditor.apply();
                if (!isStaticPreset(selectedProfile)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "reverbPreset" + selectedProfile, MODE_PRIVATE).edit();
                        editor.putInt("roomHFLevel", i);
                        editor.apply();
                    } catch (Throwable t) {
                        Log.e("Error", "" + t);
                    }
                } else {
                    if (b) {
                        reverbPresetSpinner.setSelection(profileNames.indexOf("Custom"));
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

        AdapterView.OnItemSelectedListener reverbSpinnerListener;
        // Loads a profile by moving the bars rather than calling the effect directly, so each
        // bar's listener does the unit conversion, applies the value and saves it.
        reverbPresetSpinner.setOnItemSelectedListener(reverbSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = profileNames.get(position);
                selectedProfile = name;
                Log.e("spinner", "" + name);
                // "Custom" has no stored values, and the first callback after startup or a save
                // only records the name.
                if (!profileNames.get(position).equals("Custom") && !firstLoadReverb) {
                    Log.e("Spinner", "Inside");
                    short roomLevel, roomHFLevel, reverbLevel, reflectionsLevel, density, diffusion, decayHFRatio;
                    int reverbDelay, reflectionsDelay, decayTime;
                    // Built-in values are progress positions, not effect values. For "Small Hall",
                    // room level 8933 becomes 8933 - 9000 = -67 and decay time 7058 becomes 7158
                    // in the bar listeners.
                    switch (name) {
                        case "Default":
                            Log.e("called", "default");
                            roomLevel = 0;
                            roomHFLevel = 0;
                            reverbLevel = 0;
                            reverbDelay = 0;
                            reflectionsLevel = 0;
                            reflectionsDelay = 0;
                            diffusion = 0;
                            density = 0;
                            decayTime = 0;
                            decayHFRatio = 0;
                            break;
                        case "Large Hall":
                            Log.e("called", "lh");
                            roomLevel = 9000;
                            roomHFLevel = 9000;
                            reverbLevel = 11000;
                            reverbDelay = 0;
                            reflectionsLevel = 9000;
                            reflectionsDelay = 0;
                            diffusion = 1000;
                            density = 135;
                            decayTime = 4509;
                            decayHFRatio = 606;
                            break;
                        case "Small Hall":
                            roomLevel = 8933;
                            roomHFLevel = 7082;
                            reverbLevel = 11000;
                            reverbDelay = 0;
                            reflectionsLevel = 1416;
                            reflectionsDelay = 273;
                            diffusion = 1000;
                            density = 332;
                            decayTime = 7058;
                            decayHFRatio = 133;
                            break;
                        case "Large Room":
                            roomLevel = 9000;
                            roomHFLevel = 9000;
                            reverbLevel = 11000;
                            reverbDelay = 0;
                            reflectionsLevel = 9000;
                            reflectionsDelay = 0;
                            diffusion = 1000;
                            density = 981;
                            decayTime = 13875;
                            decayHFRatio = 606;
                            break;
                        case "Small Room":
                            roomLevel = 9000;
                            roomHFLevel = 8467;
                            reverbLevel = 10701;
                            reverbDelay = 0;
                            reflectionsLevel = 9000;
                            reflectionsDelay = 154;
                            diffusion = 23;
                            density = 1000;
                            decayTime = 833;
                            decayHFRatio = 1900;
                            break;

                        // A saved profile is read from its own preferences file in the progress
                        // units written by the save dialog; a missing key gives progress 0.
                        default:

                            SharedPreferences preferences = getSharedPreferences(getPackageName() + "reverbPreset" + name, MODE_PRIVATE);
                            Log.e(name, "" + preferences.getInt("roomLevel", -1));
                            roomLevel = (short) preferences.getInt("roomLevel", 0);
                            roomHFLevel = (short) preferences.getInt("roomHFLevel", 0);
                            reverbLevel = (short) preferences.getInt("reverbLevel", 0);
                            reverbDelay = preferences.getInt("reverbDelay", 0);
                            reflectionsLevel = (short) preferences.getInt("reflectionsLevel", 0);
                            reflectionsDelay = preferences.getInt("reflectionsDelay", 0);
                            diffusion = (short) preferences.getInt("diffusion", 0);
                            density = (short) preferences.getInt("density", 0);
                            decayTime = preferences.getInt("decayTime", 0);
                            decayHFRatio = (short) preferences.getInt("decayHFRatio", 0);

                            break;


                    }
                    // Each setProgress reaches its listener with fromUser false. The value is
                    // applied and stored in the general settings, and for a saved profile it is
                    // also written back into that profile.
                    roomLevelSeekBar.setProgress(roomLevel);
                    roomHFLevelSeekBar.setProgress(roomHFLevel);
                    reverbLevelSeekBar.setProgress(reverbLevel);
                    reverbDelaySeekBar.setProgress(reverbDelay);
                    reflectionsLevelSeekBar.setProgress(reflectionsLevel);
                    reflectionsDelaySeekBar.setProgress(reflectionsDelay);
                    diffusionSeekBar.setProgress(diffusion);
                    densitySeekBar.setProgress(density);
                    decayTimeSeekBar.setProgress(decayTime);
                    decayHFRatioSeekBar.setProgress(decayHFRatio);
                }
                // The name is saved even on the suppressed first callback, so the stored profile
                // always matches the spinner.
                SharedPreferences.Editor editor = selectedReverbProfilePreferences.edit();
                editor.putString("name", name);
                editor.apply();
                firstLoadReverb = false;
                if (selectedProfile.equals("Custom")) {
                    reverbSaver.setImageResource(R.drawable.ic_creation_24dp);
                } else {
                    reverbSaver.setImageBitmap(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The switch listener only hides the parameter bars when the state changes, so a stored
        // "off" state needs them hidden here.
        if (!reverbStatus) {
            moreControlsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the equalizer for the given flag. For flag 0 with a song-specific equalizer on the
     * music service, it creates a separate Equalizer that this activity owns and releases in
     * onDestroy, and shows a toast saying so. Otherwise it reuses the service's equalizer.
     */
    public void loadEqualizer(int i) {
        if (i == 0) {
            if (MusicPlayerService.customEqualizer == null) {
                equalizer = MusicPlayerService.equalizer;
                EqualizerRecycleViewAdapter.equalizer = equalizer;
                withCustomEq = false;
            } else {
                equalizer = new Equalizer(0, 1);
                EqualizerRecycleViewAdapter.equalizer = equalizer;
                withCustomEq = true;
                Toast t = LoadStaticFields.getToast(MyEqualizerActivity.this, Toast.LENGTH_LONG, "You are playing a song with a custom equalizer", true);
                t.show();
            }
        } else {
            equalizer = InstantPlayerService.equalizer;
            withCustomEq = false;
        }
        Log.e("eq", "" + i);
    }

    /**
     * Returns true for the five built-in reverb profiles and for "Custom"; the reverb bars never
     * write values into these.
     */
    public static boolean isStaticPreset(String name) {
        return name.equals("Default") || name.equals("Large Hall") || name.equals("Custom") || name.equals("Small Hall") || name.equals("Large Room") || name.equals("Small Room");
    }

    /**
     * Rebuilds presetNames in the order the equalizer spinner relies on: device presets by index,
     * then saved preset names, then "Custom" last. If reading device presets throws, the activity
     * finishes and returns, leaving the list partly filled.
     */
    public void loadPresetList() {
        presetNames = new ArrayList<>();

        try {
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                presetNames.add(equalizer.getPresetName(i));
            }
        } catch (Throwable t) {
            Log.e("error", "" + t);
            finish();
            return;
        }

        SharedPreferences preferences = getSharedPreferences(getPackageName() + "customEqPresetNames", MODE_PRIVATE);
        Map<String, ?> map = preferences.getAll();
        Set<String> set = map.keySet();
        for (String s : set) {
            presetNames.add(s);
        }
        presetNames.add("Custom");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the only request this screen makes, from the reverb switch.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Turning the switch on after a grant reruns its listener, which now passes
                    // the permission check and enables the reverb.
                    reverbSwitch.setChecked(true);
                } else {
                    finish();
                }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity itself turns scrolling of the shared scroll view
        // back on.
        customScrollView.setEnableScrolling(true);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isDestroyed = false;
        if (shouldRestart) {
            // The flag is cleared before recreate, so the new instance does not restart again.
            shouldRestart = false;
            recreate();
        }
    }

    @Override
    protected void onStop() {
        isDestroyed = true;
        super.onStop();
        // Database connections are closed each time the screen stops, and again in onDestroy.
        MyDataBaseHelper.closeConnections();

    }

    /**
     * Apart from releasing an equalizer created by loadEqualizer, only references are dropped, so
     * the static fields do not keep this activity or its views alive. The effects that come from
     * the player services are not released here.
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        // Only an equalizer made in loadEqualizer is released; the services' equalizers stay in
        // use by their players.
        if (withCustomEq && equalizer != null) {
            equalizer.release();
        }
        equalizer = null;
        rv = null;
        customScrollView = null;
        spinner = null;
        presetNames = null;
        adapter = null;
        forInnerClasses = null;
        activity = null;
        mediaPlayer = null;
        bassBoost = null;
        virtualizer = null;
        reverb = null;
        presetReverb = null;
        noiseSuppressor = null;
        moreControlsLayout = null;
        reverbSwitch = null;
        reverbPresetSpinner = null;
        reverbAdapter = null;
        reverbSaver = null;
        // The band adapter keeps its own static equalizer and seek-bar references, which are
        // cleared together with this activity's.
        EqualizerRecycleViewAdapter.equalizer = null;
        EqualizerRecycleViewAdapter.seekBars = null;
        MyDataBaseHelper.closeConnections();
    }
}
