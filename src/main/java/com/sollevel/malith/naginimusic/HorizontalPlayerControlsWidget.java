/*
 * Builds the RemoteViews for a row of player buttons (previous, play, next, forward, loop,
 * shuffle, sleep) and pushes them to the home screen. Icons come from static state in
 * MusicPlayerService and InstantPlayerService, so nothing is kept in the widget itself. Every
 * button opens WidgetActivity with widgetId 2 and its own widgetAction. The system calls onUpdate
 * for the ids it asks about; other code calls updateWidget to refresh every instance at once.
 */
package com.sollevel.malith.naginimusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class HorizontalPlayerControlsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


        // The views are built once and the same object is sent to each id, so every instance of
        // this widget shows the same state.
        RemoteViews remoteViews = getRemoteView(context);

        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Reads only static fields and the given context, so any component can call it; each call
     * rebuilds the icons and all seven click targets from the current state.
     */
    public static RemoteViews getRemoteView(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.horizontal_player_controls_widget);


        // Previous, next and forward get fixed "on" icons in every state; only play, loop, shuffle
        // and sleep change with player state.
        remoteViews.setImageViewResource(R.id.previous_button, R.drawable.previous_on);


        // MusicPlayerService decides when it reports PLAYING; in any other case the icon follows
        // InstantPlayerService's mediaPlayer whenever that service is set. For example, a nonzero
        // playerStatus other than PLAYING, with a playing instant player, gives play_on.
        if (MusicPlayerService.playerStatus != 0) {
            if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_on);
            } else {
                if (InstantPlayerService.service == null) {

                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
                } else {
                    if (InstantPlayerService.mediaPlayer.isPlaying()) {
                        remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_on);
                    } else {
                        remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
                    }
                }
            }
        } else {

            if (InstantPlayerService.service != null) {
                if (InstantPlayerService.mediaPlayer.isPlaying()) {
                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_on);
                } else {
                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
                }
            } else {
                remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
            }
        }

        remoteViews.setImageViewResource(R.id.next_button, R.drawable.next_on);
        remoteViews.setImageViewResource(R.id.forward_button, R.drawable.forward_on);

        // Whenever InstantPlayerService.service is set, loop state comes from its mediaPlayer and
        // can only be looping or off. Otherwise loopStatus maps 0, 1 and 2 to three icons, and any
        // other value leaves the layout's default image.
        if (MusicPlayerService.playerStatus != 0) {
            if (InstantPlayerService.service == null) {
                switch (MusicPlayerService.loopStatus) {
                    case 0:
                        remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_off);
                        break;
                    case 1:
                        remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_single);
                        break;
                    case 2:
                        remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_list_on);
                        break;
                }
            } else {
                if (InstantPlayerService.mediaPlayer.isLooping()) {
                    remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_list_on);
                } else {
                    remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_off);
                }
            }
        } else {
            if (InstantPlayerService.service != null) {
                if (InstantPlayerService.mediaPlayer.isLooping()) {
                    remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_list_on);
                } else {
                    remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_off);
                }
            } else {
                remoteViews.setImageViewResource(R.id.loop_button, R.drawable.loop_off);
            }
        }


        // Shuffle and sleep are read only from MusicPlayerService, and both show off whenever
        // playerStatus is 0.
        if (MusicPlayerService.playerStatus != 0) {
            if (MusicPlayerService.shuffle) {
                remoteViews.setImageViewResource(R.id.shuffle_button, R.drawable.shuffle_on);
            } else {
                remoteViews.setImageViewResource(R.id.shuffle_button, R.drawable.shuffle_off);
            }
            if (MusicPlayerService.playerSleep) {
                remoteViews.setImageViewResource(R.id.sleep_button, R.drawable.sleep_on);
            } else {
                remoteViews.setImageViewResource(R.id.sleep_button, R.drawable.sleep_off);
            }
        } else {
            remoteViews.setImageViewResource(R.id.shuffle_button, R.drawable.shuffle_off);
            remoteViews.setImageViewResource(R.id.sleep_button, R.drawable.sleep_off);
        }

        // One Intent is reused: each putExtra overwrites widgetAction, and each PendingIntent
        // records the extras as they are when it is created. The distinct request codes 60 to 66
        // are needed because PendingIntent matching ignores extras. With equal codes and flags 0,
        // the first PendingIntent would be returned and every button would send the same action.
        Intent intent = new Intent(context, WidgetActivity.class).putExtra("widgetId", 2);
        remoteViews.setOnClickPendingIntent(R.id.previous_button, PendingIntent.getActivity(context, 60, intent.putExtra("widgetAction", 0), 0));
        remoteViews.setOnClickPendingIntent(R.id.play_button, PendingIntent.getActivity(context, 61, intent.putExtra("widgetAction", 1), 0));
        remoteViews.setOnClickPendingIntent(R.id.next_button, PendingIntent.getActivity(context, 62, intent.putExtra("widgetAction", 2), 0));
        remoteViews.setOnClickPendingIntent(R.id.loop_button, PendingIntent.getActivity(context, 63, intent.putExtra("widgetAction", 3), 0));
        remoteViews.setOnClickPendingIntent(R.id.shuffle_button, PendingIntent.getActivity(context, 64, intent.putExtra("widgetAction", 4), 0));
        remoteViews.setOnClickPendingIntent(R.id.sleep_button, PendingIntent.getActivity(context, 65, intent.putExtra("widgetAction", 5), 0));
        remoteViews.setOnClickPendingIntent(R.id.forward_button, PendingIntent.getActivity(context, 66, intent.putExtra("widgetAction", 6), 0));
        return remoteViews;
    }

    /**
     * Addresses every placed instance of this provider through its ComponentName, so callers need
     * no widget ids.
     */
    public static void updateWidget(Context context) {
        ComponentName componentName = new ComponentName(context.getApplicationContext(), HorizontalPlayerControlsWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, getRemoteView(context));
    }
}
