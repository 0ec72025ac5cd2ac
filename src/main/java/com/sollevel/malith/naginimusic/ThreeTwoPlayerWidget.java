/*
 * Builds the home-screen widget's RemoteViews from the static playback state in MusicPlayerService
 * and pushes them to each widget instance. onUpdate applies one view tree, built without a bitmap,
 * to every id. Then, when playerStatus is not 0, it passes the current song to the service's
 * checkAlbumArtForNotification. getRemoteView picks one of three layouts: a last-played song read
 * from preferences, a "Launch player first" prompt, or the current track with its play, shuffle
 * and loop states. In that last layout each button opens WidgetActivity with its own widgetAction
 * code.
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

public class ThreeTwoPlayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The bitmap is null here, so while a song is active the logo shows the albumart
        // placeholder.
        final RemoteViews remoteViews = getRemoteView(context,null);
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
        if (MusicPlayerService.playerStatus!=0){
            // Any failure here, such as a null service or a position outside the lists, is logged
            // and swallowed; the widgets were already updated above and keep those views.
            try {
                LoadStaticFields.musicPlayerService.checkAlbumArtForNotification(MusicPlayerService.playList.get(MusicPlayerService.playingPosition), MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
            } catch (Throwable t) {
                Log.e("Error on initial", t + "");
            }
        }
    }

    public static RemoteViews getRemoteView(Context context,Bitmap bitmap) {
        Intent intent;
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget_three_two);
        // The playerStatus 0 branch has no current track, so only saved preferences are read.
        if (MusicPlayerService.playerStatus == 0) {
            // Two preference files are involved: lastSaveStatus holds the isSaved flag (false when
            // missing) and lastPlayedPath holds the path (null when missing); both must be present
            // to show the last song.
            SharedPreferences saveSharedPreferences = context.getSharedPreferences(context.getPackageName() + "lastSaveStatus", Context.MODE_PRIVATE);
            boolean lastPlayedSaved = saveSharedPreferences.getBoolean("isSaved", false);
            if (lastPlayedSaved) {
                SharedPreferences lastPlayedSharedPreferences = context.getSharedPreferences(context.getPackageName() + "lastPlayedPath", Context.MODE_PRIVATE);
                String lastSavedPath = lastPlayedSharedPreferences.getString("path", null);
                if (lastSavedPath != null) {
                    remoteViews.setTextViewText(androidx.media.R.id.title, LoadStaticFields.getTitle(lastSavedPath) + " (Last Played Song) ");
                    // Clears any title click so tapping the title does nothing in this state.
                    remoteViews.setOnClickPendingIntent(androidx.media.R.id.title, null);
                    remoteViews.setTextViewText(R.id.widgetSubTitle, LoadStaticFields.getArtist(lastSavedPath));
                    Bitmap artBitmap = LoadStaticFields.getAlbumArt(lastSavedPath);
                    if (artBitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.musicLogo, artBitmap);
                    } else {
                        remoteViews.setImageViewResource(R.id.musicLogo, R.drawable.albumart);
                    }
                    remoteViews.setImageViewResource(R.id.play, R.drawable.play_light);
                    intent = new Intent(context, WidgetActivity.class);
                    // Play here uses request code 0 and widgetAction 0, apart from the playing
                    // branch's codes 1 to 5.
                    remoteViews.setOnClickPendingIntent(R.id.play,
                            PendingIntent.getActivity(context, 0, intent.putExtra("widgetId", 1).putExtra("widgetAction", 0), 0));
                    // Request code 1 is also used by the settings button below, but the target
                    // activity differs, so the two pending intents stay separate.
                    remoteViews.setOnClickPendingIntent(R.id.widgetSubTitle,
                            PendingIntent.getActivity(context, 1, new Intent(context, ArtistInfoActivity.class).putExtra("artist", LoadStaticFields.getArtist(lastSavedPath)), 0));
                    remoteViews.setImageViewResource(R.id.setting, R.drawable.settings_light);
                    remoteViews.setImageViewResource(R.id.equalizer, R.drawable.equalizer_light);
                    remoteViews.setImageViewResource(R.id.shuffle, R.drawable.shuffle_off_light);
                    remoteViews.setImageViewResource(R.id.loop, R.drawable.loop_light);
                } else {
                    Log.e("else", "null");
                    remoteViews.setTextViewText(androidx.media.R.id.title, "Launch player first");
                    remoteViews.setOnClickPendingIntent(androidx.media.R.id.title, null);
                    remoteViews.setImageViewResource(R.id.musicLogo, R.drawable.albumart);
                }
            } else {
                remoteViews.setTextViewText(androidx.media.R.id.title, "Launch player first");
                remoteViews.setOnClickPendingIntent(androidx.media.R.id.title, null);
                remoteViews.setImageViewResource(R.id.musicLogo, R.drawable.albumart);
            }
        } else {
            remoteViews.setImageViewResource(R.id.musicLogo, R.drawable.albumart);
            // playingPosition must be a valid index into both playList and playListTitles,
            // otherwise get throws.
            String playingPath = MusicPlayerService.playList.get(MusicPlayerService.playingPosition);
            if (bitmap!=null) {
                Log.e("bitmap","not null");
                remoteViews.setImageViewBitmap(R.id.musicLogo, bitmap);
            } else {
                Log.e("bitmap","null for "+playingPath);
                remoteViews.setImageViewResource(R.id.musicLogo, R.drawable.albumart);
            }
            remoteViews.setTextViewText(androidx.media.R.id.title, MusicPlayerService.playListTitles.get(MusicPlayerService.playingPosition));
            remoteViews.setTextViewText(R.id.widgetSubTitle, LoadStaticFields.getArtist(playingPath));
            remoteViews.setImageViewResource(R.id.setting, R.drawable.settings_dark);
            // Only PLAYING shows play_dark; any other non-zero status shows play_light.
            if (MusicPlayerService.playerStatus == MusicPlayerService.PLAYING) {
                remoteViews.setImageViewResource(R.id.play, R.drawable.play_dark);
            } else {
                remoteViews.setImageViewResource(R.id.play, R.drawable.play_light);
            }
            remoteViews.setImageViewResource(R.id.equalizer, R.drawable.equalizer_dark);
            if (MusicPlayerService.shuffle) {
                remoteViews.setImageViewResource(R.id.shuffle, R.drawable.shuffle_on_dark);
            } else {
                remoteViews.setImageViewResource(R.id.shuffle, R.drawable.shuffle_off_light);
            }
            // Values other than 0, 1 or 2 set no loop image, leaving whatever the layout declares.
            switch (MusicPlayerService.loopStatus) {
                case 0:
                    remoteViews.setImageViewResource(R.id.loop, R.drawable.loop_light);
                    break;
                case 1:
                    remoteViews.setImageViewResource(R.id.loop, R.drawable.loop_light_one);
                    break;
                case 2:
                    remoteViews.setImageViewResource(R.id.loop, R.drawable.loop_dark);
                    break;
            }
            // Each button gets its own request code so the pending intents keep their own widgetAction.
            intent = new Intent(context, WidgetActivity.class).putExtra("widgetId", 1);
            // putExtra replaces widgetAction on the shared intent before each getActivity call,
            // while widgetId stays 1.
            remoteViews.setOnClickPendingIntent(R.id.setting, PendingIntent.getActivity(context, 1, intent.putExtra("widgetAction", 1), 0));
            remoteViews.setOnClickPendingIntent(R.id.play, PendingIntent.getActivity(context, 2, intent.putExtra("widgetAction", 2), 0));
            remoteViews.setOnClickPendingIntent(R.id.equalizer, PendingIntent.getActivity(context, 3, intent.putExtra("widgetAction", 3), 0));
            remoteViews.setOnClickPendingIntent(R.id.shuffle, PendingIntent.getActivity(context, 4, intent.putExtra("widgetAction", 4), 0));
            remoteViews.setOnClickPendingIntent(R.id.loop, PendingIntent.getActivity(context, 5, intent.putExtra("widgetAction", 5), 0));
            if (MusicPlayerService.playerStatus != 0) {
                // Request code 4 is also used by the shuffle button, but this intent targets
                // MusicPlayerActivity, so the two do not collide.
                remoteViews.setOnClickPendingIntent(androidx.media.R.id.title, PendingIntent.getActivity(context, 4, new Intent(context, MusicPlayerActivity.class), 0));
            } else {
                remoteViews.setOnClickPendingIntent(androidx.media.R.id.title, null);
            }
        }
        return remoteViews;
    }
}
