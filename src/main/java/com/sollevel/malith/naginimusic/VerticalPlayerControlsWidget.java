/*
 * Builds the home-screen widget's RemoteViews from static state in MusicPlayerService and
 * InstantPlayerService. It sets the play/pause, loop, shuffle and sleep icons and attaches seven
 * click PendingIntents that open WidgetActivity. onUpdate applies the result to each widget id the
 * system passes, and updateWidget lets other code push a fresh view to every instance of this
 * provider.
 */
package com.sollevel.malith.naginimusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class VerticalPlayerControlsWidget extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // One RemoteViews is built and shared by all ids, since its content does not depend on the
        // id.
        RemoteViews remoteViews=getRemoteView(context);
        for (int appWidgetId : appWidgetIds)
        {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
    public static RemoteViews getRemoteView(Context context)
    {
        RemoteViews remoteViews=new RemoteViews(context.getPackageName(), R.layout.vertical_wiget);
        remoteViews.setImageViewResource(R.id.prevBtnW,R.drawable.previous_small);
        // Pause shows when playerStatus equals PLAYING, or, for any other status, when
        // InstantPlayerService.service is set and its player is playing. Otherwise play shows.
        if(MusicPlayerService.playerStatus==0)
        {
            if(InstantPlayerService.service!=null)
            {
                if(InstantPlayerService.mediaPlayer.isPlaying())
                {
                    remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.pause_small_56);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.play_small_56);
                }
            }
            else
            {
                remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.play_small_56);
            }
        }
        else if(MusicPlayerService.playerStatus==MusicPlayerService.PLAYING)
        {
            remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.pause_small_56);
        }
        else
        {
            if(InstantPlayerService.service==null)
            {
                remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.play_small_56);
            }
            else
            {
                if(InstantPlayerService.mediaPlayer.isPlaying())
                {
                    remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.pause_small_56);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.playerBtnW,R.drawable.play_small_56);
                }
            }
        }
        remoteViews.setImageViewResource(R.id.nextBtnW,R.drawable.next_small);
        remoteViews.setImageViewResource(R.id.prevSbtnW,R.drawable.smooth_prev_48);
        // With a nonzero playerStatus and no InstantPlayerService service, loopStatus 0, 1 or 2
        // picks the disabled, track or full loop icon, and any other value leaves the layout's own
        // icon. Whenever the instant service is set, its player's looping flag picks the track or
        // disabled icon instead.
        if(MusicPlayerService.playerStatus!=0)
        {
            if(InstantPlayerService.service==null)
            {
                switch (MusicPlayerService.loopStatus)
                {
                    case 0:
                        remoteViews.setImageViewResource(R.id.loopBtnW, R.drawable.loop_disabled);
                        break;
                    case 1:
                        remoteViews.setImageViewResource(R.id.loopBtnW, R.drawable.loop_track);
                        break;
                    case 2:
                        remoteViews.setImageViewResource(R.id.loopBtnW, R.drawable.loop);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                if(InstantPlayerService.mediaPlayer.isLooping())
                {
                    remoteViews.setImageViewResource(R.id.loopBtnW,R.drawable.loop_track);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.loopBtnW,R.drawable.loop_disabled);
                }
            }
        }
        else
        {
            if(InstantPlayerService.service==null)
            {
                remoteViews.setImageViewResource(R.id.loopBtnW,R.drawable.loop_disabled);
            }
            else
            {
                if(InstantPlayerService.mediaPlayer.isLooping())
                {
                    remoteViews.setImageViewResource(R.id.loopBtnW,R.drawable.loop_track);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.loopBtnW,R.drawable.loop_disabled);
                }
            }

        }
        // Shuffle and sleep reflect MusicPlayerService flags only when playerStatus is nonzero;
        // otherwise both show as off.
        if(MusicPlayerService.playerStatus!=0)
        {
            if(MusicPlayerService.shuffle)
            {
                remoteViews.setImageViewResource(R.id.shuffle, R.drawable.shuffle_enabled_56);
            }
            else
            {
                remoteViews.setImageViewResource(R.id.shuffle, R.drawable.shuffle_disabled_56);
            }
            if(MusicPlayerService.playerSleep)
            {
                remoteViews.setImageViewResource(R.id.sleep, R.drawable.sleep_activated_56);
            }
            else
            {
                remoteViews.setImageViewResource(R.id.sleep, R.drawable.sleep_deactivated_56);
            }
        }
        else
        {
            remoteViews.setImageViewResource(R.id.shuffle,R.drawable.shuffle_disabled_56);
            remoteViews.setImageViewResource(R.id.sleep,R.drawable.sleep_deactivated_56);
        }
        // Each button sends its own action number to WidgetActivity
        Intent intent=new Intent(context,WidgetActivity.class).putExtra("widgetId",2);
        // Request codes 70 to 76 are distinct, which keeps seven separate PendingIntents. With one
        // shared code, intents that differ only in extras would match, and every button would send
        // the same action. putExtra changes the shared intent each time, but each getActivity call
        // takes it as it is at that moment.
        remoteViews.setOnClickPendingIntent(R.id.prevBtnW, PendingIntent.getActivity(context,70,intent.putExtra("widgetAction",0),0));
        remoteViews.setOnClickPendingIntent(R.id.playerBtnW, PendingIntent.getActivity(context,71,intent.putExtra("widgetAction",1),0));
        remoteViews.setOnClickPendingIntent(R.id.nextBtnW, PendingIntent.getActivity(context,72,intent.putExtra("widgetAction",2),0));
        remoteViews.setOnClickPendingIntent(R.id.loopBtnW, PendingIntent.getActivity(context,73,intent.putExtra("widgetAction",3),0));
        remoteViews.setOnClickPendingIntent(R.id.shuffle, PendingIntent.getActivity(context,74,intent.putExtra("widgetAction",4),0));
        remoteViews.setOnClickPendingIntent(R.id.sleep, PendingIntent.getActivity(context,75,intent.putExtra("widgetAction",5),0));
        remoteViews.setOnClickPendingIntent(R.id.prevSbtnW, PendingIntent.getActivity(context,76,intent.putExtra("widgetAction",6),0));
        return remoteViews;
    }
    public static void updateWidget(Context context)
    {
        // The ComponentName targets every instance of this provider, so callers need no widget
        // ids.
        ComponentName componentName=new ComponentName(context.getApplicationContext(),VerticalPlayerControlsWidget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName,VerticalPlayerControlsWidget.getRemoteView(context));
    }
}
