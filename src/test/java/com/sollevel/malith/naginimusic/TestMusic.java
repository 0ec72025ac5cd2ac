package com.sollevel.malith.naginimusic;

import android.os.Environment;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small music folder for tests and the start class: silent MP3 files (MPEG-1 Layer III frames,
 * 128 kbit/s, 44.1 kHz, mono) under the device's Music folder, tagged with jaudiotagger.
 */
public class TestMusic {

    /** title, artist, album, genre, folder, file name, length in seconds; a null title = no tag. */
    public static final String[][] SONGS = {
            {"First Light", "Alpha Band", "Dawn", "Rock", "Rock", "first_light.mp3", "6"},
            {"Second Wind", "Alpha Band", "Dawn", "Rock", "Rock", "second_wind.mp3", "3"},
            {"Blue Hour", "Bravo Trio", "Night", "Jazz", "Jazz", "blue_hour.mp3", "8"},
            {null, null, null, null, "Misc", "untagged.mp3", "5"},
    };

    /** Kept so the level stays set: jaudiotagger logs every tag read at INFO. */
    private static final Logger TAG_LOGGER = Logger.getLogger("org.jaudiotagger");

    public static File root() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Writes the files of SONGS (same order) and lets the shadow MediaPlayer open them. */
    public static List<File> install() throws Exception {
        forgetEarlierTests();
        TAG_LOGGER.setLevel(Level.WARNING);
        List<File> files = new ArrayList<>();
        for (String[] song : SONGS) {
            File file = new File(new File(root(), song[4]), song[5]);
            file.getParentFile().mkdirs();
            int seconds = Integer.parseInt(song[6]);
            writeSilentMp3(file, seconds);
            if (song[0] != null) {
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTagOrCreateAndSetDefault();
                tag.setField(FieldKey.TITLE, song[0]);
                tag.setField(FieldKey.ARTIST, song[1]);
                tag.setField(FieldKey.ALBUM, song[2]);
                tag.setField(FieldKey.GENRE, song[3]);
                audio.commit();
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
            files.add(file);
        }
        return files;
    }

    /** Each test gets a new device, but statics live on: drop the earlier test's screens and databases. */
    private static void forgetEarlierTests() {
        LoadStaticFields.mainActivity = null;
        LoadStaticFields.musicPlayerActivity = null;
        LoadStaticFields.musicPlayerService = null;
        InstantPlayerActivity.activity = null;
        InstantPlayerService.service = null;
        MyEqualizerActivity.activity = null;
        WidgetActivity.isDestroyed = true;
        VoiceCommandReceiverActivity.isDestroyed = true;
        MyDataBaseHelper.closeConnections();
        LoadStaticFields.status = 0;
        LoadStaticFields.lastViewPagerPosition = 0;
    }

    private static void writeSilentMp3(File file, int seconds) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < seconds * 44100 / 1152; i++) {
                out.write(frame);
            }
        }
    }
}
