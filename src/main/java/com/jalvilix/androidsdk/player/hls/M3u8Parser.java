/*
 * Builds a timeline of blocks, each holding discs of segments, from either an HLS media playlist
 * or a JSON ad-info document. parse reads line by line: tags fill a pending Segment, and each
 * #EXTINF with its URL line closes that segment into the current Disc. A discontinuity closes the
 * disc into the current Block, and a change of type starts a new block. computeTimes then sets the
 * start offsets, while parseAdInfo instead makes content blocks for the gaps between cues and ad
 * blocks from the break list. Playlist.nextSegment walks the result with shared cursors, and
 * addSegment and addDisc give each child a weak link to its parent.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses M3U8 playlist files and JSON ad info files
 */
public class M3u8Parser {


    /**
     * Writes to standard output, unlike the AnvtLog calls; callers pass TAG as the type.
     */
    private static void log(String type, String message) {
        System.out.println(type + " " + message);
    }

    private static final String TAG = "AnvM3u8Parser";

    /**
     * Reads the text a whole line at a time. A segment is stored only when its #EXTINF line is
     * seen, and a disc joins a block only at a discontinuity or end-list tag. A block reaches the
     * result only on a type change or end-list, so anything after the last such tag is left out. A
     * null argument makes the Scanner constructor throw.
     */
    public Playlist parse(final String m3u8) {

        Scanner scanner = new Scanner(m3u8);

        Playlist result = new Playlist();

        Block block = new Block();
        Disc disc = new Disc();
        Segment segment = new Segment();

        // hasNext looks for a token, so blank lines at the end stop the loop before they are read.
        while (scanner.hasNext()) {
            String line = scanner.nextLine();

            if (line.startsWith("#JALVILIX-STREAM-CUE:")) {
                result.hasCues = true;
                // A primary cue replaces any attributes already on the pending segment, so the
                // secondary form below applies only when no primary cue came first.
                segment.attributes = parseAttributes("#JALVILIX-STREAM-CUE:", line);
            } else if ((line.startsWith("#JALVILIX-STREAM-CUE-SEC:")) && (segment != null) && (segment.attributes == null)) {
                // Only use this if CUE tag was not found
                segment.attributes = parseAttributes("#JALVILIX-STREAM-CUE-SEC:", line);
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                String[] attrs = splitValue("#EXT-X-PLAYLIST-TYPE:", line);
                if ((attrs != null) && (attrs.length > 0)) {
                    // A VOD playlist counts as ended even without an #EXT-X-ENDLIST tag; other
                    // types leave ended unchanged.
                    if (attrs[0].equalsIgnoreCase("vod")) {
                        result.ended = true;
                    }
                }
            } else if (line.startsWith("#JALVILIX-SEGMENT-INFO:")) {
                result.hasCues = true;
                // For example, "type=slate" marks the pending segment SLATE and "master" marks it
                // CONTENT. A type value that is not recognised leaves the segment's type
                // unchanged, while a line with no type key resets it to UNKNOWN.
                HashMap<String, String> attrs = parseAttributes("#JALVILIX-SEGMENT-INFO:", line);

                // Set our type based on the attribute.
                if (attrs.containsKey("type")) {
                    // Set our type appropriately.
                    if (attrs.get("type").equalsIgnoreCase("ad")) {
                        segment.type = SegmentType.AD;
                    } else if (attrs.get("type").equalsIgnoreCase("master")) {
                        segment.type = SegmentType.CONTENT;
                    } else if (attrs.get("type").equalsIgnoreCase("slate")) {
                        segment.type = SegmentType.SLATE;
                    }
                } else {
                    segment.type = SegmentType.UNKNOWN;
                }

            } else if (line.startsWith("#EXTINF:")) {
                // For "#EXTINF:6.006,title" the array is ["6.006","title"] and the duration
                // becomes 6.006. A value that fails to parse keeps the segment's default of 0.1.
                String[] attrs = splitValue("#EXTINF:", line);
                if ((attrs != null) && (attrs.length >= 1)) {
                    try {
                        segment.duration = Double.parseDouble(attrs[0]);
                    } catch (NumberFormatException nfe) {
                        log(TAG, "Unable to parse segment duration: " + line);
                    }

                    // The URL must be on the very next line. If that line is a tag, it is read
                    // here without ever being processed, and the segment is still stored with a
                    // null url.
                    String url_line = scanner.nextLine();

                    if (url_line.startsWith("#")) {
                        log(TAG, "Unable to parse segment url: " + url_line);
                    } else {
                        segment.url = url_line;
                    }

                    // This check only logs: the segment is added anyway, and the disc keeps the
                    // type of its first segment.
                    if ((disc.getSegmentCount() > 0) && (disc.type != segment.type)) {
                        log(TAG, "Critical error. Segment type is not equal to disc type!");
                    }

                    disc.addSegment(segment);

                    // A fresh segment stops later tags from changing the one just stored.
                    segment = new Segment();

                } else {
                    // The pending segment is kept here, so its type and attributes carry over to
                    // the next #EXTINF.
                    log(TAG, "Invalid segment line: " + line);
                }

            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {

            } else if (line.equalsIgnoreCase("#EXT-X-DISCONTINUITY")) {
                // Skipping empty discs means a leading or repeated discontinuity adds nothing.
                if (disc.getSegmentCount() == 0) {
                    continue;
                }

                // Discs of one type share a block. With discs CONTENT, CONTENT, AD, the first two
                // fill one block. When the AD disc closes, that block goes to the result and a new
                // block receives the AD disc, which stays open until a later type change or
                // end-list.
                if ((block.getDiscCount() > 0) && (block.type != disc.type)) {
                    // Different types - create new block
                    result.addBlock(block);
                    block = new Block();
                }

                block.addDisc(disc);
                disc = new Disc();

            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                // The end-list tag marks the playlist ended even when no segments are pending. A
                // block whose last disc was closed by a discontinuity is still added.
                result.ended = true;
                if (disc.getSegmentCount() == 0) {
                    if (block.getDiscCount() > 0) {
                        result.addBlock(block);
                    }
                    continue;
                }

                if ((block.getDiscCount() > 0) && (block.type != disc.type)) {
                    // Different types - create new block
                    result.addBlock(block);
                    block = new Block();
                }

                block.addDisc(disc);
                // Only here does the last open block reach the result.
                result.addBlock(block);
            }
        }

        scanner.close();

        // Runs after every block is added and replaces the contentStart values that addBlock set.
        result.computeTimes();

        AnvtLog.d("ANVHLS", result.describe());
        return result;
    }

    /**
     * Expects interstitials.content.output_duration and interstitials.cues, each cue with start,
     * end, break_idx and ads carrying a duration and a 1-based sequence. It also expects breaks,
     * each with its own tracking and with ads carrying ad_id and tracking. Returns null when
     * interstitials, breaks or cues is missing, or when the output duration is zero. Blocks are
     * appended straight to the list, so addBlock's numbering and computeTimes are not applied.
     * Discs and segments get no parent links, so Segment's block lookups return -1 or an empty
     * array for them.
     */
    public Playlist parseAdInfo(String adInfo) throws JSONException {

        JSONObject info = new JSONObject(adInfo);

        Playlist result = new Playlist();

        JSONObject interstitials = info.optJSONObject("interstitials");
        JSONArray breaks = info.optJSONArray("breaks");
        // A missing interstitials or content object counts as a zero duration, so null is returned
        // below. A missing output_duration throws JSONException.
        JSONObject content = interstitials == null ? null : interstitials.optJSONObject("content");
        double cOutDuration = content == null ? 0 : content.getDouble("output_duration");



        if ((interstitials == null) || (breaks == null) || (cOutDuration == 0)) {
            log(TAG, "Unable to parse ad information");
            return null;
        }

        JSONArray cues = interstitials.optJSONArray("cues");

        if (cues == null) {
            log(TAG, "Unable to parse ad information");
            return null;
        }

        // Keep track of the playlist stats:
        int sequence = 0;
        // Two running positions. contentDuration is the point reached on the cue timeline: it
        // moves to a cue's start after a gap and advances by each mapped ad. totalDuration adds
        // only the lengths of content gaps.
        double totalDuration = 0;
        double contentDuration = 0;
        int contentCount = 0;


        // Example: output_duration 100 and one cue from 10 to 40 with two 15-second ads. The loop
        // adds a 10-second content block, leaving totalDuration 10 and contentDuration 10. It then
        // adds an ad block whose two discs move contentDuration to 25 and then 40. The tail step
        // below adds a 60-second content block, giving adPodCount 1 and contentCount 2.
        for (int i = 0; i < cues.length(); i++) {

            JSONObject cue = (JSONObject) cues.opt(i);

            // A JSONException anywhere in one cue abandons the rest of that cue. A content gap
            // block already added stays, but an ad block is lost, because it is appended only
            // after its ads loop.
            try {
                double start = cue.getDouble("start");
                double end = cue.getDouble("end");


                // If there is a gap between the current cue start and the end of the last one,
                // add a block of content that is not mapped to an ad pod.
                if (start > contentDuration) {
                    Segment seg = new Segment();
                    seg.type = SegmentType.CONTENT;
                    seg.duration = start - contentDuration;

                    Disc d = new Disc();
                    d.segments.add(seg);
                    d.type = SegmentType.CONTENT;
                    d.contentStart = contentDuration;
                    d.totalStart = totalDuration;

                    Block b = new Block();
                    b.discs.add(d);
                    b.type = SegmentType.CONTENT;
                    b.totalStart = contentDuration;
                    b.contentStart = totalDuration;
                    b.declaredDuration = seg.duration;

                    result.blocks.add(b);

                    totalDuration += seg.duration;


                    // Update the stats:
                    contentDuration = start;
                    contentCount++;
                }


                JSONArray ads = cue.optJSONArray("ads");

                // A cue with no ads adds no block and does not move the position, so its time
                // range falls into the next cue's content gap or into the closing content block.
                if (ads == null) {
                    AnvtLog.d(TAG, "Ad pod is empty");
                } else if (ads.length() == 0) {
                    AnvtLog.d(TAG, "Ad pod is empty");
                } else {

                    int breakIdx = cue.getInt("break_idx");

                    // A break_idx past the end of breaks skips the pod. A negative one makes
                    // breaks.get throw, which the catch below handles.
                    if (breaks.length() > breakIdx) {
                        Block block = new Block();
                        block.type = SegmentType.AD;
                        block.contentStart = totalDuration;
                        block.totalStart = contentDuration;
                        // The declared length comes from the cue range, while getDuration sums the
                        // ad durations actually added, so the two can differ.
                        block.declaredDuration = end - start;

                        JSONObject brk = (JSONObject) breaks.get(breakIdx);
                        JSONArray pods = brk.getJSONArray("ads");
                        JSONArray trackingData = brk.getJSONArray("tracking");
                        block.trackingData = trackingData;


                        for (int j = 0; j < ads.length(); j++) {
                            JSONObject ad = (JSONObject) ads.get(j);
                            double duration = ad.getDouble("duration");
                            // sequence is 1-based, so sequence 1 picks pods[0]. An ad whose index
                            // is past the end of the pod list is skipped and does not move the
                            // position.
                            int adIdx = ad.getInt("sequence") - 1;

                            if (pods.length() > adIdx) {
                                String adId = ((JSONObject) pods.get(adIdx)).getString("ad_id");


                                Segment adSegment = new Segment();
                                adSegment.duration = duration;
                                adSegment.type = SegmentType.AD;

                                Disc disc = new Disc();
                                disc.segments.add(adSegment);
                                disc.type = SegmentType.AD;
                                disc.contentStart = contentDuration;
                                disc.totalStart = totalDuration;
                                disc.trackingData = ((JSONObject) pods.get(adIdx)).getJSONArray("tracking");
                                // index is the ad's place in the break's pod list, not its place
                                // in this block.
                                disc.index = adIdx;
                                disc.adId = adId;

                                JSONObject infoObj = new JSONObject();


                                block.discs.add(disc);


                                contentDuration += duration;
                            } else {
                                AnvtLog.d(TAG, "Invalid adIdx");
                            }
                        }

                        // The block is added even when every ad was skipped, leaving it with no
                        // discs.
                        result.blocks.add(block);


                        // Update the stats:
                        sequence++;


                    } else {
                        AnvtLog.d(TAG, "Invalid breakIdx");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed cue still adds to the pod count, so adPodCount can exceed the number of
                // ad blocks.
                sequence++;
            }
        }

        // If we hit the end of the cues without reaching the end of the content
        // We still need to add that content block:
        if (contentDuration < cOutDuration) {
            // The tail content runs from the position reached up to output_duration. Nothing is
            // added when the cues already reach or pass it.
            Segment seg = new Segment();
            seg.type = SegmentType.CONTENT;
            seg.duration = cOutDuration - contentDuration;

            Disc d = new Disc();
            d.segments.add(seg);
            d.type = SegmentType.CONTENT;
            d.contentStart = contentDuration;
            d.totalStart = totalDuration;

            Block b = new Block();
            b.discs.add(d);
            b.type = SegmentType.CONTENT;
            b.totalStart = contentDuration;
            b.contentStart = totalDuration;
            b.declaredDuration = seg.duration;

            result.blocks.add(b);

            // Update the stats:
            contentCount++;
        }


        // Assign some stats:
        result.adPodCount = sequence;
        // contentCount here counts the gap and tail content blocks; these blocks never pass
        // through addBlock's counter.
        result.contentCount = contentCount;

        return result;
    }

    /**
     * Splits "KEY=VALUE,KEY=VALUE" after the tag into a map, so "type=ad,id=7" gives {type=ad,
     * id=7}. Keys and values are not trimmed. A pair that does not split into exactly two parts on
     * '=' is logged and skipped, and a later duplicate key wins. The map is never null: a line
     * holding only the tag gives an empty map, which still counts as set for the secondary cue
     * check.
     */
    private HashMap<String, String> parseAttributes(String tag, String line) {
        HashMap<String, String> result = new HashMap<String, String>(5);


        if (tag.length() >= line.length()) {
            log(TAG, "Unable to parse m3u8 line: " + line);
            return result;
        }

        String value = line.substring(tag.length()).trim();
        for (String attr : value.split(",")) {
            String[] kv = attr.split("=");

            if ((kv == null) || (kv.length != 2)) {
                log(TAG, "Unable to extract data from m3u8 line: " + line);
            } else {
                result.put(kv[0], kv[1]);
            }
        }

        return result;
    }


    /**
     * Returns the comma-separated pieces after the tag, or an empty array when nothing follows it.
     * "#EXTINF:6.006," gives ["6.006"], because split drops trailing empty strings.
     */
    private String[] splitValue(String tag, String line) {

        if (tag.length() >= line.length()) {
            log(TAG, "Unable to parse m3u8 line: " + line);
            return new String[]{};
        }

        line = line.substring(tag.length()).trim();

        return line.split(",");
    }


    /**
     * parse maps the playlist's "master" type to CONTENT.
     */
    public enum SegmentType {
        CONTENT, SLATE, AD, UNKNOWN
    }

    /**
     * A non-static inner class, so each instance comes from an M3u8Parser; the parser writes its
     * private fields directly.
     */
    public class Playlist {
        private ArrayList<Block> blocks = new ArrayList<Block>();

        private boolean hasCues = false;
        private boolean ended = false;

        /**
         * addBlock uses adCount and contentCount to number AD blocks and all other blocks
         * separately.
         */
        private int adCount = 0; // Used when adding
        private int adPodCount;
        private int contentCount = 0;
        private int contentSeconds = 0;

        /**
         * nextSegment's place among blocks, discs and segments. The cursors are shared, so only
         * one walk can run at a time.
         */
        private int blockCursor;
        private int discCursor;
        private int segmentCursor;

        /**
         * Sums the segment durations of CONTENT blocks, not their declared durations; SLATE and
         * UNKNOWN blocks are left out.
         */
        public double getContentDuration() {
            double duration = 0;

            for (Block segment : blocks) {
                if (segment.type == SegmentType.CONTENT) {
                    duration += segment.getDuration();
                }
            }

            return duration;
        }

        public double getTotalDuration() {
            double duration = 0;

            for (Block segment : blocks) {
                duration += segment.getDuration();
            }

            return duration;
        }

        /**
         * Any out-of-range index, a negative one included, is logged and returns null instead of
         * throwing.
         */
        public Block getBlock(final int idx) {
            try {
                return blocks.get(idx);
            } catch (IndexOutOfBoundsException e) {
                log(TAG, "Invalid block requested: size: " + blocks.size() + " req: " + idx);
                return null;
            }
        }

        /**
         * Used only by parse. index is the block's position in the list, and sequence counts
         * within its kind: AD blocks take adCount, every other type takes contentCount. The
         * contentStart set here is later replaced by computeTimes.
         */
        public void addBlock(final Block block) {
            block.contentStart = contentSeconds;

            if (block.type == SegmentType.AD) {
                block.sequence = adCount;
                adCount++;
            } else {
                block.sequence = contentCount;
                contentCount++;
                // The int field truncates the sum: blocks of 9.5 and 9.5 seconds bring it to 9 and
                // then to 18.
                contentSeconds += block.getDuration();

            }
            block.index = blocks.size();
            blocks.add(block);
        }

        public int getBlockCount() {
            return blocks.size();
        }

        /**
         * True only after a cue or segment-info tag was seen and the playlist was marked ended,
         * either by the VOD type or by end-list.
         */
        public boolean isComplete() {
            return hasCues && ended;
        }

        public String describe() {
            StringBuffer sb = new StringBuffer();

            for (Block s : blocks) {
                String contentStart = String.format("%.2f", s.contentStart);
                String totalStart = String.format("%.2f", s.totalStart);
                sb.append("=== New Block " + s.index + " t:" + s.type + " " + contentStart + "/" + totalStart + " ===\n");
                sb.append(s.describe());
            }

            return sb.toString();
        }

        /**
         * Rewinds nextSegment to the first segment. This is needed before a second walk, since a
         * finished walk keeps returning null.
         */
        public void reset() {
            blockCursor = 0;
            discCursor = 0;
            segmentCursor = 0;
        }

        /**
         * Lays the blocks end to end: the total start advances past every block, the content start
         * only past CONTENT blocks. For blocks CONTENT 30, AD 15, CONTENT 20, the total starts are
         * 0, 30 and 45, and the content starts are 0, 30 and 30.
         */
        protected void computeTimes() {
            // Compute the timings for this playlist
            double totalStart = 0;
            double contentStart = 0;

            for (Block b : blocks) {
                b.assignTimes(totalStart, contentStart);

                totalStart += b.getDuration();
                if (b.getType() == SegmentType.CONTENT) {
                    contentStart += b.getDuration();
                }
            }
        }

        /**
         * Returns segments in order, recursing past empty discs and blocks. Once the blocks run
         * out it returns null, and it keeps doing so until reset.
         */
        public Segment nextSegment() {
            // Get the next segment in the stream

            // Out of blocks?
            if (blockCursor >= blocks.size()) {
                return null;
            }

            Block b = blocks.get(blockCursor);

            if (discCursor >= b.getDiscCount()) {
                blockCursor++;
                discCursor = 0;
                segmentCursor = 0;

                // Go to next block
                return nextSegment();
            }

            Disc d = b.discs.get(discCursor);

            if (segmentCursor >= d.getSegmentCount()) {
                discCursor++;
                segmentCursor = 0;

                // Go to next disc
                return nextSegment();
            }

            Segment result = d.segments.get(segmentCursor);
            segmentCursor++;
            return result;
        }

        @Override
        public void finalize() {
        }

    }

    /**
     * One media item of a disc. addSegment and addDisc set the weak links to the disc and block,
     * while the playlist's lists hold the strong references. The disc-based lookups return -1 or
     * an empty array for a segment that is not AD or has no disc link.
     */
    class Segment {
        private String url = null;
        private WeakReference<Disc> disc;
        private SegmentType type = SegmentType.UNKNOWN;
        /**
         * Kept when the #EXTINF value fails to parse.
         */
        private double duration = 0.1;
        private int index = 0; // Index within disc
        private HashMap<String, String> attributes;

        public Segment() {

        }

        public int getDiscCount() {
            if ((type == SegmentType.AD) && (disc != null) && (disc.get() != null) && (disc.get().block != null) && (disc.get().block.get() != null)) {
                return disc.get().block.get().getDiscCount();
            }

            return -1;
        }

        public int getDiscIndex() {
            if ((type == SegmentType.AD) && (disc != null) && (disc.get() != null)) {
                return disc.get().index;
            }

            return -1;
        }

        public int getSequence() {
            if ((type == SegmentType.AD) && (disc != null) && (disc.get() != null)) {
                return disc.get().block.get().sequence;
            }

            return -1;
        }

        public double getBlockContentStart() {
            if ((type == SegmentType.AD) && (disc != null) && (disc.get() != null)) {
                return disc.get().block.get().contentStart;
            }

            return -1;
        }

        /**
         * Gives one duration per disc of the segment's block, not one per segment. For an ad block
         * whose discs last 15 and 20 seconds, it returns {15, 20}.
         */
        public double[] getBlockSegmentDurations() {
            if ((type == SegmentType.AD) && (disc != null) && (disc.get() != null)) {
                ArrayList<Double> segmentDurations = disc.get().block.get().getSegmentDurations();

                double[] result = new double[segmentDurations.size()];

                for (int i = 0; i < segmentDurations.size(); i++) {
                    result[i] = segmentDurations.get(i);
                }

                return result;
            }

            return new double[]{};
        }

        public double getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            return "Seg: " + duration + " " + type;
        }
    }

    /**
     * A run of segments between discontinuities; it takes its type from the first segment added.
     */
    class Disc {
        private ArrayList<Segment> segments = new ArrayList<Segment>();
        private SegmentType type = SegmentType.UNKNOWN;
        private int index = 0; // Index in block
        private WeakReference<Block> block;
        private double contentStart;
        private double totalStart;
        private JSONArray trackingData;
        private String adId;

        public Disc() {
        }

        /**
         * Cue attributes come from the first segment only. Returns null for an empty disc or when
         * that segment had no cue tag.
         */
        public Map<String, String> getAttributes() {
            if (segments.size() == 0) return null;

            return segments.get(0).attributes;
        }

        public void addSegment(Segment s) {
            s.index = segments.size();
            s.disc = new WeakReference<>(this);
            segments.add(s);
            // A mismatch is only logged, and the disc keeps its first type.
            if (type == SegmentType.UNKNOWN) {
                type = s.type;
            } else if (type != s.type) {
                log(TAG, "Adding segment of type " + s.type + " to a disc. of type " + s.type);
            }
        }

        public void assignTimes(double contentStart, double totalStart) {
            this.totalStart = totalStart;
            this.contentStart = contentStart;
        }

        public double getDuration() {
            double result = 0;
            for (Segment s : segments) {
                result += s.getDuration();
            }

            return result;
        }

        public SegmentType getType() {
            return type;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            return json;
        }

        public int getSegmentCount() {
            return segments.size();
        }

        public String describe() {
            StringBuffer sb = new StringBuffer();

            for (Segment s : segments) {
                sb.append("\t\t" + s + "\n");
            }

            return sb.toString();
        }

        public double getContentStart() {
            return contentStart;
        }

        public double getTotalStart() {
            return totalStart;
        }
    }

    /**
     * A run of discs of one type. totalStart stays -1 until assignTimes runs.
     */
    class Block {

        private double totalStart = -1.f;
        private double contentStart = 0.f;

        private JSONArray trackingData;

        private boolean hasCue;

        private ArrayList<Disc> discs = new ArrayList<Disc>();
        private SegmentType type = SegmentType.UNKNOWN;
        private int sequence;
        private int index;

        private double declaredDuration;

        /**
         * Sums the disc durations, so it can differ from declaredDuration, which parseAdInfo takes
         * from the cue range.
         */
        public double getDuration() {
            double result = 0;
            for (Disc d : discs) {
                result += d.getDuration();
            }

            return result;
        }

        public double getTotalStart() {
            return totalStart;
        }

        public double getContentStart() {
            return contentStart;
        }

        /**
         * Returns null past the end, but a negative index still throws from ArrayList.get.
         */
        public Disc getDisc(int i) {
            if (i >= discs.size()) {
                return null;
            }

            return discs.get(i);
        }

        public void setHasCue(boolean val) {
            hasCue = val;
        }

        public boolean getHasCue() {
            return hasCue;
        }

        /**
         * One entry per disc, each the sum of that disc's segments.
         */
        public ArrayList<Double> getSegmentDurations() {
            ArrayList<Double> result = new ArrayList<>();

            for (Disc d : discs) {
                result.add(d.getDuration());
            }

            return result;
        }

        public SegmentType getType() {
            return type;
        }

        public int getSequence() {
            return sequence;
        }

        /**
         * Sets the disc's position and weak parent link before adding it. The block takes its type
         * from its first disc, and a later mismatch is only logged.
         */
        public void addDisc(Disc d) {
            d.index = discs.size();
            d.block = new WeakReference<>(this);
            discs.add(d);
            if (type == SegmentType.UNKNOWN) {
                type = d.type;
            } else if (type != d.type) {
                log(TAG, "Adding segment of type " + d.type + " to a disc. of type " + d.type);
            }
        }

        public int getDiscCount() {
            return discs.size();
        }

        public String describe() {
            StringBuffer sb = new StringBuffer();

            for (Disc d : discs) {
                String totalStart = String.format("%.2f", d.totalStart);
                String contentStart = String.format("%.2f", d.contentStart);
                String duration = String.format("%.2f", d.getDuration());
                sb.append("\t Disc: " + d.index + " t:" + d.type + " n:" + d.getSegmentCount() + "\t" + totalStart + "/" + contentStart + "(" + duration + ") ===\n");
            }

            return sb.toString();

        }

        /**
         * The block starts at the given offsets. After that, each disc's duration moves the
         * running total, and moves the running content offset only for CONTENT discs.
         */
        protected void assignTimes(double totalStart, double contentStart) {
            // Assign start times to this block and each of its discs
            this.contentStart = contentStart;
            this.totalStart = totalStart;

            for (Disc b : discs) {
                b.assignTimes(totalStart, contentStart);

                double duration = b.getDuration();
                if (b.type == SegmentType.CONTENT) {
                    contentStart += duration;
                }

                totalStart += duration;
            }

        }
    }

}
