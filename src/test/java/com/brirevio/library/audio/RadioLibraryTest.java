/*
 * Drives the radio library end to end under Robolectric against a local stub server, covering live
 * mounts, HLS with a side band, interactive relay items and podcasts. setUp starts the server,
 * hooks a PCM listener into the shadow AudioTrack, and builds the library with a callback that
 * appends every state, cue, error, seek and run-out to the recorder fields. Each test starts
 * playback and then polls those recorders, the server's request logs or the temp folder through
 * waitFor until the expected result shows. waitFor drains the main looper on each pass, so
 * callbacks that the library posts to it also get to run.
 */
package com.brirevio.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import com.brirevio.library.containers.InteractiveTrack;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.models.Mountpoint;
import com.brirevio.library.utils.ListenerTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stubs.RadioRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioLibraryTest {

    /**
     * The library calls back from its own threads, so every recorder is a synchronized list or an
     * atomic; named() still locks metadata while it iterates, because a synchronized list only
     * guards single calls.
     */
    private final List<RadioLibrary.State> states = Collections.synchronizedList(new ArrayList<RadioLibrary.State>());
    private final List<Metadata> metadata = Collections.synchronizedList(new ArrayList<Metadata>());
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
    /**
     * Counts onUnlikelyToKeepUp calls; the stalled-stream test only needs it to be above zero.
     */
    private final AtomicLong runOuts = new AtomicLong();
    private final List<Integer> seeks = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Registered as a shadow AudioTrack data listener; its bytes counter shows that decoded audio
     * really reached a track, which a state or a cue alone does not prove.
     */
    private final RealTimeAudioTrack pcm = new RealTimeAudioTrack();
    private RadioLibrary radio;

    @Before
    public void setUp() throws Exception {
        // Tests call start() again later to reach a server whose requests() they read.
        StubServer.start();
        ShadowAudioTrack.addAudioDataListener(pcm);
        Context context = RuntimeEnvironment.getApplication();
        // The constructor strings come back in the traffic the tests check: "dist" and "tgt" in
        // the stream query as DIST and TGT, all three in the tracker ping as dist, ss and ps,
        // "TestAgent/1.0" as the report's useragent, "listener-1" as uuid and userID, and
        // "RadioTest" as appName.
        radio = new RadioLibrary(context, new RadioLibrary.RadioLibraryInterface() {
            @Override public void onState(RadioLibrary.State state) { states.add(state); }
            @Override public void onError(Exception e) { errors.add(e); }
            @Override public void onMetadata(Metadata m) { metadata.add(m); }
            @Override public void onSeek(int milliseconds) { seeks.add(milliseconds); }
            @Override public void onUnlikelyToKeepUp() { runOuts.incrementAndGet(); }
        }, "dist", "src", "tgt", "TestAgent/1.0", "listener-1", "RadioTest");
    }

    @After
    public void tearDown() {
        // Stopping here also ends whatever playback threads the test left running; the podcast
        // test shows that stop() empties the temp folder.
        radio.stop();
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    /**
     * A plain live mount goes straight from connecting to playing, with no buffering state, unlike
     * the HLS and podcast paths.
     */
    @Test
    public void playLiveRadioPlaysTheProvisionedStreamWithNowPlaying() throws Exception {
        play("TESTFM");
        Metadata first = cued("First Song");
        assertEquals(Metadata.MetadataType.TRACK, first.type);
        assertEquals("First Song", first.title);
        assertEquals("Artist One", first.artist);
        assertEquals(Arrays.asList(RadioLibrary.State.kStateConnecting, RadioLibrary.State.kStatePlaying), states);
        // The last stream request is the one that actually played, after any fallback.
        String stream = RadioRoutes.streamRequests().get(RadioRoutes.streamRequests().size() - 1);
        assertTrue(stream, stream.startsWith("/TESTFM.flv?streamtheworld_user=1&SRC=CBS&DIST=dist&TGT=tgt&uuid=listener-1"));
        assertTrue(radio.isPlaying());
        assertTrue(radio.getPosition() > 0);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void anHlsMountPlaysWithSideBandNowPlayingAndOneReaderAcrossPause() throws Exception {
        // Each Mountpoint takes a mount name, a bitrate of 64 and a format; the call passes the
        // mount list, a channel, an empty string and a station name.
        radio.playLiveRadio(Arrays.asList(new Mountpoint("HLSFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("a track playing", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !metadata.isEmpty() && radio.getState() == RadioLibrary.State.kStatePlaying;
            }
        });
        // HLS shows a buffering state between connecting and playing.
        assertEquals(Arrays.asList(RadioLibrary.State.kStateConnecting, RadioLibrary.State.kStateBuffering,
                RadioLibrary.State.kStatePlaying), states);
        assertEquals("First Song", metadata.get(0).title);
        waitFor("the ad cue", new Callable<Boolean>() {
            @Override public Boolean call() {
                return metadata.size() > 1;
            }
        });
        assertEquals(Metadata.MetadataType.COMMERCIAL, metadata.get(1).type);
        List<String> requests = RadioRoutes.streamRequests();
        String playlist = null, sideBand = null, segment = null;
        // The first segment and the side band are asked for at once, in either order.
        for (String request : requests) {
            // Should a request of one kind appear more than once, the last one seen wins.
            if (request.startsWith("/HLSFM_HLS/playlist.m3u8")) playlist = request;
            if (request.startsWith("/HLSFM_SBM")) sideBand = request;
            if (request.startsWith("/HLSFM_HLS/seg")) segment = request;
        }
        assertTrue(playlist, playlist.startsWith("/HLSFM_HLS/playlist.m3u8?streamtheworld_user=1&"));
        // Everything in the playlist query from "sbmid=" onward must also be the side band's whole
        // query: a playlist ending "&sbmid=x" expects "/HLSFM_SBM?sbmid=x".
        assertEquals("/HLSFM_SBM?" + playlist.substring(playlist.indexOf("sbmid=")), sideBand);
        // The segments go out with the player's agent, as the playlist does.
        assertEquals(RadioRoutes.streamUserAgent(playlist), RadioRoutes.streamUserAgent(segment));

        radio.pause();
        assertFalse(radio.isPlaying());
        radio.unpause();
        assertTrue(radio.isPlaying());
        // Pause and unpause must reuse the reader already open: after 300 ms the request count
        // must not have grown by even one.
        Thread.sleep(300);
        assertEquals(requests.size(), RadioRoutes.streamRequests().size());
    }

    @Test
    public void aFailingSideBandIsRetriedThenTheNextServerIsTriedThenTheErrorReported() throws Exception {
        // DROPFM's side-band answers 503; CUTFM's connects, then drops at once.
        for (String mount : new String[] {"DROPFM", "CUTFM"}) {
            // Cleared on each pass so that errors.get(0) is this mount's error and not the one
            // left by the previous mount.
            errors.clear();
            radio.playLiveRadio(Arrays.asList(new Mountpoint(mount, 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
            waitFor("the error", erred());
            int sideBands = 0;
            for (String request : RadioRoutes.streamRequests()) {
                if (request.startsWith("/" + mount + "_SBM?")) sideBands++;
            }
            // Counted over every request for this mount name; the two mounts have different names,
            // so the counts stay apart.
            assertEquals("a first try and 3 retries on each of the 2 servers", 8, sideBands);
            assertEquals("All streamtheworld mount points failed", errors.get(0).getMessage());
            assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        }
    }

    @Test
    public void aPlaylistRefusedAfterTheSideBandFailedIsReported() throws Exception {
        // DOWNFM's side-band fails on its first server; its second server refuses the playlist.
        radio.playLiveRadio(Arrays.asList(new Mountpoint("DOWNFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("the error", erred());
        // This message differs from the "All ... mount points failed" one that the side-band test
        // expects, so the two failure paths can be told apart.
        assertEquals("Error in playback", errors.get(0).getMessage());
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
    }

    @Test
    public void aStalledStreamReportsBufferingAndARunOutThenPlaysOn() throws Exception {
        // STALLFM must first report buffering, then a playing state later than that first
        // buffering, with at least one run-out in between and no error.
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
        // FALLBACKFM must reach its first cue without any error, even though one server port
        // refuses the connection.
        play("FALLBACKFM");
        cued("First Song");
        assertTrue(errors.isEmpty());

        // When no mount can be provisioned, the library reports the all-mounts error and ends
        // stopped, with nothing playing.
        radio.playLiveRadio(Arrays.asList(new Mountpoint("NOSUCHFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("the error", erred());
        assertEquals("All streamtheworld mount points failed", errors.get(0).getMessage());
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        assertFalse(radio.isPlaying());
    }

    @Test
    public void pauseUnpauseFocusRestartAndStopControlThePlayer() throws Exception {
        play("TESTFM");
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The library registers itself as the focus listener, so the test can drive
        // onAudioFocusChange directly.
        assertEquals(radio, shadowOf(audioManager).getLastAudioFocusRequest().listener);

        radio.pause();
        assertEquals(RadioLibrary.State.kStatePaused, radio.getState());
        assertFalse(radio.isPlaying());
        radio.unpause();
        assertEquals(RadioLibrary.State.kStatePlaying, radio.getState());
        assertTrue(radio.isPlaying());
        radio.setVolume(0.5f, 0.5f);

        // Ducking keeps playback going; a transient loss pauses it, and a gain resumes it and is
        // recorded as the current focus.
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(radio.isPlaying());
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(radio.isPlaying());
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(radio.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, radio.getCurrentAudioFocus());

        // While live, restartStream returns true and makes exactly one new stream request;
        // metadata is cleared so that playing() waits for a cue from the new stream.
        int streams = RadioRoutes.streamRequests().size();
        metadata.clear();
        assertTrue(radio.restartStream());
        waitFor("the restarted stream", playing());
        assertEquals(streams + 1, RadioRoutes.streamRequests().size());

        // A permanent loss stops playback, after which restartStream returns false and the library
        // abandons focus with itself as the listener.
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        assertFalse(radio.isPlaying());
        assertFalse(radio.restartStream());
        assertEquals(radio, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void eachCueSendsAHealthReportWithTheStreamStatistics() throws Exception {
        play("TESTFM");
        // report() waits for the diagnostics report whose cue_title is the first song; the later
        // ad report is found by its ad_id.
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
        // If mediaServiceRequestURL is missing, "Success" is compared with null and fails, so this
        // line checks both that the URL is present and that mediaStreamLoaded is Success.
        assertEquals("Success", track.get("mediaServiceRequestURL") == null ? null : track.get("mediaStreamLoaded"));
        String stream = RadioRoutes.streamRequests().get(RadioRoutes.streamRequests().size() - 1);
        // The reported URL is the played stream's path on the stub address from the stubs.address
        // system property, at port 3690.
        assertEquals("http://" + System.getProperty("stubs.address") + ":3690" + stream, track.get("mediaServiceRequestURL"));
        assertTrue(track.containsKey("memory") && track.containsKey("cpu"));

        Map<String, String> ad = report("ad_id", "cm3-77");
        assertEquals("CM3", ad.get("adServiceType"));
        assertEquals("adTypeUnpaid", ad.get("adStatus"));
    }

    @Test
    public void nielsenMetersPlayAndStopUntilTheUserOptsOut() throws Exception {
        // Sets up the audience meter with an app name, app id, version and mode; the opt-out URL
        // it returns ends with that app id.
        radio.initializeNielsen("RadioTest", "app-1", "1.0", "dcr", null, null);
        assertTrue(radio.getNielsenOptOutUrl().endsWith("appid=app-1"));
        play("TESTFM");
        // The play event carries the channel given to playLiveRadio.
        idleUntil(nielsen("play chan"));
        assertTrue(nielsenEvents().toString(), nielsenEvents().toString().contains("\"stationType\":\"2\""));
        // Pausing must log an end event.
        radio.pause();
        idleUntil(nielsen("end"));

        // After opting out, unpausing must log no new meter events, even once the main looper has
        // been drained.
        radio.optOutNielsen("nielsenappsdk://1");
        int events = nielsenEvents().size();
        radio.unpause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events, nielsenEvents().size());
    }

    @Test
    public void interactiveRadioPlaysRelayItemsInTurnHonoursAllowSkipAndFiresTheAdImpression() throws Exception {
        // Station 5 and id 77 with a station code and listener; the relay plays Song A, Song B, an
        // ad, then Song A again.
        radio.playInteractiveRadio(5, 77, "chan", "TRITON1", "");
        assertTrue(radio.getIsInteractive());
        waitFor("Song B", cue("Song B"));
        assertEquals("Song A", metadata.get(0).title);
        // Song B's item does not allow skipping, so skip() returns false and the queue goes on to
        // the ad.
        assertFalse("Song B may not be skipped", radio.skip());
        waitFor("the ad", cue("Sponsor"));
        Metadata ad = metadata.get(2);
        assertEquals(Metadata.MetadataType.TARGETSPOT, ad.type);
        final String ids = "stid=TRITON1&lsid=listener-1";
        // The companion image URL gets the station code and the listener id from the constructor
        // as stid and lsid.
        assertEquals("http://cmod200.live.streamtheworld.com/ondemand/companion.png?" + ids, ad.imageURL);
        waitFor("Song A again", new Callable<Boolean>() {
            @Override public Boolean call() {
                return metadata.size() > 3;
            }
        });
        // The impression goes out on its own thread as the next item starts.
        waitFor("the impression", new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                // The impression is sent from a thread of its own, so it is awaited and not just
                // asserted.
                return StubServer.start().requests().contains("GET cmod200.live.streamtheworld.com/ondemand/impression?" + ids);
            }
        });
        assertEquals("Song A", metadata.get(3).title);
        // Song A allows skipping, so the fifth cue must be Song B, reached through the skip.
        assertTrue(radio.skip());
        waitFor("Song B after the skip", new Callable<Boolean>() {
            @Override public Boolean call() {
                return metadata.size() > 4 && metadata.get(4).title.equals("Song B");
            }
        });
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aRelayThatFailsIsReportedWithoutHoldingTheCallerOrRestartingTheLastLiveStation() throws Exception {
        // A live station with two mounts plays first, so that a failed relay could be mistaken for
        // a reason to restart it.
        radio.playLiveRadio(Arrays.asList(new Mountpoint("TESTFM", 64, RadioLibrary.Format.AAC),
                new Mountpoint("WNEWSAAC", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        waitFor("a track playing", playing());
        // The stand-in relay does not know station 0; the call returns while the relay is asked.
        radio.playInteractiveRadio(0, 77, "chan", "TRITON1", "");
        // The call returns before the relay answers, with the state already set to connecting.
        assertEquals(RadioLibrary.State.kStateConnecting, radio.getState());
        int streams = RadioRoutes.streamRequests().size();
        waitFor("the error", erred());
        // The 300 ms wait and the looper drain give a restart the chance to happen; the stream
        // count must not move, and the state must stay stopped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(streams, RadioRoutes.streamRequests().size());
        assertEquals(RadioLibrary.State.kStateStopped, radio.getState());
        assertFalse(radio.isPlaying());
    }

    @Test
    public void anAdWhoseImpressionCannotBeFoundStillLeadsOnToTheNextItem() throws Exception {
        // Under this station code the ad has no impression to send, yet the item after the ad must
        // still play, as the fourth cue.
        radio.playInteractiveRadio(5, 77, "chan", "PLAIN1", "");
        waitFor("the item after the ad", new Callable<Boolean>() {
            @Override public Boolean call() {
                return metadata.size() > 3;
            }
        });
        assertEquals(Metadata.MetadataType.TARGETSPOT, metadata.get(2).type);
        assertEquals("Song A", metadata.get(3).title);
    }

    @Test
    public void listenerTrackingPingsLogsInAndReportsEachTrackAndTheClose() throws Exception {
        // Uses the tracker the library sets up by default.
        final StubServer server = StubServer.start();
        // The library's default tracker.
        radio.playInteractiveRadio(6, 78, "chan", "TRITON1", "");
        waitFor("a periodic ping", new Callable<Boolean>() {
            @Override public Boolean call() {
                // The periodic ping carries a guid that starts with lt-78-, built from the second
                // station id.
                return requestStartingWith(server, "GET lt.tritondigital.com/lt?guid=lt-78-") != null;
            }
        });
        // The first ping carries sid=78 along with the constructor's dist, src and tgt values.
        assertTrue(requestStartingWith(server, "GET lt.tritondigital.com/lt?sid=78&dev=&dist=dist&ss=src&ps=tgt&vid=&cb=random") != null);
        waitFor("a track's play history", history("UpdateStatus?skipped=false&stationId=6&trackId=t"));
        assertTrue(requestStartingWith(server, "GET playerusersvc.play.it/PlayerUserService/PlayerLogin.aspx") != null);
        String update = historyLine("UpdateStatus?skipped=false&stationId=6&");
        // An update such as
        // "UpdateStatus?skipped=false&stationId=6&trackId=t1&secondsPlayed=12&target=...&userId=listener-4"
        // matches: a one-digit track, whole seconds played, the fixed target and a numbered
        // listener.
        assertTrue(update, update.matches("UpdateStatus\\?skipped=false&stationId=6&trackId=t\\d&secondsPlayed=\\d+&target=CBSRadioAndroid&userId=listener-\\d+"));
        // Stopping must send the on-close status for the station.
        radio.stop();
        waitFor("the close", history("UpdateStatusOnClose?stationId=6&trackId="));
    }

    @Test
    public void aPodcastPlaysWhileItDownloadsThenFromTheFileAtTheSamePlace() throws Exception {
        // The device's MediaPlayer plays any source as 4 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Gives every source a 4000 ms duration and a preparation delay of 0.
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        radio.playPodcast("http://localhost/podcasts/episode1.aac");
        waitFor("the swap to the downloaded file", new Callable<Boolean>() {
            @Override public Boolean call() {
                // The library reports a seek when it swaps to the downloaded file, so the first
                // seek marks the swap.
                return !seeks.isEmpty();
            }
        });
        assertEquals(Arrays.asList(RadioLibrary.State.kStateConnecting, RadioLibrary.State.kStateBuffering,
                RadioLibrary.State.kStatePlaying), states);
        assertTrue(radio.isPlaying());
        File[] downloads = radio.getTempFolder().listFiles();
        assertEquals(1, downloads.length);
        // The stub serves the episode as four passes of tone.aac, so a complete download is four
        // times that file's size.
        assertEquals(4 * new File(StubServer.DATA, "radio/tone.aac").length(), downloads[0].length());

        radio.seekTo(1500);
        waitFor("the seek", new Callable<Boolean>() {
            @Override public Boolean call() {
                return seeks.contains(1500);
            }
        });
        radio.stop();
        // stop() removes the downloaded file.
        assertEquals(0, radio.getTempFolder().listFiles().length);
    }

    @Test
    public void aPodcastDownloadedBeforeTheStreamIsPreparedPlaysFromTheFile() throws Exception {
        // The device's MediaPlayer never finishes preparing the stream; the file prepares at once.
        final DataSource stream = DataSource.toDataSource("http://localhost/podcasts/episode2.aac");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource equality picks out the stream URL alone; the downloaded file's source
                // gets a delay of 0 and prepares at once.
                return new ShadowMediaPlayer.MediaInfo(4000, source.equals(stream) ? -1 : 0);
            }
        });
        radio.playPodcast("http://localhost/podcasts/episode2.aac");
        waitFor("playing from the file", new Callable<Boolean>() {
            @Override public Boolean call() {
                return radio.isPlaying();
            }
        });
        assertEquals(RadioLibrary.State.kStatePlaying, radio.getState());
        // The file played from stays in the temp folder while it plays.
        assertEquals(1, radio.getTempFolder().listFiles().length);
    }

    @Test
    public void aPodcastPlayedAfterALiveStationIsReplacedNeitherByItsLookupNorByARestart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        radio.playLiveRadio(Arrays.asList(new Mountpoint("TESTFM", 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        // The podcast starts before the live lookup has answered, so that lookup must not take
        // over once it arrives.
        radio.playPodcast("http://localhost/podcasts/episode7.aac");
        waitFor("playing", new Callable<Boolean>() {
            @Override public Boolean call() {
                return radio.isPlaying();
            }
        });
        // The stand-in answers the lookup at once.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Still the podcast's player.
        assertEquals(4000, radio.getDuration());
        assertFalse(radio.restartStream());
    }

    @Test
    public void aPodcastSwappedToItsDownloadedFileKeepsTheCallersSettings() throws Exception {
        final DataSource stream = DataSource.toDataSource("http://localhost/podcasts/episode6.aac");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, source.equals(stream) ? -1 : 0);
            }
        });
        // The stream never prepares, so the swap reports the file's player as prepared.
        final MediaPlayer[] file = new MediaPlayer[1];
        PodcastPlayer podcast = new PodcastPlayer(radio.getTempFolder()) {
            // Captures the player that the swap reports as prepared, so its settings can be
            // checked.
            @Override public void onPrepared(MediaPlayer mp) { file[0] = mp; }
        };
        podcast.setOnSeekListener(radio);
        podcast.setVolume(0.5f, 0.25f);
        podcast.setLooping(true);
        podcast.setAudioStreamType(AudioManager.STREAM_ALARM);
        podcast.setAudioSessionId(7);
        podcast.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
        // Kept so that the file player's wake lock can be shown to be a different lock.
        PowerManager.WakeLock streamLock = ShadowPowerManager.getLatestWakeLock();
        podcast.setDataSource("http://localhost/podcasts/episode6.aac");
        podcast.prepareAsync();
        waitFor("the swap to the downloaded file", new Callable<Boolean>() {
            @Override public Boolean call() {
                return file[0] != null;
            }
        });
        // Each setting made on the podcast before the swap must be found on the file's player.
        assertEquals(0.5f, shadowOf(file[0]).getLeftVolume(), 0f);
        assertEquals(0.25f, shadowOf(file[0]).getRightVolume(), 0f);
        assertTrue(file[0].isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(file[0]).getTheAudioStreamType());
        assertEquals(7, file[0].getAudioSessionId());
        // The file's player takes a wake lock of its own.
        assertNotSame(streamLock, ShadowPowerManager.getLatestWakeLock());
        // Also stops the download this player started.
        podcast.release();
    }

    @Test
    public void aFeedThreadWaitingForPcmNeitherSkipsItsStartedTrackNorHoldsPrepare() throws Exception {
        FFMPEGPlayer player = new FFMPEGPlayer();
        // Interactive mode turns on the fallback that starts the track 100 ms after play().
        player.setIsInteractive(true);
        final CountDownLatch completed = new CountDownLatch(1);
        player.setOnCompletionListener(new MediaPlayerInterface.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayerInterface mp) { completed.countDown(); }
        });
        player.initAudio(22050, 1);
        player.start();
        // The fallback 100 ms after play() leaves a playing track that has no PCM yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // No completion within 1 s means a track with no PCM yet was not skipped.
        assertFalse("the track was skipped", completed.await(1, TimeUnit.SECONDS));
        player.stop();

        // A second check: prepare() on a feeder that has been started must return, not wait on its
        // feed thread.
        final AudioFeeder feeder = new AudioFeeder(null);
        feeder.start(22050, 1);
        Thread preparing = new Thread(new Runnable() {
            @Override public void run() { feeder.prepare(); }
        });
        // A daemon thread, so that a prepare() that hangs cannot keep the test JVM alive.
        preparing.setDaemon(true);
        preparing.start();
        preparing.join(5000);
        assertFalse("prepare() waits for the feed thread forever", preparing.isAlive());
    }

    @Test
    public void aRemotePodcastTrackOverHttpsPlaysToItsEndWhileItDownloads() throws Exception {
        // The stand-in sends the episode (4 passes of the 1.07 s tone) in pieces of 1000 bytes.
        final InteractivePlayer player = new InteractivePlayer(
                InteractiveTrack.interactiveTrackForPodcast("https://localhost/podcasts/episode3.aac"), radio.getTempFolder());
        final CountDownLatch completed = new CountDownLatch(1);
        player.setOnCompletionListener(new MediaPlayerInterface.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayerInterface mp) { completed.countDown(); }
        });
        waitFor("the track prepared", new Callable<Boolean>() {
            @Override public Boolean call() {
                return player.isPrepared();
            }
        });
        assertTrue(player.startInteractive());
        waitFor("the end of the track", new Callable<Boolean>() {
            @Override public Boolean call() {
                return completed.getCount() == 0;
            }
        });
        // Four passes of a 1.07 s tone come to about 4280 ms, so a position past 4000 shows the
        // whole episode played.
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() > 4000);
        player.release();
    }

    @Test
    public void aPodcastDownloadThatFailsOrWhosePlayerIsReleasedLeavesNoFileToSwapIn() throws Exception {
        final StubServer server = StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        // The server no longer has the episode: the stream plays on, the download is dropped.
        radio.playPodcast("http://localhost/gone/episode4.aac");
        // The download request goes out even though the server no longer has the episode.
        waitFor("the download", requested(server, "GET localhost/gone/episode4.aac"));
        waitFor("the failed download's file deleted", noTempFiles());
        // With the download dropped there is no file to swap to, so no seek is ever reported.
        assertTrue(seeks.isEmpty());

        PodcastPlayer podcast = new PodcastPlayer(radio.getTempFolder());
        // setDataSource alone starts the download; prepare is never called.
        podcast.setDataSource("http://localhost/podcasts/episode5.aac");
        waitFor("the download", requested(server, "GET localhost/podcasts/episode5.aac"));
        // Releasing the player drops its download and deletes the partial file.
        podcast.release();
        waitFor("the released player's download dropped", noTempFiles());
    }

    @Test
    public void playersReleasedWithoutAStopEndTheirSideBandReaderAndTheirTracks() throws Exception {
        MediaPlayerInterface.OnMetadataListener cues = new MediaPlayerInterface.OnMetadataListener() {
            @Override public void onMetadata(MediaPlayerInterface mp, Metadata m) { metadata.add(m); }
        };
        HlsPlayer hls = new HlsPlayer(RuntimeEnvironment.getApplication(),
                "http://" + System.getProperty("stubs.address") + ":" + RadioRoutes.STREAM_PORT + "/HLSFM_SBM?sbmid=released");
        hls.setOnMetadataListener(cues);
        hls.start();
        waitFor("a side-band cue", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !metadata.isEmpty();
            }
        });
        // The first 1.5 s lets a cue already on its way arrive; the count must then stay the same
        // over the next 1.5 s.
        hls.release();
        // The stand-in sends a cue a second.
        Thread.sleep(1500);
        int seen = metadata.size();
        Thread.sleep(1500);
        assertEquals(seen, metadata.size());

        metadata.clear();
        ListenerTracker tracker = radio.getListenerTracker();
        // The tracker and the track producer are set up for station 5 by hand, as the library
        // would do.
        tracker.initStation(5, 77);
        InteractiveTrackProducer tracks = new InteractiveTrackProducer(tracker, radio.getTempFolder(),
                RuntimeEnvironment.getApplication(), "listener-1", "TRITON1", "TestAgent/1.0", "");
        tracks.initStation(5, "AAC_64");
        InteractiveQueuePlayer queue = new InteractiveQueuePlayer(tracker, tracks);
        queue.setOnMetadataListener(cues);
        queue.start();
        waitFor("a track playing", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !metadata.isEmpty() && pcm.bytes.get() > 0;
            }
        });
        queue.release();
        // After release, no more PCM may reach the track within 300 ms.
        long written = pcm.bytes.get();
        Thread.sleep(300);
        assertEquals(written, pcm.bytes.get());
    }

    private static Callable<Boolean> requested(final StubServer server, final String request) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return server.requests().contains(request);
            }
        };
    }

    private Callable<Boolean> noTempFiles() {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return radio.getTempFolder().listFiles().length == 0;
            }
        };
    }

    /**
     * Returns the first logged request with that prefix, or null.
     */
    private static String requestStartingWith(StubServer server, String prefix) {
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) return request;
        }
        return null;
    }

    private static Callable<Boolean> history(final String prefix) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return historyLine(prefix) != null;
            }
        };
    }

    /**
     * Returns the first play-history line with that prefix, or null.
     */
    private static String historyLine(String prefix) {
        for (String line : RadioRoutes.playHistory()) {
            if (line.startsWith(prefix)) return line;
        }
        return null;
    }

    /**
     * The cue of that title. The cues of a stream's first burst each reach the listener on a
     * thread of their own, so in either order.
     */
    private Metadata cued(String title) throws Exception {
        waitFor(title, cue(title));
        // Looks the cue up by title and not by position, because those cues arrive in either
        // order.
        return named(title);
    }

    private Callable<Boolean> cue(final String title) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return named(title) != null;
            }
        };
    }

    private Metadata named(String title) {
        // Iterating a synchronized list needs its lock held, or a callback adding a cue can break
        // the loop.
        synchronized (metadata) {
            for (Metadata m : metadata) {
                if (title.equals(m.title)) return m;
            }
        }
        return null;
    }

    private void play(String mount) throws Exception {
        radio.playLiveRadio(Arrays.asList(new Mountpoint(mount, 64, RadioLibrary.Format.AAC)), "chan", "", "Test FM");
        // Waits for playing(), so every test begins with audio already flowing.
        waitFor("a track playing", playing());
    }

    private Callable<Boolean> erred() {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return !errors.isEmpty();
            }
        };
    }

    private Callable<Boolean> playing() {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                // A cue, written PCM and the playing state must all hold together; any one alone
                // can appear before audio is heard.
                return !metadata.isEmpty() && pcm.bytes.get() > 0 && radio.getState() == RadioLibrary.State.kStatePlaying;
            }
        };
    }

    private static Map<String, String> report(final String key, final String value) throws Exception {
        // A one-element array lets the anonymous Callable set the result; if several reports
        // match, the last one scanned wins.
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
        // The meter events are read from the Robolectric log under their tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NielsenEvent")) {
            events.add(item.msg);
        }
        return events;
    }

    private static Callable<Boolean> nielsen(final String event) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                for (String e : nielsenEvents()) {
                    // Matches on the fixed message prefix followed by the event name, so "end"
                    // also matches any longer event beginning with it.
                    if (e.startsWith("Nielsen event: " + event)) return true;
                }
                return false;
            }
        };
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        waitFor("it", condition);
    }

    /**
     * The condition is checked first, so one that already holds returns at once. Otherwise each
     * pass drains the main looper and sleeps 20 ms so background threads can move on, and after 20
     * s the test fails naming what it waited for.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
