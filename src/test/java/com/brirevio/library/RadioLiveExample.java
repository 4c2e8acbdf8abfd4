package com.brirevio.library;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.brirevio.library.audio.RadioLibrary;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.models.Mountpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

import stubs.StubServer;

/**
 * The README's example, not a test: plays the stand-in server's live station TESTFM for eight
 * seconds through RadioLibrary and prints the states and now-playing cues it receives.
 * Run: mvn -o test -Dtest=RadioLiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLiveExample {

    @Test
    public void playALiveStation() throws Exception {
        StubServer.start();
        // Robolectric's AudioTrack takes PCM at once; like a device, this one takes as long as it plays.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
                try {
                    Thread.sleep(pcm.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        RadioLibrary radio = new RadioLibrary(RuntimeEnvironment.getApplication(), new RadioLibrary.RadioLibraryInterface() {
            @Override public void onState(RadioLibrary.State state) { System.out.println("state: " + state); }
            @Override public void onError(Exception e) { System.out.println("error: " + e.getMessage()); }
            @Override public void onMetadata(Metadata m) { System.out.println("now playing: " + m.description()); }
            @Override public void onSeek(int milliseconds) { }
            @Override public void onUnlikelyToKeepUp() { System.out.println("running out of audio"); }
        }, "dist", "src", "tgt", "Example/1.0", null, "Example");
        radio.playLiveRadio(Arrays.asList(new Mountpoint("TESTFM", 64, RadioLibrary.Format.AAC)), "channel", "", "Test FM");
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("position: " + radio.getPosition() + " ms");
        radio.stop();
    }
}
