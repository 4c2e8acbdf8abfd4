/*
 * Reads an HLS master playlist into a list of variants, each a bandwidth and an absolute URL taken
 * from a stream tag and the line after it. It then picks the variant whose bandwidth is closest to
 * a fixed target. parse appends to the same list on every call, and getBestUrl returns null until
 * a parse has added a variant.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.mediaplayer.util.UrlResolver;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class MasterM3u8Parser {

    private static final String TAG = "MasterM3U8";

    private ArrayList<Variant> variants = new ArrayList<Variant>();

    /**
     * Bits per second; getBestUrl prefers the variant nearest this value, above or below it.
     */
    private int targetBandwidth = 1240000; // 1.24mbps

    public class Variant implements Comparable {
        private int bandwidth;
        private String url;

        @Override
        public int compareTo(Object anotherInstance) {
            return compareTargetBandwidth((MasterM3u8Parser.Variant) anotherInstance);
        }

        Variant(int b, String u) {
            bandwidth = b;
            url = u;

        }

        public int compareTargetBandwidth(Variant v1) {
            // Distance to the target decides the order. With a target of 1,240,000, a 1,500,000
            // variant is 260,000 away and an 800,000 one is 440,000 away, so the higher one sorts
            // first.
            return Math.abs(targetBandwidth - bandwidth) - Math.abs(targetBandwidth - v1.bandwidth);
        }

        public String getUrl() {
            return url;
        }
    }

    public boolean parse(final String baseUrl, final String m3u8) {
        if (m3u8 == null) {
            return false;
        }

        Scanner scanner = new Scanner(m3u8);

        while (scanner.hasNext()) {
            String line = scanner.nextLine();

            // The line after the tag is always taken as the URL, even when it is another tag.
            if (line.startsWith("#EXT-X-STREAM-") && scanner.hasNext()) {
                Variant variant = parseVariant(baseUrl, line, scanner.nextLine());
                if (variant != null) {
                    variants.add(variant);
                }
            } else  if(line.startsWith("#JALVILIX-PREREQ:URI=\"")) {
                AnvtLog.d(TAG,line.substring("#JALVILIX-PREREQ:URI=\"".length(),line.length()-1));
            } else if(line.startsWith("#JALVILIX-DEBUG ")) {
                String debugStr = line.substring("#JALVILIX-DEBUG ".length()).trim();
                if(debugStr.startsWith("vmap-url:")) {
                    AnvtLog.i(TAG,debugStr);
                }
            }
        }

        scanner.close();

        return (variants.size() > 0);
    }

    public String getBestUrl() {
        if (variants.size() == 0) {
            return null;
        }

        // Sorts the list in place. Collections.sort is stable, so variants at equal distance keep
        // their playlist order.
        Collections.sort(variants);

        return variants.get(0).getUrl();
    }

    private Variant parseVariant(final String baseUrl, String streamStr, String urlStr) {
        int bandwidth = 0;
        try {
            // For "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360", the part after the
            // colon is split on commas, and the first trimmed part starting with BANDWIDTH gives
            // 1280000. A tag without it yields null, and any exception is logged and also yields
            // null.
            String[] split_s = streamStr.split(":");

            streamStr = split_s[1];
            String[] parts = streamStr.split(",");

            if (parts == null || parts.length <= 0) {
                return null;
            }

            int bandwidth_idx = -1;

            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
                if (parts[i].startsWith("BANDWIDTH")) {
                    bandwidth_idx = i;
                    break;
                }
            }

            if (bandwidth_idx < 0) {
                return null;
            }

            split_s = parts[bandwidth_idx].split("=");
            bandwidth = Integer.parseInt(split_s[1]);

            // Relative URLs are resolved against the master playlist's base URL; http and https
            // URLs are kept as they are.
            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                urlStr = UrlResolver.resolve(baseUrl, urlStr).toString();
            }

            return new Variant(bandwidth, urlStr);

        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse master m3u8 line: " + streamStr + " | " + e.getLocalizedMessage());

            return null;
        }
    }
}
