package com.sollevel.malith.naginimusic;

import android.media.audiofx.EnvironmentalReverb;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * A device answers a reverb value it was never given with 0, in that value's size; Robolectric's
 * effect shadow fails instead. Registered for every test in robolectric.properties.
 */
@Implements(EnvironmentalReverb.class)
public class ShadowReverb extends ShadowAudioEffect {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        int p = param.order(ByteOrder.nativeOrder()).getInt(0);
        return Optional.of(ByteBuffer.wrap(new byte[p == 2 || p == 5 || p == 7 ? 4 : 2]));
    }
}
