/*
 * Stand-in for ExoPlayer 1.x (not served by Maven Central): a plain player with only the members
 * the radio library's HlsPlayer calls.
 */
package com.google.android.exoplayer.hls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Reads an M3U8 playlist: its URI lines; anything without #EXTM3U first is refused. */
public class HlsPlaylistParser {
    public HlsPlaylist parse(String connectionUrl, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().equals("#EXTM3U")) {
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        }
        List<String> entries = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Tags are dropped, so unlike ExoPlayer, master and media playlists parse alike.
            if (line.length() > 0 && !line.startsWith("#")) entries.add(line);
        }
        return new HlsPlaylist(connectionUrl, entries);
    }
}
