/*
 * Fills a home-screen widget with album art, a title and previous, play and next buttons, using
 * static playback state from MusicPlayerService. When playerStatus is 0, it instead shows the last
 * played song stored in shared preferences, or a prompt to launch the player. Buttons open
 * WidgetActivity with widgetId 1 and a widgetAction that depends on both the button and the state.
 * onUpdate first pushes views without a bitmap, then hands the current track to
 * musicPlayerService.checkAlbumArtForNotification.
 */
package com.sollevel.malith.naginimusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.sollevel.malith.naginimusic.Log.Log;

/**
 * Implementation of App Widget functionality.
 */
public class HorizontalPlayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The first push passes a null bitmap, so an active track shows the default album art at
        // this point.
        RemoteViews remoteViews = getRemoteView(context, null);
        Log.e("widget", "Update called");
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // For a nonzero playerStatus, the current track's path and title are passed on. Any
        // Throwable from the list lookups or from the call is logged, so the views already sent
        // stay in place.
        if (MusicPlayerService.playerStatus != 0) {
            try {
                LoadStaticFields.musicPlayerService.checkAlbumArtForNotification(MusicPlayerService.playList.get(MusicPlayerService.playingPosition), MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
            } catch (Throwable e) {
                Log.e("Error on initial", e + "");
            }
        }
    }

    /**
     * albumArtBitmap is used only when playerStatus is nonzero; the playerStatus 0 branch loads
     * its art itself from the stored path.
     */
    public static RemoteViews getRemoteView(Context context, Bitmap albumArtBitmap) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.horizontal_player_widget);
        // With playerStatus 0 the playlist fields are never read. The last song is shown only when
        // "isSaved" is true in the lastSaveStatus preferences and a "path" is stored in
        // lastPlayedPath; either missing gives the "Launch player first" prompt.
        if (MusicPlayerService.playerStatus == 0) {
            SharedPreferences lastSaveSharedPreferences = context.getSharedPreferences(context.getPackageName() + "lastSaveStatus",
                    Context.MODE_PRIVATE);
            if (lastSaveSharedPreferences.getBoolean("isSaved", false)) {
                SharedPreferences lastPlayedPathSharedPreferences = context.getSharedPreferences(context.getPackageName() +
                        "lastPlayedPath", Context.MODE_PRIVATE);
                String lastPlayedPath = lastPlayedPathSharedPreferences.getString("path", null);
                if (lastPlayedPath != null) {
                    remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
                    remoteViews.setTextViewText(R.id.title, LoadStaticFields.getTitle(lastPlayedPath) + " (Last Played Song) ");
                    remoteViews.setOnClickPendingIntent(R.id.title, null);
                    // The default art set just above stays only when getAlbumArt returns null.
                    Bitmap albumArt = LoadStaticFields.getAlbumArt(lastPlayedPath);
                    if (albumArt != null) {
                        remoteViews.setImageViewBitmap(R.id.album_art, albumArt);
                    } else {
                        remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
                    }
                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
                    // In this state only the play button gets a click target (widgetAction 0,
                    // request code 10). Previous and next show "off" icons and have no
                    // PendingIntent.
                    Intent intent = new Intent(context, WidgetActivity.class).putExtra("widgetId", 1);
                    Intent playIntent = intent.putExtra("widgetAction", 0);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, playIntent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.play_button, pendingIntent);
                    remoteViews.setImageViewResource(R.id.previous_button, R.drawable.previous_off);
                    remoteViews.setImageViewResource(R.id.next_button, R.drawable.next_off);
                } else {
                    Log.e("else", "null");
                    remoteViews.setTextViewText(R.id.title, "Launch player first");
                    remoteViews.setOnClickPendingIntent(R.id.title, null);
                    remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
                }
            } else {
                remoteViews.setTextViewText(R.id.title, "Launch player first");
                remoteViews.setOnClickPendingIntent(R.id.title, null);
                remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
            }

        } else {
            remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
            String albumArtPath = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
            if (albumArtBitmap == null) {
                Log.e("bitmap", "null for " + albumArtPath);
                remoteViews.setImageViewResource(R.id.album_art, R.drawable.albumartnew);
            } else {
                Log.e("bitmap", "not null");
                remoteViews.setImageViewBitmap(R.id.album_art, albumArtBitmap);
            }

            // playingPosition indexes both playList and playListTitles, so both must hold that
            // index while playerStatus is nonzero.
            remoteViews.setTextViewText(R.id.title, MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));

            remoteViews.setImageViewResource(R.id.previous_button, R.drawable.previous_on);
            // The play icon here follows MusicPlayerService alone; InstantPlayerService is not
            // checked, unlike in the controls widget.
            if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_on);
            } else {
                remoteViews.setImageViewResource(R.id.play_button, R.drawable.play_off);
            }
            remoteViews.setImageViewResource(R.id.next_button, R.drawable.next_on);

            // As in the other branch, one Intent is reused with overwritten extras, and request
            // codes 31 to 33 keep the three PendingIntents apart because matching ignores extras.
            // The play button sends widgetAction 2 here but 0 when playerStatus is 0.
            Intent intent = new Intent(context, WidgetActivity.class).putExtra("widgetId", 1);
            Intent previousIntent = intent.putExtra("widgetAction", 1);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 31, previousIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.previous_button, pendingIntent);


            Intent playIntent = intent.putExtra("widgetAction", 2);
            pendingIntent = PendingIntent.getActivity(context, 32, playIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.play_button, pendingIntent);


            Intent nextIntent = intent.putExtra("widgetAction", 3);
            pendingIntent = PendingIntent.getActivity(context, 33, nextIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.next_button, pendingIntent);
            if (MusicPlayerService.playerStatus != 0) {
                // Tapping the title opens MusicPlayerActivity while a track is loaded.
                Intent openMainActivity = new Intent(context, MusicPlayerActivity.class);
                pendingIntent = PendingIntent.getActivity(context, 34, openMainActivity, 0);
                remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
            } else {
                remoteViews.setOnClickPendingIntent(R.id.title, null);
            }
        }
        return remoteViews;
    }
}
