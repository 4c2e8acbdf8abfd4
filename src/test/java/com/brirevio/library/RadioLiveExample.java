/*
 * Drives RadioLibrary in real wall-clock time under Robolectric. radio() starts StubServer,
 * registers RealTimeAudioTrack as the AudioTrack data listener and builds a library whose
 * callbacks print each state, error, cue, seek and underrun. Each example issues play commands and
 * calls run() between them, because the callbacks only get their turn while run() idles the main
 * looper. Results are printed, not asserted, so an example passes unless something throws.
 */
package com.brirevio.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirevio.library.audio.RadioLibrary;
import com.brirevio.library.audio.RealTimeAudioTrack;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.models.Mountpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import stubs.StubServer;

/**
 * The README's examples, not tests: play the stand-in server's live station TESTFM for eight
 * seconds through RadioLibrary, then HLS, interactive radio and a podcast, and print the states,
 * now-playing cues and seeks they report.
 * Run: mvn -o test -Dtest=RadioLiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLiveExample {

    @Test
    public void playALiveStation() throws Exception {
        RadioLibrary radio = radio();
        radio.playLiveRadio(Arrays.asList(new Mountpoint("TESTFM", 64, RadioLibrary.Format.AAC)), "channel", "", "Test FM");
        // getPosition is read only after eight seconds of idling, so it shows how far playback got
        // in that time.
        run(8000);
        System.out.println("position: " + radio.getPosition() + " ms");
        radio.stop();
    }

    /** The same for an HLS station, interactive radio and a podcast. */
    @Test
    public void playHlsInteractiveAndAPodcast() throws Exception {
        RadioLibrary radio = radio();
        System.out.println("-- HLS with side-band now playing");
        radio.playLiveRadio(Arrays.asList(new Mountpoint("HLSFM", 64, RadioLibrary.Format.AAC)), "channel", "", "Test FM");
        run(3000);
        System.out.println("-- interactive radio");
        radio.playInteractiveRadio(5, 77, "channel", "TRITON1", "");
        run(14000);
        System.out.println("skip allowed: " + radio.skip());
        run(1000);
        System.out.println("-- podcast (the device plays any file as 4 s)");
        // Installed before playPodcast so the player picks it up when it prepares. From then on,
        // each data source reports a 4000 ms duration and no preparation delay, so the seek to
        // 1500 ms below falls inside the episode.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        radio.playPodcast("http://localhost/podcasts/episode1.aac");
        run(2000);
        radio.seekTo(1500);
        run(500);
        radio.stop();
    }

    private static RadioLibrary radio() throws Exception {
        StubServer.start();
        // Registered before any playback so PCM writes are paced by RealTimeAudioTrack instead of
        // being accepted at once.
        ShadowAudioTrack.addAudioDataListener(new RealTimeAudioTrack());
        return new RadioLibrary(RuntimeEnvironment.getApplication(), new RadioLibrary.RadioLibraryInterface() {
            @Override public void onState(RadioLibrary.State state) { System.out.println("state: " + state); }
            @Override public void onError(Exception e) { System.out.println("error: " + e.getMessage()); }
            @Override public void onMetadata(Metadata m) { System.out.println("now playing: " + m.description() + " image:" + m.imageURL); }
            @Override public void onSeek(int milliseconds) { System.out.println("seek: " + milliseconds + " ms"); }
            @Override public void onUnlikelyToKeepUp() { System.out.println("running out of audio"); }
        }, "dist", "src", "tgt", "Example/1.0", "listener-1", "Example");
    }

    private static void run(long ms) throws InterruptedException {
        // The deadline is checked after each 20 ms sleep, so run(8000) idles the looper about 400
        // times, and the last idle can come up to 20 ms before the deadline.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Robolectric's paused main looper runs posted work only when idled, so anything the
            // library posts to the main thread runs here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
