package com.ixlefen.meeting;

import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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
        try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(resId)) {
            DataInputStream in = new DataInputStream(raw);
            byte[] header = new byte[12];
            in.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IllegalArgumentException("not a WAV file");
            }
            long byteRate = 0;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String name = new String(id, "US-ASCII");
                if (name.equals("data")) {
                    if (byteRate == 0) throw new IllegalArgumentException("no fmt chunk before data");
                    return (int) (size * 1000 / byteRate);
                }
                byte[] body = new byte[(int) (size + (size & 1))];
                in.readFully(body);
                if (name.equals("fmt ")) {
                    byteRate = (body[8] & 0xff) | (body[9] & 0xff) << 8 | (body[10] & 0xff) << 16 | (long) (body[11] & 0xff) << 24;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable sound " + resId, e);
        }
    }
}
