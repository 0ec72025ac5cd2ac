/*
 * Puts a single shuffle button on every placed instance of the widget, and each tap opens
 * WidgetActivity with the extras widgetId and widgetAction both set to 0. One PendingIntent and
 * one RemoteViews are built per update and pushed to all the given ids, so every instance looks
 * and behaves the same.
 */
package com.sollevel.malith.naginimusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ShufflerAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent shuffleIntent = new Intent(context, WidgetActivity.class);
        shuffleIntent.putExtra("widgetId", 0);
        shuffleIntent.putExtra("widgetAction", 0);
        PendingIntent shufflePendingIntent = PendingIntent.getActivity(context, 13, shuffleIntent, 0);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_shuffler);

        view.setImageViewResource(R.id.ivWidgetButton, R.drawable.shuffle_gray);
        view.setOnClickPendingIntent(R.id.ivWidgetButton, shufflePendingIntent);
        // The one shared RemoteViews is applied to each id in turn; an empty id array updates
        // nothing.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, view);

        }
    }
}
