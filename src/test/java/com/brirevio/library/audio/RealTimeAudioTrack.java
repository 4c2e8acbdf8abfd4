package com.brirevio.library.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device's part, which Robolectric's AudioTrack lacks (it takes PCM at once): a track takes
 * as long to accept PCM as it plays; a paused track takes its 88200-byte buffer's worth, then
 * holds the writer until it plays. Without it the feed thread drains the buffer faster than the
 * stream fills it, and the player reports buffering after every chunk.
 */
public final class RealTimeAudioTrack implements ShadowAudioTrack.OnAudioDataWrittenListener {

    /** The PCM bytes the tracks took. */
    public final AtomicLong bytes = new AtomicLong();
    /**
     * Bytes each track has taken while paused; the writer is held once this passes 88200.
     */
    private final Map<AudioTrack, Long> pausedBytes = new ConcurrentHashMap<>();

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        bytes.addAndGet(data.length);
        try {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                Long held = pausedBytes.get(track);
                pausedBytes.put(track, (held == null ? 0 : held) + data.length);
                // Also ends as soon as the track leaves the paused state, so play() releases the
                // writer.
                while (pausedBytes.get(track) > 88200 && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    Thread.sleep(20);
                }
            } else {
                // Real-time pacing for 16-bit PCM, e.g. 44100 Hz stereo: 4410 bytes * 1000 /
                // 176400 = 25 ms.
                Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag so the writing thread still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
