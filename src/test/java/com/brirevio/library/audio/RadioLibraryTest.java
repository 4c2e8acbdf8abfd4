package com.brirevio.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import stubs.RadioRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioLibraryTest {

    private final List<RadioLibrary.State> states = Collections.synchronizedList(new ArrayList<RadioLibrary.State>());
    private final List<Metadata> metadata = Collections.synchronizedList(new ArrayList<Metadata>());
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
    private final AtomicLong pcmBytes = new AtomicLong();
    private final AtomicLong runOuts = new AtomicLong();
    /** Counts the PCM the track gets and, like a device, takes as long to accept it as it plays. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            pcmBytes.addAndGet(data.length);
            try {
                Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
            @Override public void onUnlikelyToKeepUp() { runOuts.incrementAndGet(); }
        }, "dist", "src", "tgt", "TestAgent/1.0", "listener-1", "RadioTest");
    }

    @After
    public void tearDown() {
        radio.stop();
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    @Test
    public void playLiveRadioPlaysTheProvisionedStreamWithNowPlaying() throws Exception {
        play("TESTFM");
        Metadata first = metadata.get(0);
        assertEquals(Metadata.MetadataType.TRACK, first.type);
        assertEquals("First Song", first.title);
        assertEquals("Artist One", first.artist);
        assertEquals(Arrays.asList(RadioLibrary.State.kStateConnecting, RadioLibrary.State.kStatePlaying), states);
        String stream = RadioRoutes.streamRequests().get(RadioRoutes.streamRequests().size() - 1);
        assertTrue(stream, stream.startsWith("/TESTFM.flv?streamtheworld_user=1&SRC=CBS&DIST=dist&TGT=tgt&uuid=listener-1"));
        assertTrue(radio.isPlaying());
        assertTrue(radio.getPosition() > 0);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aStalledStreamReportsBufferingAndARunOutThenPlaysOn() throws Exception {
        play("STALLFM");
        waitFor("buffering", new Callable<Boolean>() {
            @Override public Boolean call() {
                return states.contains(RadioLibrary.State.kStateBuffering);
            }
        });
        waitFor("playing again", new Callable<Boolean>() {
            @Override public Boolean call() {
                return states.lastIndexOf(RadioLibrary.State.kStatePlaying) > states.indexOf(RadioLibrary.State.kStateBuffering);
            }
        });
        assertTrue(runOuts.get() > 0);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aRefusingServerPortFallsBackToTheNextAndAFailedProvisioningIsReported() throws Exception {
        play("FALLBACKFM");
        assertEquals("First Song", metadata.get(0).title);
        assertTrue(errors.isEmpty());

        radio.playLiveRadio(Arrays.asList(new Mountpoint("NOSUCHFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("the error", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !errors.isEmpty();
            }
        });
        assertEquals("All streamtheworld mount points failed", errors.get(0).getMessage());
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        assertFalse(radio.isPlaying());
    }

    @Test
    public void pauseUnpauseFocusRestartAndStopControlThePlayer() throws Exception {
        play("TESTFM");
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(radio, shadowOf(audioManager).getLastAudioFocusRequest().listener);

        radio.pause();
        assertEquals(RadioLibrary.State.kStatePaused, radio.getState());
        assertFalse(radio.isPlaying());
        radio.unpause();
        assertEquals(RadioLibrary.State.kStatePlaying, radio.getState());
        assertTrue(radio.isPlaying());
        radio.setVolume(0.5f, 0.5f);

        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(radio.isPlaying());
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(radio.isPlaying());
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(radio.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, radio.getCurrentAudioFocus());

        int streams = RadioRoutes.streamRequests().size();
        metadata.clear();
        assertTrue(radio.restartStream());
        waitFor("the restarted stream", playing());
        assertEquals(streams + 1, RadioRoutes.streamRequests().size());

        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        assertFalse(radio.isPlaying());
        assertFalse(radio.restartStream());
        assertEquals(radio, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void eachCueSendsAHealthReportWithTheStreamStatistics() throws Exception {
        play("TESTFM");
        Map<String, String> track = report("cue_title", "First Song");
        assertEquals("TestFM", track.get("station"));
        assertEquals("AAC", track.get("format"));
        assertEquals("64", track.get("bitrate"));
        assertEquals("TESTFM", track.get("mount"));
        assertEquals("TestAgent/1.0", track.get("useragent"));
        assertEquals("listener-1", track.get("userID"));
        assertEquals("RadioTest", track.get("appName"));
        assertEquals("adTypeContent", track.get("adStatus"));
        assertEquals("Artist One", track.get("track_artist_name"));
        assertEquals("Success", track.get("mediaServiceRequestURL") == null ? null : track.get("mediaStreamLoaded"));
        String stream = RadioRoutes.streamRequests().get(RadioRoutes.streamRequests().size() - 1);
        assertEquals("http://" + System.getProperty("stubs.address") + ":3690" + stream, track.get("mediaServiceRequestURL"));
        assertTrue(track.containsKey("memory") && track.containsKey("cpu"));

        Map<String, String> ad = report("ad_id", "cm3-77");
        assertEquals("CM3", ad.get("adServiceType"));
        assertEquals("adTypeUnpaid", ad.get("adStatus"));
    }

    @Test
    public void nielsenMetersPlayAndStopUntilTheUserOptsOut() throws Exception {
        radio.initializeNielsen("RadioTest", "app-1", "1.0", "dcr", null, null);
        assertTrue(radio.getNielsenOptOutUrl().endsWith("appid=app-1"));
        play("TESTFM");
        idleUntil(nielsen("play chan"));
        assertTrue(nielsenEvents().toString(), nielsenEvents().toString().contains("\"stationType\":\"2\""));
        radio.pause();
        idleUntil(nielsen("end"));

        radio.optOutNielsen("nielsenappsdk://1");
        int events = nielsenEvents().size();
        radio.unpause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events, nielsenEvents().size());
    }

    private void play(String mount) throws Exception {
        radio.playLiveRadio(Arrays.asList(new Mountpoint(mount, 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("a track playing", playing());
    }

    private Callable<Boolean> playing() {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return !metadata.isEmpty() && pcmBytes.get() > 0 && radio.getState() == RadioLibrary.State.kStatePlaying;
            }
        };
    }

    private static Map<String, String> report(final String key, final String value) throws Exception {
        final Map<String, String>[] found = new Map[1];
        waitFor("a report with " + key + "=" + value, new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Map<String, String> report : RadioRoutes.diagnostics()) {
                    if (value.equals(report.get(key))) found[0] = report;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static List<String> nielsenEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NielsenEvent")) {
            events.add(item.msg);
        }
        return events;
    }

    private static Callable<Boolean> nielsen(final String event) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                for (String e : nielsenEvents()) {
                    if (e.startsWith("Nielsen event: " + event)) return true;
                }
                return false;
            }
        };
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        waitFor("it", condition);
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
