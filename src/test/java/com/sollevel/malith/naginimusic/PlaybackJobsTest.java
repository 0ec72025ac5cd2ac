package com.sollevel.malith.naginimusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackJobsTest.ShadowReverb.class)
public class PlaybackJobsTest {

    /** The device answers a reverb level it was never given with its default (0), in the size the level has. */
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
    public void fx() {
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        int id = mp.getAudioSessionId();
        String[] names = {"bass", "virt", "eq", "reverb"};
        for (int k = 0; k < 4; k++) {
            try {
                switch (k) {
                    case 0: new android.media.audiofx.BassBoost(0, id).setStrength((short) 0); break;
                    case 1: new android.media.audiofx.Virtualizer(0, id).setStrength((short) 0); break;
                    case 2: { android.media.audiofx.Equalizer e = new android.media.audiofx.Equalizer(Integer.MAX_VALUE, id); e.setEnabled(false); for (short i = 0; i < e.getNumberOfBands(); i++) e.setBandLevel(i, (short) 0); break; }
                    case 3: { android.media.audiofx.EnvironmentalReverb r = new android.media.audiofx.EnvironmentalReverb(Integer.MAX_VALUE, 0);
                        System.out.println("decay"); r.getDecayTime(); System.out.println("refl"); r.getReflectionsDelay(); r.getReflectionsLevel(); System.out.println("rd"); r.getReverbDelay(); r.getReverbLevel(); r.getRoomHFLevel(); r.getRoomLevel();
                        System.out.println("set"); r.setDecayHFRatio((short) 1000); r.setDecayTime(1000); r.setDensity((short) 1000); r.setDiffusion((short) 1000); System.out.println("set2"); r.setReflectionsDelay(0); r.setReflectionsLevel((short) 0); r.setReverbDelay(0); r.setReverbLevel((short) 0); r.setRoomHFLevel((short) 0); r.setRoomLevel((short) 0); break; }
                }
                System.out.println(names[k] + " ok");
            } catch (Throwable t) { System.out.println(names[k] + " " + t); t.printStackTrace(System.out); }
        }
    }

    @Test
    public void playNow() throws Exception {
        MainActivity main = TestApp.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ListView list = main.findViewById(R.id.simpleListView);
        System.out.println("list " + list + " count " + (list == null ? -1 : list.getCount()));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("intent " + intent);
        ServiceController<MusicPlayerService> c = Robolectric.buildService(MusicPlayerService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 20; i++) { TestApp.idle(); Thread.sleep(50); }
        System.out.println("status " + MusicPlayerService.playerStatus + " mp " + MusicPlayerService.mediaPlayer + " playing " + (MusicPlayerService.mediaPlayer != null && MusicPlayerService.mediaPlayer.isPlaying()) + " pos " + MusicPlayerService.playingPosition + " list " + MusicPlayerService.playList);
    }
}
