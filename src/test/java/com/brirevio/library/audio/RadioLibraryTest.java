package com.brirevio.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brirevio.library.containers.Metadata;
import com.brirevio.library.models.Mountpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioLibraryTest {

    private final List<RadioLibrary.State> states = Collections.synchronizedList(new ArrayList<RadioLibrary.State>());
    private final List<Metadata> metadata = Collections.synchronizedList(new ArrayList<Metadata>());
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
    private final AtomicLong pcmBytes = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            pcmBytes.addAndGet(data.length);
        }
    };
    private RadioLibrary radio;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowAudioTrack.addAudioDataListener(pcm);
        Context context = RuntimeEnvironment.getApplication();
        radio = new RadioLibrary(context, new RadioLibrary.RadioLibraryInterface() {
            @Override public void onState(RadioLibrary.State state) { states.add(state); }
            @Override public void onError(Exception e) { errors.add(e); }
            @Override public void onMetadata(Metadata m) { metadata.add(m); }
            @Override public void onSeek(int milliseconds) { }
            @Override public void onUnlikelyToKeepUp() { }
        }, "dist", "src", "tgt", "TestAgent/1.0", "listener-1", "RadioTest");
    }

    @After
    public void tearDown() {
        radio.stop();
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    @Test
    public void playLiveRadioPlaysTheProvisionedStreamWithNowPlaying() throws Exception {
        radio.playLiveRadio(Arrays.asList(new Mountpoint("TESTFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("a track", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !metadata.isEmpty() && pcmBytes.get() > 0;
            }
        });
        Metadata first = metadata.get(0);
        assertEquals(Metadata.MetadataType.TRACK, first.type);
        assertEquals("First Song", first.title);
        assertEquals("Artist One", first.artist);
        assertEquals(RadioLibrary.State.kStateConnecting, states.get(0));
        assertTrue(states.toString(), states.contains(RadioLibrary.State.kStatePlaying));
        assertTrue(radio.isPlaying());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
