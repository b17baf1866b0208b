package com.ixlefen.meeting;

import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The host's part of the media player, not a test: Robolectric's player decodes nothing, so
 * MediaPlayer.create(context, R.raw.x) gives null. This stand-in for the device's decoder reads the
 * app's raw sound (a PCM WAV file) and lets it play for its real length. Named in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class RawSoundShadow extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource source) {
        if (getMediaInfo(source) == null && getSourceResId() != 0) {
            addMediaInfo(source, new MediaInfo(wavMillis(getSourceResId()), 0));
        }
        super.doSetDataSource(source);
    }

    /**
     * A looping sound restarts at its end, and Robolectric then schedules the next playback event
     * twice (from the restart and after the event), so the events would double with each loop: one
     * is kept.
     */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        if (!getHandler().hasMessages(MEDIA_EVENT, event)) {
            super.postEventDelayed(event, delay);
        }
    }

    /** A WAV file's length: its data chunk's size over the byte rate of its fmt chunk. */
    static int wavMillis(int resId) {
        byte[] file;
        try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(resId)) {
            file = raw.readAllBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable sound " + resId, e);
        }
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || !chunk(file, 0).equals("RIFF") || !chunk(file, 8).equals("WAVE")) {
            throw new IllegalArgumentException("not a WAV file");
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            long size = wav.getInt(at + 4) & 0xffffffffL;
            if (chunk(file, at).equals("fmt ")) {
                byteRate = wav.getInt(at + 16) & 0xffffffffL;
            } else if (chunk(file, at).equals("data")) {
                if (byteRate == 0) throw new IllegalArgumentException("no fmt chunk before data");
                return (int) (size * 1000 / byteRate);
            }
            at += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("no data chunk");
    }

    private static String chunk(byte[] file, int at) {
        return new String(file, at, 4, StandardCharsets.US_ASCII);
    }
}
