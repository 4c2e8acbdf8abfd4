/*
 * Runnable that switches the V4 player's media source to a new URL. While holding the player's
 * monitor it rejects a closed player, stops playback, detaches the surface, builds an HLS, MP4 or
 * DASH source chosen by format with the proxy user agent, and prepares it without starting.
 * Holding the player's monitor keeps the swap from interleaving with other code synchronized on
 * the same player.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.view.Surface;

import com.jalvilix.androidsdk.mediaplayer.source.DashSource;
import com.jalvilix.androidsdk.mediaplayer.source.DashSourceHelper;
import com.jalvilix.androidsdk.mediaplayer.source.HlsSource;
import com.jalvilix.androidsdk.mediaplayer.source.Mp4Source;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

class SourceLoader implements Runnable {
    final JalvilixV4Player player;
    final String url;
    final Playable.PlayFormat format;

    SourceLoader(JalvilixV4Player player, String url, Playable.PlayFormat format) {
        this.player = player;
        this.url = url;
        this.format = format;
    }

    public void run() {
        try
        {
            // isClosed is checked inside the lock so the check and the swap below happen under the
            // same monitor.
            synchronized (player) {
                if (player.isClosed()) {
                    AnvtLog.e("AnvatoV4Player", getClass() + " is called after being closed.");
                    return;
                }

                Uri uri = Uri.parse(url);

                // set the media player with current StreamURL
                AnvtLog.d("AnvatoV4Player", "lastRequestedPlayURL: " + url + " format:" + format);

                player.surfaceView.requestFocus();
                // The old playback is stopped and the surface detached before any new source is
                // set.
                player.mediaPlayer.stop();
                player.mediaPlayer.setSurface((Surface) null);

                // A format other than these three sets no new source, yet prepare still runs below
                // on whatever source the player holds.
                if (format == Playable.PlayFormat.M3U8) {
                    player.mediaPlayer.setSource(new HlsSource(player.contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri.toString()));
                } else if (format == Playable.PlayFormat.MP4) {
                    player.mediaPlayer.setSource(new Mp4Source(player.contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri));
                } else if (format == Playable.PlayFormat.DASH) {
                    player.mediaPlayer.setSource(new DashSource(player.contextRef.get(), JalvilixNetwork.proxyServerUserAgent, uri.toString(), new DashSourceHelper(null)));
                }
                player.mediaPlayer.prepare();
                // Prepared but not playing: playback waits for an explicit start.
                player.mediaPlayer.setPlayWhenReady(false);
            }
        }
        catch (IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            // Only the three caught runtime exceptions are printed here; any other exception
            // propagates out of run.
            e.printStackTrace();
        }
    }
}
