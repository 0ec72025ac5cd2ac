package com.sollevel.malith.naginimusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import android.media.audiofx.EnvironmentalReverb;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostJobsTest.ShadowReverb.class)
public class HostJobsTest {

    /** The device answers a reverb value it was never given with 0, in that value's size. */
    @Implements(EnvironmentalReverb.class)
    public static class ShadowReverb extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            int p = param.order(ByteOrder.nativeOrder()).getInt(0);
            return Optional.of(ByteBuffer.wrap(new byte[p == 2 || p == 5 || p == 7 ? 4 : 2]));
        }
    }

    @After
    public void tearDown() {
        MyDataBaseHelper.closeConnections();
    }

    @Test
    public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        MainActivity main = TestApp.start();
        System.out.println("started " + (System.currentTimeMillis() - t0));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context c = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(c));
        int id = wm.createWidget(ShufflerAppWidget.class, R.layout.widget_shuffler);
        View v = wm.getViewFor(id);
        System.out.println("view " + v);
        View b = v.findViewById(R.id.ivWidgetButton);
        System.out.println("click " + b.performClick());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("next app " + next);
        WidgetActivity w = Robolectric.buildActivity(WidgetActivity.class, next).setup().get();
        for (int i = 0; i < 20; i++) { TestApp.idle(); Thread.sleep(50); }
        Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("service " + si + " finishing " + w.isFinishing());
        Robolectric.buildService(MusicPlayerService.class, si).create().startCommand(0, 1);
        for (int i = 0; i < 20; i++) { TestApp.idle(); Thread.sleep(50); }
        System.out.println("t " + (System.currentTimeMillis() - t0)); System.out.println("status " + MusicPlayerService.playerStatus + " pos " + MusicPlayerService.playingPosition + " list " + MusicPlayerService.playList + " shuffle " + MusicPlayerService.shuffle + " loop " + MusicPlayerService.loopStatus);
        View hv = wm.getViewFor(wm.createWidget(HorizontalPlayerWidget.class, R.layout.horizontal_player_widget));
        System.out.println("title " + ((android.widget.TextView) hv.findViewById(R.id.title)).getText());
    }
}
