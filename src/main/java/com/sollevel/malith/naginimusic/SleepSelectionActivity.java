/*
 * Shows the player's sleep timer as a dialog-styled screen. With no sleep pending it lists preset
 * delays; with one running it shows a live countdown plus buttons to set a new timer or change the
 * current one. A java.util.Timer fires a task every second on its own thread, and the task posts a
 * message to UpdateHandler. The handler reads the remaining time from
 * MusicPlayerService.sleepRunner and writes it to the label on the thread that built the handler.
 * Both helper classes reach the activity and the label through weak references, and onDestroy and
 * both buttons cancel the timer and its task.
 */
package com.sollevel.malith.naginimusic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SleepSelectionActivity extends AppCompatActivity {

    /**
     * onCreate, both buttons, onDestroy and UpdateHandler all share these fields; the handler
     * reaches them through its activity reference so it can stop the ticks.
     */
    private Timer timer;
    private CounterUpdateTimerTask updateTimerTask;
    private UpdateHandler handler;

    private TextView counterTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Themes.loadTheme(getApplicationContext());
        setTheme(Themes.DIALOG_ACTIVITY_STYLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // If the player is not playing, the screen closes before any layout is set.
        if (MusicPlayerService.playerStatus != MusicPlayerService.PLAYING) {
            finish();
            return;
        }

        // A non-null sleepRunner means a sleep is already scheduled, so the countdown view is
        // shown instead of the preset list.
        if (MusicPlayerService.sleepRunner != null) {
            setContentView(R.layout.sleep_player_option);
            findViewById(R.id.llPlayOptions).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);

            this.counterTV = findViewById(R.id.tvSleepCounter);
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_anim);

            TextView resetTv = findViewById(R.id.sleepReset);
            TextView changeTime = findViewById(R.id.sleepChange);

            resetTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping the ticks first matters because promptUser replaces the layout that
                    // holds the counter label.
                    view.startAnimation(animation);
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (updateTimerTask != null) {
                        updateTimerTask.cancel();
                    }
                    timer = null;
                    updateTimerTask = null;
                    // Passing true sends the later selection to togglePlayerSleep; the change
                    // button passes false, so the selection adjusts the running sleep through
                    // changeTime instead.
                    promptUser(true);
                }
            });

            changeTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(animation);
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (updateTimerTask != null) {
                        updateTimerTask.cancel();
                    }
                    timer = null;
                    updateTimerTask = null;
                    promptUser(false);
                }
            });


            // The handler must be assigned before scheduling, because the task reads
            // activity.handler on its first run. That run happens at once (0 ms delay) and then
            // every 1000 ms.
            timer = new Timer();
            handler = new UpdateHandler(counterTV, this);
            updateTimerTask = new CounterUpdateTimerTask(this);

            timer.scheduleAtFixedRate(updateTimerTask, 0, 1000);

        } else {
            promptUser(true);
        }
    }

    /**
     * A tapped row's index, not its text, picks the minutes, so the labels below and the switch
     * cases must stay in the same order.
     */
    private void promptUser(boolean isSetClicked) {
        setContentView(R.layout.sleep_time_selector);
        findViewById(R.id.llPlayOption).setBackground(Themes.DIALOG_BACKGROUND_DRAWABLE);
        ListView lv = findViewById(R.id.lvSongList);
        final List<String> timesList = new ArrayList<>();
        timesList.add("In 2 Minutes");
        timesList.add("In 4 Minutes");
        timesList.add("In 5 Minutes");
        timesList.add("In 8 Minutes");
        timesList.add("In 10 Minutes");
        timesList.add("In 15 Minutes");
        timesList.add("In 25 Minutes");
        timesList.add("In 30 Minutes");
        timesList.add("In 40 Minutes");
        timesList.add("In 50 Minutes");
        timesList.add("In 1 Hour");
        timesList.add("In 1 Hr 15 Min");
        timesList.add("In 1 Hr 30 Min");
        timesList.add("In 2 Hours");
        timesList.add("In 2 Hrs 30 Min");
        timesList.add("In 3 Hours");
        lv.setAdapter(new SimpleListViewAdapter(timesList, this, true, false, false, Themes.SONG_LIST_ROW_TITLE_COLOR));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedTime = timesList.get(i);
                int timeInMinutes;
                // For example, index 11, "In 1 Hr 15 Min", gives 75. The default of 0 applies only
                // to an index that has no case.
                switch (i) {
                    case 0:
                        timeInMinutes = 2;
                        break;
                    case 1:
                        timeInMinutes = 4;
                        break;
                    case 2:
                        timeInMinutes = 5;
                        break;
                    case 3:
                        timeInMinutes = 8;
                        break;
                    case 4:
                        timeInMinutes = 10;
                        break;
                    case 5:
                        timeInMinutes = 15;
                        break;
                    case 6:
                        timeInMinutes = 25;
                        break;
                    case 7:
                        timeInMinutes = 30;
                        break;
                    case 8:
                        timeInMinutes = 40;
                        break;
                    case 9:
                        timeInMinutes = 50;
                        break;
                    case 10:
                        timeInMinutes = 60;
                        break;
                    case 11:
                        timeInMinutes = 75;
                        break;
                    case 12:
                        timeInMinutes = 90;
                        break;
                    case 13:
                        timeInMinutes = 120;
                        break;
                    case 14:
                        timeInMinutes = 150;
                        break;
                    case 15:
                        timeInMinutes = 180;
                        break;
                    default:
                        timeInMinutes = 0;
                        break;
                }

                // Playback may have stopped while the list was open, so this is checked again when
                // a row is tapped.
                if (MusicPlayerService.playerStatus == 0) {
                    LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Player is inactive", true).show();
                    finish();
                    return;
                }

                if (isSetClicked) {
                    // Minutes are converted to milliseconds; the largest preset, 180, gives
                    // 10,800,000, which fits in an int.
                    MusicPlayerService.togglePlayerSleep(timeInMinutes * 60000, getApplicationContext(), " Player Will Sleep " + selectedTime);
                } else {
                    int milis = timeInMinutes * 60000;
                    try {
                        // The remaining time is the new total minus the time the running sleep has
                        // already spent. For example, choosing 10 minutes after 240,000 ms gives
                        // (600000 - 240000) / 1000 = 360 s, shown as "06 Min ". A total at or
                        // below the time spent gives zero or less and the sleep-now message.
                        int remainingSeconds = (milis - MusicPlayerService.sleepRunner.getSpentTime()) / 1000;
                        MusicPlayerService.sleepRunner.changeTime(milis);
                        if (remainingSeconds <= 0) {
                            LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_LONG, "Player will sleep now !", true).show();
                        } else {
                            LoadStaticFields.getToast(getApplicationContext(), Toast.LENGTH_SHORT,
                                    "Player set to sleep in " + getTimeAsReadableString(remainingSeconds), true).show();
                        }
                    } catch (Throwable tr) {
                        com.sollevel.malith.naginimusic.Log.Log.e("error on change", "" + tr);
                        LoadStaticFields.getToast(getApplicationContext(), 2, "Couldn't make the change", false).show();
                        finish();
                    }
                }
                finish();
            }
        });
    }

    /**
     * Splits seconds into hours, minutes and seconds, and lists only the parts that are above
     * zero, each padded to two digits. For 3725, 5 seconds are left over, and 3720 / 60 = 62
     * minutes, which becomes 1 hour and 2 minutes, giving "01 Hrs 02 Min 05 Secs". An input of 0
     * or less gives an empty string.
     */
    private String getTimeAsReadableString(int seconds) {
        com.sollevel.malith.naginimusic.Log.Log.e("remainig time", "" + seconds);
        int remainingSeconds = seconds % 60;

        seconds -= remainingSeconds;

        int minutes = seconds / 60;
        int hours;
        if (minutes >= 60) {
            int remainingMinutes = minutes % 60;
            minutes -= remainingMinutes;

            hours = minutes / 60;

            minutes = remainingMinutes;

        } else {
            hours = 0;
        }

        StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            if (hours < 10) {
                builder.append("0" + hours + " Hrs ");
            } else {
                builder.append(hours + " Hrs ");
            }
        }

        if (minutes > 0) {
            if (minutes < 10) {
                builder.append("0" + minutes + " Min ");
            } else {
                builder.append(minutes + " Min ");
            }
        }

        if (remainingSeconds > 0) {
            if (remainingSeconds < 10) {
                builder.append("0" + remainingSeconds + " Secs");
            } else {
                builder.append(remainingSeconds + " Secs");
            }
        }

        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        // Cancelling both stops the timer thread from posting ticks for a destroyed activity. Each
        // cancel has its own try, so one failure does not skip the other.
        super.onDestroy();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable tr) {
                com.sollevel.malith.naginimusic.Log.Log.e("", "" + tr);
            }
        }
        if (updateTimerTask != null) {
            try {
                updateTimerTask.cancel();
            } catch (Throwable tr) {
                com.sollevel.malith.naginimusic.Log.Log.e("", "" + tr);
            }
        }

        timer = null;
        updateTimerTask = null;
    }

    static class CounterUpdateTimerTask extends TimerTask {
        /**
         * The timer thread holds the activity only weakly. Once the activity is collected, get()
         * returns null and the resulting exception is caught and logged.
         */
        private WeakReference<SleepSelectionActivity> activity;

        public CounterUpdateTimerTask(SleepSelectionActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                // Sending through the handler moves the label update off the timer thread. The
                // handler is built in onCreate with the no-argument constructor, so it runs on the
                // main looper.
                activity.get().handler.obtainMessage().sendToTarget();
            } catch (Throwable tr) {
                com.sollevel.malith.naginimusic.Log.Log.e("error on updating", "" + tr);
            }
        }
    }

    static class UpdateHandler extends Handler {
        private WeakReference<TextView> textView;
        private WeakReference<SleepSelectionActivity> activity;

        public UpdateHandler(TextView tv, SleepSelectionActivity activity) {
            this.textView = new WeakReference<>(tv);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // A tick that fails while sleepRunner still exists is ignored, and the next tick tries
            // again. Only a null sleepRunner makes the screen report "Player closed", stop the
            // timer and finish.
            try {
                int milis = MusicPlayerService.sleepRunner.getRemainingTime();
                textView.get().setText(getTimeAsString(milis / 1000));
            } catch (Throwable tr) {
                if (MusicPlayerService.sleepRunner == null) {
                    try {
                        LoadStaticFields.getToast(activity.get().getApplicationContext(), Toast.LENGTH_SHORT, "Player closed", false).show();
                        activity.get().updateTimerTask.cancel();
                        activity.get().timer.cancel();

                        activity.get().finish();
                    } catch (Throwable rtr) {

                    }


                }
            }
        }

        /**
         * Always returns three two-digit fields separated by colons. For example, 3725 seconds
         * gives "01:02:05" and 0 gives "00:00:00". Hours of 100 or more print with three digits.
         */
        private String getTimeAsString(int seconds) {
            int remainingSeconds = seconds % 60;

            seconds -= remainingSeconds;

            int minutes = seconds / 60;
            int hours;
            if (minutes >= 60) {
                int remainingMinutes = minutes % 60;
                minutes -= remainingMinutes;

                hours = minutes / 60;

                minutes = remainingMinutes;

            } else {
                hours = 0;
            }

            StringBuilder builder = new StringBuilder();

            if (hours < 10) {
                builder.append("0" + hours);
            } else {
                builder.append("" + hours);
            }

            builder.append(":");

            if (minutes < 10) {
                builder.append("0" + minutes);
            } else {
                builder.append("" + minutes);
            }

            builder.append(":");
            if (remainingSeconds < 10) {
                builder.append("0" + remainingSeconds);
            } else {
                builder.append("" + remainingSeconds);
            }


            return builder.toString();
        }
    }
}
