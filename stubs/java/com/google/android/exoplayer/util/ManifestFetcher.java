/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.io.InputStream;

/** Loads and parses a playlist once on a thread of its own; the callback runs on the looper. */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);
        void onSingleManifestError(IOException e);
    }

    private final String uri;
    private final DefaultUriDataSource dataSource;
    private final HlsPlaylistParser parser;

    public ManifestFetcher(String uri, DefaultUriDataSource dataSource, HlsPlaylistParser parser) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper looper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(looper);
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try (InputStream in = dataSource.open(uri)) {
                    // Fixed to HlsPlaylistParser, unlike ExoPlayer's fetcher for any parser; T
                    // must fit HlsPlaylist or the callback's use fails its cast.
                    final T manifest = (T) parser.parse(uri, in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
