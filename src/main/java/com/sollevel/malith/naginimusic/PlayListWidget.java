/*
 * Home-screen widget whose instances each show one playlist name and open WidgetActivity for it
 * when tapped. The name for each widget id is kept in a private SharedPreferences file under
 * "playListName" plus the id. PlayListWidgetConfigurationActivity writes that entry, onUpdate
 * reads it to rebuild every listed widget, and onDeleted removes it.
 */
package com.sollevel.malith.naginimusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.sollevel.malith.naginimusic.Log.Log;

public class PlayListWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("onUpdate", "called");
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()+ "playListWidgetConfigs", Context.MODE_PRIVATE);
        for( int appWidgetId : appWidgetIds ) {
            // If no entry exists, getString returns null, so the widget shows no text and its
            // intent carries a null name.
            String playListName = preferences.getString( "playListName"+appWidgetId, null);
            RemoteViews view = getRemoteView(context, playListName, appWidgetId);
            appWidgetManager.updateAppWidget( appWidgetId, view );
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName()+ "playListWidgetConfigs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for( int appWidgetId : appWidgetIds ){
            editor.remove( "playListName"+appWidgetId );
        }
        // Written once for all the deleted ids; apply saves in the background.
        editor.apply();
    }

    public static RemoteViews getRemoteView(Context context, String playListName, int appWidgetId ){
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_playlist);
        view.setTextViewText(R.id.text, playListName );
        view.setImageViewResource(R.id.image, R.drawable.play_icon);
        // The intent carries the fixed widgetId 3, the playlist name and the widget id for
        // WidgetActivity.
        Intent startPlayIntent = new Intent( context, WidgetActivity.class ).putExtra( "widgetId", 3 ).putExtra( "playListName", playListName)
                .putExtra( "appWidgetId", appWidgetId ).setData( Uri.parse( "widget:" + appWidgetId ) );
        // The widget id, as request code and data, gives each widget its own PendingIntent, also
        // apart from the player widgets' ones with the same codes. With equal intents and flag 0,
        // an existing PendingIntent and its old extras would otherwise be reused.
        PendingIntent startPlayPendingIntent = PendingIntent.getActivity( context, appWidgetId, startPlayIntent, 0 );
        // The whole widget container is the tap target, not only the image.
        view.setOnClickPendingIntent(R.id.widgetContainer, startPlayPendingIntent );
        return view;
    }
}
