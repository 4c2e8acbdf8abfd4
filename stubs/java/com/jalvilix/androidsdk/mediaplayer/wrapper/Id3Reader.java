/*
 * Part of the player engine stand-in (see PlayerWrapper): fetches an HLS playlist and its
 * segments and reads the ID3v2.4 tag at the start of a segment (PRIV and GEOB frames) and the
 * CEA-608 caption pairs of the ATSC caption data ("GA94") it carries.
 */
package com.jalvilix.androidsdk.mediaplayer.wrapper;

import com.jalvilix.androidsdk.mediaplayer.metadata.id3.GeobFrame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.Id3Frame;
import com.jalvilix.androidsdk.mediaplayer.metadata.id3.PrivFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Id3Reader {

    private Id3Reader() {
    }

    static byte[] fetchBytes(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    static String firstVariant(String url, String master) {
        String[] lines = master.split("\n");
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                return URI.create(url).resolve(lines[i + 1].trim()).toString();
            }
        }
        return url;
    }

    /** {segment url, duration in seconds} in playlist order. */
    static List<String[]> segments(String url, String playlist) {
        List<String[]> result = new ArrayList<>();
        String duration = null;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                duration = line.substring(8).split(",")[0];
            } else if (!line.isEmpty() && !line.startsWith("#") && duration != null) {
                result.add(new String[]{URI.create(url).resolve(line).toString(), duration});
                duration = null;
            }
        }
        return result;
    }

    /** The PRIV and GEOB frames of the ID3 tag the data starts with (none without a tag). */
    static List<Id3Frame> frames(byte[] data) {
        List<Id3Frame> frames = new ArrayList<>();
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return frames;
        }
        int end = Math.min(data.length, 10 + syncsafe(data, 6));
        int pos = 10;
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = syncsafe(data, pos + 4);
            int body = pos + 10;
            if (size <= 0 || body + size > end) {
                break;
            }
            if (id.equals("PRIV")) {
                int zero = indexOf(data, body, body + size);
                frames.add(new PrivFrame(new String(data, body, zero - body, StandardCharsets.ISO_8859_1)));
            } else if (id.equals("GEOB")) {
                int mime = indexOf(data, body + 1, body + size);
                int file = indexOf(data, mime + 1, body + size);
                int description = indexOf(data, file + 1, body + size);
                frames.add(new GeobFrame(Arrays.copyOfRange(data, Math.min(description + 1, body + size), body + size)));
            }
            pos = body + size;
        }
        return frames;
    }

    /** The field-1 CEA-608 byte pairs of the ATSC caption data (GA94, type 3) in the data. */
    static byte[] cc608(byte[] data) {
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (int i = 0; i + 7 < data.length; i++) {
            if (data[i] == 'G' && data[i + 1] == 'A' && data[i + 2] == '9' && data[i + 3] == '4' && data[i + 4] == 3) {
                int count = data[i + 5] & 0x1f;
                for (int at = i + 7, n = 0; n < count && at + 2 < data.length; n++, at += 3) {
                    if ((data[at] & 0x07) == 0x04) { // valid, field 1
                        pairs.write(data[at + 1]);
                        pairs.write(data[at + 2]);
                    }
                }
            }
        }
        return pairs.toByteArray();
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int indexOf(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) {
            if (b[i] == 0) return i;
        }
        return to;
    }
}
