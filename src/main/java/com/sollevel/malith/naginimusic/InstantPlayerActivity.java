package com.sollevel.malith.naginimusic;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog-styled activity whose onCompleted is the CompletionListener callback; onCreate also calls
 * it directly when there is nothing to start.
 */
public class InstantPlayerActivity extends AppCompatActivity implements CompletionListener {

    /**
     * Static reference to the current instance, read by PlaylistHandler, which holds no reference
     * of its own; cleared in onDestroy.
     */
    static InstantPlayerActivity activity;
    private ArtHandler artHandler;
    private CommonStaticHandler handler;
    /**
     * Kept static so a recreated activity reuses the art in onCompleted instead of loading it
     * again; set to null before a fresh service start and in onDestroy.
     */
    static Bitmap albumArtBitmap;
    LinearLayout playerControls;
    private ImageView albumArt;
    private Timer timer;
    /**
     * Loop toggle icon, static and cleared in onDestroy.
     */
    static ImageView looper;
    /**
     * Set by a Play Now or Go! click before the dialog closes, so the dismiss listener can tell a
     * chosen action from a plain dismissal, which finishes the activity.
     */
    private boolean positiveButtonClicked = false;
    String path;
    /**
     * False in onCreate and onResume, true in onStop and onDestroy.
     */
    boolean isDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        // Theme values are loaded before setTheme and the dialog builders below read them.
        Themes.loadTheme(getApplicationContext());

        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        // The window feature and theme are applied before any setContentView, which Android
        // requires for requesting window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;

        Intent intent = getIntent();
        final Uri uri = intent.getData();
        // Intents with data start or switch playback; without data the final else rebuilds the
        // player for whatever InstantPlayerService already holds.
        if (intent.getData() != null) {
            path = intent.getData().toString();
            // Playlist extensions are matched with a case-sensitive endsWith on the whole URI
            // string, so a name ending in .M3U takes the single-track branch.
            if (path.contains("file:///")) {
                if (path.endsWith(".m3u") || path.endsWith(".wpl") || path.endsWith(".pls") || path.endsWith(".xspf")) {
                    // A local handler, separate from the handler field; the worker thread posts to
                    // it after starting the service, and it finishes this activity and opens
                    // MusicPlayerActivity.
                    final CommonStaticHandler handler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
                        @Override
                        public void runMethod() {
                            finish();
                            startActivity(new Intent(InstantPlayerActivity.this.getApplicationContext(), MusicPlayerActivity.class));
                        }
                    });
                    // Posted when the playlist yields no paths; it shows a toast and finishes.
                    final CommonStaticHandler errorHandler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
                        @Override
                        public void runMethod() {
                            LoadStaticFields.getToast(InstantPlayerActivity.this.getApplicationContext(), 2, "Error Occurred", true).show();
                            finish();
                        }
                    });

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE));
                    alertDialog.setMessage("What do you prefer to do with the selected play list file ? ");
                    alertDialog.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is replaced by a loading view while the playlist file is
                            // parsed on a separate thread.
                            setContentView(R.layout.loading_content);
                            findViewById(R.id.instantplayer_background).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                            positiveButtonClicked = true;
                            ((TextView) findViewById(R.id.loading_textview)).setText("Please Wait");
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> paths = LoadStaticFields.getPathsFromPlayListFile(uri.getPath());

                                    ArrayList<String> titles = new ArrayList<String>();
                                    for (String path : paths) {
                                        titles.add(LoadStaticFields.getTitle(path));
                                    }
                                    Log.e("length", "" + paths.size());
                                    if (paths.size() > 0) {
                                        Intent startPlaybackIntent = new Intent(InstantPlayerActivity.this.getApplicationContext(), MusicPlayerService.class);
                                        Bundle b = new Bundle();
                                        // Playback arguments: the whole list, its titles, and a
                                        // start at index 0, wrapped under the args extra.
                                        b.putBoolean("isCommand", false);
                                        b.putBoolean("playNow", true);
                                        b.putStringArrayList("playList", paths);
                                        b.putStringArrayList("playListTitles", titles);
                                        b.putInt("startPosition", 0);
                                        startPlaybackIntent.putExtra("args", b);

                                        startService(startPlaybackIntent);
                                        handler.obtainMessage().sendToTarget();
                                    } else {
                                        errorHandler.obtainMessage().sendToTarget();
                                    }
                                }
                            })).start();
                        }
                    });
                    // Import closes this activity and hands the file path to the importer.
                    alertDialog.setNegativeButton("Import", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            startActivity(new Intent(InstantPlayerActivity.this.getApplicationContext(), PlayListImporterActivity.class).putExtra("path", uri.getPath()));
                        }
                    });
                    // Fires after either button and also on back or an outside touch; only Play
                    // Now leaves the activity open, because it sets the flag before the dialog
                    // closes and its loading screen must stay up.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!positiveButtonClicked)
                                finish();
                        }
                    });
                    alertDialog.show();
                } else {
                    try {
                        String ext = path.substring(path.lastIndexOf("."));
                        LoadStaticFields.loadAllowedFormats(this);
                        // Allowed formats are loaded first, so isAcceptableFormat compares ext
                        // against them.
                        boolean ok = LoadStaticFields.isAcceptableFormat(ext, false);
                        if (ok) {
                            Log.e("to player", "" + path);
                            // getPath drops the scheme, so the service gets a plain path. The one
                            // track goes in as a single-item list with its title, and fromOutside
                            // is set here, unlike in the playlist bundles.
                            String p = intent.getData().getPath();
                            Intent startPlaybackIntent = new Intent(this, MusicPlayerService.class);
                            Bundle b = new Bundle();
                            b.putBoolean("isCommand", false);
                            b.putBoolean("playNow", true);
                            b.putBoolean("fromOutside", true);
                            ArrayList<String> a = new ArrayList<String>();
                            ArrayList<String> c = new ArrayList<String>();
                            a.add(p);
                            c.add(LoadStaticFields.getTitle(p));
                            b.putStringArrayList("playList", a);
                            b.putStringArrayList("playListTitles", c);
                            b.putInt("startPosition", 0);
                            startPlaybackIntent.putExtra("args", b);
                            this.startService(startPlaybackIntent);
                        } else {
                            LoadStaticFields.getToast(this, 2, "Unsupported format", true).show();
                            finish();
                        }
                    } catch (Throwable t) {
                        LoadStaticFields.getToast(this, 2, "Something went wrong...", true).show();
                        finish();
                    }
                }
            } else if (path.startsWith("content://")) {
                Log.e("uri", "" + uri);
                // A non-null saved state means the activity is being recreated while the service
                // already holds this track, so the UI is rebuilt without restarting anything.
                if (savedInstanceState == null) {
                    if (path.endsWith(".m3u") || path.endsWith(".wpl") || path.endsWith(".pls") || path.endsWith(".xspf")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE));
                        alertDialog.setMessage("Select this same playlist file from the next window to play or save it.");
                        alertDialog.setPositiveButton("Go!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                positiveButtonClicked = true;
                                startActivityForResult(new Intent(getApplicationContext(), DirectoryPickActivity.class).putExtra("shouldShowFiles", true).putExtra("fileTypes", new String[]{".m3u", ".wpl", ".pls", ".xspf"}), 333);
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!positiveButtonClicked)
                                    finish();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // With no running service, show the loading screen, hand over the URI with
                        // path cleared, and start the service; otherwise switch the running
                        // service to the new URI.
                        if (InstantPlayerService.service == null) {
                            Log.e("service", "null");
                            albumArtBitmap = null;
                            setContentView(R.layout.loading_screen);

                            Intent startServiceIntent = new Intent(this, InstantPlayerService.class);
                            // path is nulled so the service uses uri instead. The display title
                            // goes into this activity's path for onCompleted and, through
                            // getTitleFromUri, into titleFromUri for later launches without data.
                            InstantPlayerService.path = null;
                            InstantPlayerService.uri = uri;
                            path = getTitleFromUri(uri);
                            this.startService(startServiceIntent);
                        } else {
                            Log.e("service", "not null");
                            InstantPlayerService.path = null;
                            InstantPlayerService.uri = uri;
                            path = getTitleFromUri(uri);
                            InstantPlayerService.service.changePath();
                        }
                    }
                } else {
                    onCompleted();
                }
            } else {
                // Any other URI string is handed to InstantPlayerService as its path, which either
                // starts the service or switches the running one.
                if (savedInstanceState == null) {
                    if (InstantPlayerService.service == null) {
                        albumArtBitmap = null;
                        setContentView(R.layout.loading_screen);
                        Intent startServiceIntent = new Intent(this, InstantPlayerService.class);
                        InstantPlayerService.path = path;
                        this.startService(startServiceIntent);
                    } else {
                        InstantPlayerService.path = path;
                        InstantPlayerService.service.changePath();
                    }
                } else {
                    onCompleted();
                }
            }
        } else {
            path = InstantPlayerService.path == null ? InstantPlayerService.titleFromUri : InstantPlayerService.path;
            onCompleted();
        }
    }

    private String getTitleFromUri(Uri uri) {
        String result = null;
        try {
            if (Build.VERSION.SDK_INT >= 19) { // Api 19 and plus.
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        result = cursor.getString(index);
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
            if (result == null) {
                result = uri.getLastPathSegment();
            }
            InstantPlayerService.titleFromUri = result;
            return result;
        } catch (Throwable t) {
            Log.e("errpr", "" + t);
            return "";
        }
    }

    /**
     * Each call inflates a fresh layout and creates a new timer, handler and art handler, all
     * bound to InstantPlayerService's static player, which must already exist.
     */
    @Override
    public void onCompleted() {
        setContentView(R.layout.activity_instant_player);
        findViewById(R.id.instantplayer_background).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        playerControls = (LinearLayout) findViewById(R.id.playerControls);
        final TextView now;
        final TextView songTitle = (TextView) findViewById(R.id.songNameNp);
        albumArt = (ImageView) findViewById(R.id.albumArtInstant);

        songTitle.setText(LoadStaticFields.getTitle(path));
        songTitle.setFocusable(true);
        songTitle.setFocusableInTouchMode(true);
        // The marquee only scrolls while the view is selected, hence setSelected together with
        // single-line MARQUEE ellipsizing; it repeats five times.
        songTitle.setSelected(true);
        songTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        songTitle.setSingleLine(true);
        songTitle.setMarqueeRepeatLimit(5);
        songTitle.setSelected(true);

        artHandler = new ArtHandler(this);

        // A bitmap left from before recreation is reused; otherwise a placeholder shows while
        // ArtAsync loads the art.
        if (albumArtBitmap == null) {
            albumArt.setImageResource(R.drawable.no_track_bitmap);
            new ArtAsync(this).start();
        } else {
            albumArt.setImageBitmap(albumArtBitmap);
        }
        now = (TextView) findViewById(R.id.nowPlayingTime);
        final TextView then = (TextView) findViewById(R.id.endTimeNowPlaying);
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarNowPlaying);
        // Progress is kept in thousandths of the track, so any length maps onto 0 to 1000.
        seekBar.setMax(1000);
        then.setText(MusicPlayerService.getTimeAsString((int) InstantPlayerService.nowPlayingTotalTime));
        // Runs once per timer tick: it shows the position and sets progress to
        // position*1000/total, so 90000 ms of 180000 ms gives 500. Any exception, including
        // division by a zero total time, is logged and that tick is skipped.
        handler = new CommonStaticHandler(new CommonStaticHandlerMethod() {
            @Override
            public void runMethod() {
                try {
                    now.setText(InstantPlayerService.getNowPlayingPositionAsString());
                    long progress = ((InstantPlayerService.getNowPlayingPosition() * 1000L) / InstantPlayerService.nowPlayingTotalTime);
                    seekBar.setProgress((int) progress);
                } catch (Throwable t) {
                    Log.e("", "" + t);
                }
            }
        });

        // Ticks every 1000 ms, starting at once; the timer thread only sends a message, and the
        // view work happens in handler. If sending fails, for example after onDestroy has set
        // handler to null, the task cancels itself.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1).sendToTarget();
                } catch (Throwable t) {
                    this.cancel();
                }
            }
        }, 0, 1000);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek, so progress set by the timer never feeds back into seekTo.
                // The mapping is inverted here: progress 250 on a 200000 ms track seeks to 50000
                // ms.
                if (b) {
                    long seekPos = (i * InstantPlayerService.nowPlayingTotalTime) / 1000;
                    InstantPlayerService.mediaPlayer.seekTo((int) seekPos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        looper = (ImageView) findViewById(R.id.instantPlayerLoop);
        // The icon mirrors the player's current loop state, and each click flips that state
        // through the service.
        if (InstantPlayerService.mediaPlayer.isLooping()) {
            looper.setImageResource(R.drawable.ic_repeat_one_white_24dp);
        } else {
            looper.setImageResource(R.drawable.ic_repeat_white_24dp);
        }
        looper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InstantPlayerService.mediaPlayer.isLooping()) {
                    InstantPlayerService.service.setLoop(false);
                    looper.setImageResource(R.drawable.ic_repeat_white_24dp);
                } else {
                    InstantPlayerService.service.setLoop(true);
                    looper.setImageResource(R.drawable.ic_repeat_one_white_24dp);
                }
            }
        });

        ImageView stopPlayback = (ImageView) findViewById(R.id.clPlayerStopButton);
        stopPlayback.setImageResource(R.drawable.ic_cancel_white_24dp);
        stopPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer is cancelled before stopping, so no later tick reads the stopped
                // player.
                timer.cancel();
                InstantPlayerService.service.stopPlayer();

            }
        });

        ImageView settingsButton = (ImageView) findViewById(R.id.clPlayerSettingsButton);
        settingsButton.setImageResource(R.drawable.ic_settings_white_24dp);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), MyEqualizerActivity.class).putExtra("flag", 90));
            }
        });


        // One click animation shared by the five transport buttons.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_down_up);

        final ImageView rewind, fastforward, playPause, skipPrev, skipNext;
        rewind = (ImageView) findViewById(R.id.rewindButton);
        fastforward = (ImageView) findViewById(R.id.fastForwardButton);
        playPause = (ImageView) findViewById(R.id.playPauseButton);
        skipPrev = (ImageView) findViewById(R.id.skipPrevButton);
        skipNext = (ImageView) findViewById(R.id.skipNextButton);

        rewind.setImageResource(R.drawable.ic_fast_rewind_white_48dp);
        fastforward.setImageResource(R.drawable.ic_fast_forward_white_48dp);
        if (InstantPlayerService.mediaPlayer.isPlaying()) {
            playPause.setImageResource(R.drawable.ic_pause_white_48dp);
        } else {
            playPause.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        skipPrev.setImageResource(R.drawable.ic_skip_previous_white_32dp);
        skipNext.setImageResource(R.drawable.ic_skip_next_white_32dp);

        // Seeks back 10 seconds, clamped at 0, so from 7000 ms the target -3000 becomes 0. The
        // time label is set at once instead of waiting for the next tick.
        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim);
                int pos = InstantPlayerService.getNowPlayingPosition();
                int newPos = pos - 10000;
                if (newPos >= 0) {
                    InstantPlayerService.mediaPlayer.seekTo(newPos);
                    now.setText(MusicPlayerService.getTimeAsString(newPos));
                } else {
                    InstantPlayerService.mediaPlayer.seekTo(0);
                    now.setText(MusicPlayerService.getTimeAsString(0));
                }
            }
        });

        // Seeks ahead 5 seconds, clamped to the total time; when clamped, the label is read back
        // from the player.
        fastforward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim);
                long time = InstantPlayerService.nowPlayingTotalTime;
                int pos = InstantPlayerService.getNowPlayingPosition();
                int newPos = pos + 5000;
                if (newPos <= time) {
                    InstantPlayerService.mediaPlayer.seekTo(newPos);
                    now.setText(MusicPlayerService.getTimeAsString(newPos));
                } else {
                    InstantPlayerService.mediaPlayer.seekTo((int) time);
                    now.setText(InstantPlayerService.getNowPlayingPositionAsString());
                }
            }
        });


        // Pause goes straight to the player and then refreshes the control widgets, while resume
        // goes through the service. The icon shows the action the next click will take.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim);
                if (InstantPlayerService.mediaPlayer.isPlaying()) {
                    InstantPlayerService.mediaPlayer.pause();
                    InstantPlayerService.service.updateControlWidgets();
                    playPause.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                } else {
                    InstantPlayerService.service.resumePlayer();
                    playPause.setImageResource(R.drawable.ic_pause_white_48dp);
                }
            }
        });

        // Seeks back 5 seconds within the track, clamped at 0 like rewind.
        skipPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim);
                int pos = InstantPlayerService.getNowPlayingPosition();
                int newPos = pos - 5000;
                if (newPos >= 0) {
                    InstantPlayerService.mediaPlayer.seekTo(newPos);
                    now.setText(MusicPlayerService.getTimeAsString(newPos));
                } else {
                    InstantPlayerService.mediaPlayer.seekTo(0);
                    now.setText(MusicPlayerService.getTimeAsString(0));
                }
            }
        });

        // Seeks ahead 10 seconds within the track, clamped to the total time like fast-forward.
        skipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(anim);
                long time = InstantPlayerService.nowPlayingTotalTime;
                int pos = InstantPlayerService.getNowPlayingPosition();
                int newPos = pos + 10000;
                if (newPos <= time) {
                    InstantPlayerService.mediaPlayer.seekTo(newPos);
                    now.setText(MusicPlayerService.getTimeAsString(newPos));
                } else {
                    InstantPlayerService.mediaPlayer.seekTo((int) time);
                    now.setText(InstantPlayerService.getNowPlayingPositionAsString());
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 333) {
                // Path of the picked file, captured as final for the button listeners.
                final String path = data.getStringExtra("selectedPath");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, Themes.ALERT_DIALOG_STYLE));
                alertDialog.setMessage("What do you prefer to do with the selected play list file ? ");
                alertDialog.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setContentView(R.layout.loading_content);
                        findViewById(R.id.instantplayer_background).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
                        // The flag is set before the dialog dismisses, so the activity stays open
                        // for the loading view. The PlaylistHandler is created in this click on
                        // the main thread, so its messages are handled there.
                        positiveButtonClicked = true;
                        ((TextView) findViewById(R.id.loading_textview)).setText("Please Wait");
                        (new PlaylistRetrieverThread(new PlaylistHandler(), path)).start();
                    }
                });
                alertDialog.setNegativeButton("Import", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The importer is started before this activity finishes.
                        startActivity(new Intent(getApplicationContext(), PlayListImporterActivity.class).putExtra("path", path));
                        finish();
                    }
                });
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!positiveButtonClicked)
                            finish();
                    }
                });
                alertDialog.show();
            }
        } else {
            // Only a cancelled 333 pick closes the activity.
            if (resultCode == RESULT_CANCELED && requestCode == 333) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        isDestroyed = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // isDestroyed becomes true as soon as the activity stops, not only on destroy; database
        // connections are closed here and again in onDestroy.
        isDestroyed = true;
        super.onStop();
        MyDataBaseHelper.closeConnections();
    }

    /**
     * Clears the static references so they do not outlive this instance, stops the timer and drops
     * pending messages.
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        activity = null;
        albumArtBitmap = null;
        looper = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // handler and artHandler are assigned only in onCompleted, so they are null if the
        // activity closed from a playlist dialog; the resulting exception is logged.
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        try {
            artHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Log.e("", "" + t);
        }
        artHandler = null;
        handler = null;
        MyDataBaseHelper.closeConnections();
    }

    /**
     * Loads art for the activity's path on its own thread into the static albumArtBitmap, then
     * signals artHandler to show it. It holds the activity weakly; if the activity is gone or its
     * artHandler is null, the exception is swallowed and the placeholder stays.
     */
    static class ArtAsync extends Thread {
        private WeakReference<InstantPlayerActivity> activity;

        public ArtAsync(InstantPlayerActivity activity) {
            this.activity = new WeakReference<InstantPlayerActivity>(activity);
        }

        @Override
        public void run() {
            try {
                Log.e("async", "called");
                albumArtBitmap = LoadStaticFields.getAlbumArt(activity.get().path);
                activity.get().artHandler.obtainMessage().sendToTarget();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Replaces the placeholder with the loaded bitmap, or with a generic track icon when none was
     * found. A collected activity makes get() return null, and the exception is ignored.
     */
    static class ArtHandler extends Handler {
        private WeakReference<InstantPlayerActivity> activity;

        public ArtHandler(InstantPlayerActivity activity) {
            this.activity = new WeakReference<InstantPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (albumArtBitmap != null) {
                    activity.get().albumArt.setImageBitmap(albumArtBitmap);
                } else {
                    activity.get().albumArt.setImageResource(R.drawable.ic_audiotrack_white_24dp);
                }
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Parses the playlist and builds a title for each path off the main thread, then sends exactly
     * one message: res -1 with paths and titles on success, or res 0 alone on any exception.
     */
    private static class PlaylistRetrieverThread extends Thread {
        private Handler handler;
        private String path;

        PlaylistRetrieverThread(Handler handler, String path) {
            this.handler = handler;
            this.path = path;
        }

        @Override
        public void run() {

            Bundle bundle = new Bundle();
            Message msg = new Message();
            // Targeting the message at handler makes sendToTarget deliver it on that handler's
            // thread.
            msg.setTarget(handler);
            try {
                ArrayList<String> paths = LoadStaticFields.getPathsFromPlayListFile(path);
                ArrayList<String> titles = new ArrayList<String>();
                for (String n : paths) {
                    titles.add(LoadStaticFields.getTitle(n));
                }
                bundle.putInt("res", -1);
                bundle.putStringArrayList("paths", paths);
                bundle.putStringArrayList("titles", titles);
                msg.setData(bundle);
                msg.sendToTarget();
            } catch (Throwable t) {
                bundle.putInt("res", 0);
                msg.setData(bundle);
                msg.sendToTarget();
            }

        }
    }

    /**
     * Reads the static activity field instead of holding a reference. With res -1 and a non-empty
     * list it starts MusicPlayerService at index 0, an empty list shows a toast, and either way
     * the activity finishes. A missing res defaults to 0 and counts as failure.
     */
    private static class PlaylistHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle b = msg.getData();
                if (b.getInt("res", 0) == -1) {
                    // OK
                    ArrayList<String> paths = b.getStringArrayList("paths");
                    ArrayList<String> titles = b.getStringArrayList("titles");
                    if (paths != null && paths.size() > 0) {
                        Intent startPlaybackIntent = new Intent(activity.getApplicationContext(), MusicPlayerService.class);
                        b = new Bundle();
                        b.putBoolean("isCommand", false);
                        b.putBoolean("playNow", true);
                        b.putStringArrayList("playList", paths);
                        b.putStringArrayList("playListTitles", titles);
                        b.putInt("startPosition", 0);
                        startPlaybackIntent.putExtra("args", b);

                        activity.startService(startPlaybackIntent);
                    } else {
                        LoadStaticFields.getToast(activity.getApplicationContext(), 1, "No Playable  Tracks Found", true).show();
                    }
                    activity.finish();
                } else {
                    // On failure the toast and finish are skipped if the activity is already gone;
                    // other exceptions are logged.
                    if (activity != null) {
                        LoadStaticFields.getToast(activity.getApplicationContext(), 2, "Error Occurred!", false).show();
                        activity.finish();
                    }
                }
            } catch (Throwable t) {
                Log.e("playlist handler", "" + t);
            }
        }
    }


}
