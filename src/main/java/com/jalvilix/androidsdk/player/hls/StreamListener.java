/*
 * Lets a class that writes only the abstract player-named methods receive the tracker's callbacks,
 * because the default methods below fulfil TrackerListener by forwarding. The names cross over:
 * the tracker's chapter-start and chapter-data calls become ad calls, while its block start and
 * block skip become chapter calls. If an implementer overrides one of the defaults, that call
 * stops forwarding, and the matching player method no longer fires for it.
 */
package com.jalvilix.androidsdk.player.hls;

import java.util.Map;

import org.json.JSONObject;

/**
 * The player's view of the stream tracker callbacks: the same calls as TrackerListener, in the
 * same order and with the same arguments, under the player's names.
 */
public interface StreamListener extends TrackerListener {
    void onDurationUpdated(double duration);

    /**
     * Gets onChapterStart's nine arguments by position. The tracker's block, disc and contentStart
     * arrive as adIndex, numAds and position.
     */
    void onVastAdStarted(Map<String, String> attrs, int adIndex, int numAds, double position, double podDuration,
                         String type, double[] durations, int adIdx, double duration);

    void onAdPodStarted(int index, int numAds, double podDuration, double[] durations, String type);

    void onAdStarted(int index, double duration, JSONObject metadata);

    void onAdEnded(int index);

    void onAdPodEnded();

    void onChapterStarted(int index, double duration, double offset);

    void onChapterEnded(int block, boolean isGraceful);

    void onSeekRequired(double position, int fromChapter, int toChapter);

    /**
     * Reached through onAdMarkers, whose second array the tracker calls percents; here it is named
     * lengths.
     */
    void onAdListReady(double[] positions, double[] lengths);

    /**
     * Reached through onProgress: position is the tracker's time, and originalPosition is its
     * playhead.
     */
    void onPlayheadUpdate(double position, double totalDuration, double originalPosition, int blockIndex, int adIndex);

    default void onDuration(double duration) {
        onDurationUpdated(duration);
    }

    default void onChapterStart(Map<String, String> attr, int block, int disc, double contentStart, double duration,
                                String type, double[] segmentDurations, int startChapterIndex, double startChapterDuration) {
        onVastAdStarted(attr, block, disc, contentStart, duration, type, segmentDurations, startChapterIndex, startChapterDuration);
    }

    default void onAdBreak(int block, int disc, double duration, double[] segmentDurations, String type) {
        onAdPodStarted(block, disc, duration, segmentDurations, type);
    }

    default void onChapterData(int chapter, double duration, JSONObject attr) {
        onAdStarted(chapter, duration, attr);
    }

    default void onChapterLeave(int chapter) {
        onAdEnded(chapter);
    }

    default void onBlockEnd() {
        onAdPodEnded();
    }

    default void onBlockStart(int block, double duration, double contentStart) {
        onChapterStarted(block, duration, contentStart);
    }

    /**
     * The tracker's endOfPlayback flag arrives in onChapterEnded as isGraceful.
     */
    default void onBlockSkip(int block, boolean endOfPlayback) {
        onChapterEnded(block, endOfPlayback);
    }

    /**
     * blockIndex maps to fromChapter, and chapterIndex maps to toChapter.
     */
    default void onSeek(double time, int blockIndex, int chapterIndex) {
        onSeekRequired(time, blockIndex, chapterIndex);
    }

    default void onAdMarkers(double[] starts, double[] percents) {
        onAdListReady(starts, percents);
    }

    default void onProgress(double time, double duration, double playhead, int block, int chapter) {
        onPlayheadUpdate(time, duration, playhead, block, chapter);
    }
}
