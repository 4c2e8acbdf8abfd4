/*
 * Maps a player's playhead onto an HLS playlist timeline of content and ad blocks, each split into
 * chapters, and turns its movement into TrackerListener callbacks. updatePlayhead drives it:
 * findPosition resolves the playhead to a block and chapter, and block, ad-break, chapter and
 * progress changes are reported against currentBlock and currentChapter kept from the previous
 * call. seekTo converts a requested total time with findSeekPoint; a forward seek past an
 * unwatched ad first goes to that ad and parks the target in pendingSeek, which updatePlayhead
 * issues once playback leaves the ad. An ad counts as watched once its cue flag is set, which also
 * drops it from the ad markers. graceTime is public and only reset to zero here; it gates seeks
 * and ad breaks against the configured grace period.
 */
package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class StreamTracker {
    private static final String TAG = "StreamTracker";
    /**
     * Parsed playlist whose blocks and their chapters (Disc objects) supply every start time and
     * duration the tracker compares against.
     */
    private M3u8Parser.Playlist timeline;
    private TrackerListener listener;
    /**
     * Index of the block and chapter last reported to the listener; -1 means none, and both being
     * -1 marks the first updatePlayhead call, which sends ad markers and duration.
     */
    private int currentBlock;
    private int currentChapter;
    /**
     * Last time passed to updatePlayhead; seekTo resolves it with findPosition to learn which
     * block a seek starts from.
     */
    private double playhead;

    /**
     * True from a seekTo call until the next updatePlayhead finishes its block-change handling, so
     * onBlockSkip can tell a seek from natural playback.
     */
    private boolean userSeeking;

    /**
     * While this is at or below the configured grace period, seeks go straight to their target
     * and, with applyGracePeriodtoNaturalPlayback, ads after block 0 are jumped instead of
     * announced.
     */
    public long graceTime;
    /** Seconds of content actually played (counted by VideoSession from the playhead). */
    public long playedSeconds;
    /**
     * Target chapter time and block of a forward seek held back while an ad plays; -1 when none is
     * pending.
     */
    private double pendingSeek;
    private int pendingSeekBlock;

    /**
     * Ad block a forward seek was redirected to; while set, further seeks are refused, and it is
     * cleared when playback leaves an ad block.
     */
    private M3u8Parser.Block pendingAdBlock;

    // Set the timeline with which the tracker will be working and the
    // listener that receives its callbacks.
    public StreamTracker(M3u8Parser.Playlist timeline, TrackerListener listener) {
        this.timeline = timeline;
        this.listener = listener;
        reset();
    }

    private void reset() {
        graceTime = 0;
        currentBlock = -1;
        currentChapter = -1;
        pendingSeek = -1;
        pendingSeekBlock = -1;
        userSeeking = false;
        pendingAdBlock = null;
    }

    public double getDuration() {
        return timeline.getContentDuration();
    }

    // Seek to a new timestamp. We assume here this is for TOTAL time. A seek
    // that crosses an unwatched ad block is redirected to the start of that ad
    // and the requested target is sought once the ad has ended. The block
    // callbacks will only trigger when the playhead time advances.

    public boolean seekTo(double time) {
        // Set before any early return, so even a refused seek makes the next block change count as
        // a seek in onBlockSkip.
        userSeeking = true;

        if (listener == null) {
            AnvtLog.e(TAG, "Seek request received but the application is gone.");
            return false;
        }


        // Only one ad redirect at a time; a second forward seek would otherwise overwrite the
        // target parked in pendingSeek.
        if (pendingAdBlock != null && pendingAdBlock.getType() == M3u8Parser.SegmentType.AD) {
            AnvtLog.e(TAG, "Already seeked to ad block");

            return false;
        }

        // The target comes from total time; the start comes from the coarse findPosition, which
        // never returns null, so a null here can only come from findSeekPoint.
        SeekPoint totalPoint = findSeekPoint(time);
        SeekPoint chapterPoint = findPosition(playhead, false);

        if (totalPoint == null || chapterPoint == null) {
            return false;
        }


        AnvtLog.d(TAG, "Seek from " + chapterPoint);
        AnvtLog.d(TAG, "Seek to " + totalPoint);

        double fromTime = chapterPoint.time;
        int fromBlock = chapterPoint.blockIndex;

        double seekTime = totalPoint.chapterTime;
        double toTime = totalPoint.time;
        int toBlock = totalPoint.blockIndex;

        M3u8Parser.Block block = timeline.getBlock(fromBlock);

        if (block == null) {
            AnvtLog.e(TAG, "Unable to determine current block: " + fromBlock);
            return false;
        }

        // Seeking away from an ad block is refused, keeping playback in the ad.
        if (block.getType() == M3u8Parser.SegmentType.AD) {
            AnvtLog.e(TAG, "Unable to seek during ad block");
            return false;
        }

        boolean canSeekOn = true;

        // Within the grace period the seek bypasses the ad search below and goes straight to the
        // target.
        if (graceTime <= JalvilixConfig.getInstance().video.gracePeriod) {
            AnvtLog.i(TAG, "Seeking during grace period.");
            canSeekOn = false;
        }


        // Backward seeks also bypass the ad search; false tells the caller no ad redirect
        // happened.
        if (toTime < fromTime || !canSeekOn) {

            listener.onSeek(seekTime, fromBlock, toBlock);
            return false;
        }

        // Seeking forward: find the last unwatched ad block between the
        // current and the target block.

        pendingAdBlock = null;

        // Walks from the target block back toward the current one, so the unwatched ad nearest the
        // target wins; from block 0 to block 5 with unwatched ads at 2 and 4, playback goes to
        // block 4's total start and block 5's chapter time waits in pendingSeek.
        for (int b = toBlock; b > fromBlock; b--) {
            M3u8Parser.Block adBlock = timeline.getBlock(b);


            if (adBlock != null && !adBlock.getHasCue() && adBlock.getType() == M3u8Parser.SegmentType.AD) {

                pendingAdBlock = adBlock;
                break;
            }
        }


        // The only path returning true: the seek was redirected to an ad.
        if (pendingAdBlock != null) {
            AnvtLog.i(TAG, "Ad found. Seeking to ad");
            pendingSeek = seekTime;
            pendingSeekBlock = toBlock;
            listener.onSeek(pendingAdBlock.getTotalStart(), fromBlock, toBlock);
            return true;

        } else {
            listener.onSeek(seekTime, fromBlock, toBlock);
        }


        return false;
    }

    // As the playhead updates, the tracker determines the current block and
    // chapter and reports block and chapter changes as well as progress.
    // Block and Chapter callbacks are created separately so that these
    // callbacks are fairly independent.
    public void updatePlayhead(double chapterTime) {
        this.playhead = chapterTime;

        if (listener == null) {
            logError(TAG, "Player is not set!");
            return;
        }

        // First update since construction: ad markers and content duration go out before any block
        // callback.
        if (currentBlock == -1 && currentChapter == -1) {
            reportAdMarkers();
            listener.onDuration(timeline.getContentDuration());
        }

        // Fine lookup returns null within 0.2 s of the next block's start, so an update on a block
        // border reports nothing, not even progress.
        SeekPoint point = findPosition(chapterTime, true);

        if (point == null) {
            AnvtLog.d(TAG, "border, don't compute.");
            return;
        }

        // Block callbacks

        int blockIndex = point.blockIndex;
        int chapterIndex = point.chapterIndex;

        // A block change first closes the old block, with callbacks chosen by its type, then opens
        // the new one.
        if (blockIndex != currentBlock) {
            // Handle the case where this is not the first block
            if (currentBlock != -1) {
                M3u8Parser.Block block = timeline.getBlock(currentBlock);


                if (block.getType() != M3u8Parser.SegmentType.AD) {

                    // Leaving a content block; the flag is true only when no seek happened since
                    // the previous update.
                    listener.onBlockSkip(block.getSequence(), !(userSeeking));

                } else {
                    // tell the chapter is over

                    listener.onChapterLeave(currentChapter);


                    // tell the block is over
                    listener.onBlockEnd();
                    pendingAdBlock = null;

                    // Leaving the preroll always restarts the grace period; leaving a later ad
                    // does so only when the config asks.
                    if (currentBlock == 0 ||
                            JalvilixConfig.getInstance().video.resetGracePeriodForMidrolls) {
                        graceTime = 0;
                    }

                    // Marking the ad watched keeps it out of later ad breaks, seek redirects and
                    // the markers re-sent just below.
                    block.setHasCue(true);

                    reportAdMarkers();

                    // The seek that seekTo held back is issued now that the ad is over, with its
                    // original target block.
                    if (pendingSeek != -1) {
                        int toBlock = pendingSeekBlock;
                        double seekTime = pendingSeek;
                        pendingSeek = -1;
                        pendingSeekBlock = -1;
                        listener.onSeek(seekTime, currentBlock, toBlock);
                    }
                }
            }

            // and report the new state
            M3u8Parser.Block block = timeline.getBlock(blockIndex);

            if (block.getType() == M3u8Parser.SegmentType.AD) {

                // skipAd true means the ad break is announced; under
                // applyGracePeriodtoNaturalPlayback it stays true only for block 0 or once
                // graceTime exceeds the grace period.
                long gracePeriod = (long) JalvilixConfig.getInstance().video.gracePeriod;
                boolean skipAd = true;

                if (JalvilixConfig.getInstance().video.applyGracePeriodtoNaturalPlayback) {
                    skipAd = (blockIndex == 0) || (this.graceTime > gracePeriod);
                    if (!skipAd) {
                        AnvtLog.i(TAG, "Skipping block " + block.getType() + " " + block.getSequence());
                    }
                }

                if (!block.getHasCue() && skipAd) {

                    int sequence = block.getSequence();
                    int discontinuityCount = block.getDiscCount();
                    double duration = block.getDuration();
                    ArrayList<Double> segDurations = block.getSegmentDurations();
                    double[] segmentDurations = new double[segDurations.size()];
                    for (int i = 0; i < segmentDurations.length; i++)
                        segmentDurations[i] = segDurations.get(i);
                    // Ad type by position: block 0 is "preroll", the last block "postroll", any
                    // other "midRoll"; with four blocks, index 3 is postroll.
                    String adType = "midRoll";
                    if (blockIndex == 0)
                        adType = "preroll";
                    else if (blockIndex == timeline.getBlockCount() - 1)
                        adType = "postroll";

                    listener.onAdBreak(sequence, discontinuityCount, duration, segmentDurations, adType);
                } else {
                    // A watched ad, or one passed over in the grace period, is jumped by seeking
                    // to the next block's total start, and currentBlock becomes that next block.
                    blockIndex += 1;

                    if (blockIndex > timeline.getBlockCount()) {
                        return;
                    } else if (blockIndex == timeline.getBlockCount()) {
                        // The ad was the last block, so the seek goes to its end and progress is
                        // reported as complete; returning here leaves currentBlock unchanged.
                        int last_index = blockIndex - 1;
                        double lastBlockEndTime = timeline.getBlock(last_index).getTotalStart() + timeline.getBlock(last_index).getDuration();
                        listener.onSeek(lastBlockEndTime, last_index, last_index);
                        //since we have already played the last content segment, complete the progress for this block
                        listener.onProgress(timeline.getContentDuration(), timeline.getContentDuration(), chapterTime, last_index, chapterIndex);
                        return;
                    } else {
                        double nextBlockTime = timeline.getBlock(blockIndex).getTotalStart();
                        listener.onSeek(nextBlockTime, blockIndex, blockIndex);

                    }

                    AnvtLog.i(TAG, "Ad has been watched or natural playback during grace period.");
                }
            } else {
                int sequence = block.getSequence();
                double duration = block.getDuration();
                // Content block: reports its sequence, duration and content start.
                listener.onBlockStart(sequence, duration, block.getContentStart());
            }

            currentBlock = blockIndex;
            // Resetting the chapter forces chapter callbacks for the new block in this same call.
            currentChapter = -1;
        }

        // Cleared after block handling, so the seek flag covers only the first block change after
        // a seek.
        userSeeking = false;

        M3u8Parser.Block block = timeline.getBlock(blockIndex);

        // Chapter callbacks

        if (currentChapter != chapterIndex) {
            // Handle the case where this is not the first chapter.
            if (currentChapter != -1) {
                M3u8Parser.Disc chapter = block.getDisc(currentChapter);

                // Inside a block, only ad chapters get a leave callback when the chapter changes.
                if (chapter != null && chapter.getType() == M3u8Parser.SegmentType.AD) {
                    listener.onChapterLeave(currentChapter);
                }
            }

            // and report the new state
            currentChapter = chapterIndex;
            M3u8Parser.Disc chapter = block.getDisc(chapterIndex);
            // A missing chapter ends the update without a progress report.
            if (chapter == null) return;

            // Chapter attributes trigger onChapterStart with the block's position data and an ad
            // type chosen as for ad breaks.
            if (chapter.getAttributes() != null) {

                int sequence = block.getSequence();
                int discontinuityCount = block.getDiscCount();
                double contentStart = block.getContentStart();
                double duration = block.getDuration();

                String adType = "midRoll";
                if (blockIndex == 0)
                    adType = "preroll";
                else if (blockIndex == timeline.getBlockCount() - 1)
                    adType = "postroll";

                ArrayList<Double> segDurations = block.getSegmentDurations();
                double[] segmentDurations = new double[segDurations.size()];
                for (int i = 0; i < segmentDurations.length; i++)
                    segmentDurations[i] = segDurations.get(i);

                listener.onChapterStart(chapter.getAttributes(), sequence, discontinuityCount,
                        contentStart, duration, adType,
                        segmentDurations, chapterIndex, chapter.getDuration());


            }

            // Chapter JSON reaches the listener only inside ad blocks.
            JSONObject data = chapter.toJson();

            if (data != null) {
                if (block.getType() == M3u8Parser.SegmentType.AD) {
                    listener.onChapterData(chapterIndex, chapter.getDuration(), data);
                }
            }


        }

        // Chapter progress (playback time) callback
        listener.onProgress(point.time, timeline.getContentDuration(), chapterTime, blockIndex, chapterIndex);
    }

    /**
     * Sends one marker per unwatched ad block: its content start, and that start as a percentage
     * of content duration; 600 s of content with an ad at content start 150 gives marker 150 and
     * 25.
     */
    private void reportAdMarkers() {
        if (listener == null) {
            AnvtLog.e(TAG, "Seek request received but the application is gone.");

            return;

        }

        int blockCount = timeline.getBlockCount();
        int adIndex = 0;
        ArrayList<Integer> adBlocks = new ArrayList<Integer>();
        for (int i = 0; i < blockCount; i++) {
            M3u8Parser.Block block = timeline.getBlock(i);
            if (block.getType() == M3u8Parser.SegmentType.AD && !block.getHasCue()) {
                adBlocks.add(i);
            }
        }

        double[] adMarkers = new double[adBlocks.size()];
        double[] adMarkerWidths = new double[adBlocks.size()];


        double duration = timeline.getContentDuration();
        for (int j : adBlocks) {
            adMarkers[adIndex] = timeline.getBlock(j).getContentStart();
            double width = adMarkers[adIndex] / duration * 100;
            adMarkerWidths[adIndex] = width;

            adIndex++;
        }

        listener.onAdMarkers(adMarkers, adMarkerWidths);
    }

    private void logError(String tag, String error) {
        System.err.println(tag + " " + error);
    }

    /**
     * Resolves a player time to block, chapter and total time; blocks are matched by total start,
     * chapters by content start, and fine mode alone returns null near a block border while coarse
     * mode also steps past ad blocks, never past the last block.
     */
    private SeekPoint findPosition(double time, boolean fine) {
        SeekPoint point = new SeekPoint();
        point.chapterTime = time;

        // Figure out the block

        int blockIndex;
        if (fine) {
            // With block total starts 0, 30 and 330, time 100 gives block 1, since block 2 starts
            // after 100.
            for (blockIndex = 0; blockIndex < timeline.getBlockCount() - 1; blockIndex++) {
                if (timeline.getBlock(blockIndex + 1).getTotalStart() < time) {
                    continue;
                }
                break;
            }
        } else {
            // move past blocks that start before the time, and past ad blocks but not the last block
            for (blockIndex = 0; blockIndex < timeline.getBlockCount() - 1
                    && (timeline.getBlock(blockIndex + 1).getTotalStart() < time
                    || timeline.getBlock(blockIndex).getType() == M3u8Parser.SegmentType.AD); blockIndex++) {
            }
        }

        // Within 0.2 s on either side of the next block's start, as time 329.9 against 330, the
        // point is left undecided and null is returned.
        if (fine && blockIndex < (timeline.getBlockCount() - 1)) {


            //border
            if (Math.abs(timeline.getBlock(blockIndex + 1).getTotalStart() - time) < 0.2) {

                return null;
            }
        }

        point.blockIndex = blockIndex;

        // Figure out the chapter

        M3u8Parser.Block block = timeline.getBlock(blockIndex);
        int chapterIndex;
        for (chapterIndex = 0; chapterIndex < block.getDiscCount() - 1; chapterIndex++) {
            if (block.getDisc(chapterIndex + 1).getContentStart() < time) {
                continue;
            }
            break;
        }

        point.chapterIndex = chapterIndex;

        // and last we need to calculate the total time from chapter and chapter
        // absolute time
        M3u8Parser.Disc chapter = block.getDisc(chapterIndex);
        double chapterTotalStartTime = chapter.getTotalStart();
        // Inside an ad the total time stays at the chapter's total start; in content it adds the
        // offset into the chapter, so content start 120, total start 150 and time 130 give 160.
        point.time = block.getType() == M3u8Parser.SegmentType.AD ?
                chapterTotalStartTime :
                chapterTotalStartTime + (time - chapter.getContentStart());

        return point;
    }

    // Converts a total time to a seek point with the block, chapter and
    // chapter time it falls into.

    private SeekPoint findSeekPoint(double totalTime) {
        // Limit seek to 3 seconds before the end of content.

        if (totalTime > timeline.getContentDuration() - 3) {
            // With 600 s of content, a request for 599 becomes 597.
            totalTime = timeline.getContentDuration() - 3;
        }

        SeekPoint point = new SeekPoint();
        point.time = totalTime;

        // Figure out the block; ads cant be seeked to
        int blockIndex;
        // Advances while the next block's content start lies before the target, and past any ad
        // block, so a target inside an ad resolves to a later block.
        for (blockIndex = 0; (blockIndex < timeline.getBlockCount() - 1
                && timeline.getBlock(blockIndex + 1).getContentStart() < totalTime)
                || timeline.getBlock(blockIndex).getType() == M3u8Parser.SegmentType.AD; blockIndex++) {
        }

        point.blockIndex = blockIndex;

        // Figure out the chapter
        M3u8Parser.Block block = timeline.getBlock(blockIndex);
        int chapterIndex;
        for (chapterIndex = 0; chapterIndex < block.getDiscCount() - 1; chapterIndex++) {
            // Chapters are matched by total start here, the reverse of findPosition.
            if (block.getDisc(chapterIndex + 1).getTotalStart() < totalTime) {
                continue;
            }
            break;
        }

        point.chapterIndex = chapterIndex;

        // and last we need to calculate the chapter's absolute time
        M3u8Parser.Disc chapter = block.getDisc(chapterIndex);
        if (chapter == null) {
            AnvtLog.e(TAG, "Unable to find chapter. ");
            return null;
        }

        // In content the chapter time is the chapter's content start plus the offset into it:
        // total 500 in a chapter with total start 450 and content start 400 gives 450; in an ad it
        // is the content start.
        point.chapterTime = block.getType() == M3u8Parser.SegmentType.AD ?
                chapter.getContentStart() :
                chapter.getContentStart() + (totalTime - chapter.getTotalStart());

        return point;
    }

    /**
     * Result of both lookups: time lies on the total timeline, chapterTime on the player's time.
     */
    class SeekPoint {
        double chapterTime;
        int chapterIndex;
        double duration;

        int blockIndex;
        double time;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%.2f/%.2f blck:%d disc:%d (%.2f)",
                    time, chapterTime, blockIndex, chapterIndex, duration);
        }
    }

}
