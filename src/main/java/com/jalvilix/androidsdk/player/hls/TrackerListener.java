/*
 * Callbacks StreamTracker raises while playback moves through a timeline's blocks and chapters: ad
 * breaks and ad markers, block and chapter entry and exit, chapter data, content duration,
 * progress and seek targets, delivered in the order updatePlayhead and seekTo produce them.
 */
package com.jalvilix.androidsdk.player.hls;

import java.util.Map;

import org.json.JSONObject;

public interface TrackerListener {
    void onAdBreak(int block, int disc, double duration, double[] segmentDurations, String type);

    void onAdMarkers(double[] starts, double[] percents);

    void onBlockSkip(int block, boolean endOfPlayback);

    void onBlockStart(int block, double duration, double contentStart);

    void onBlockEnd();

    void onChapterLeave(int chapter);

    void onChapterStart(Map<String, String> attr, int block, int disc, double contentStart, double duration, String type, double[] segmentDurations, int startChapterIndex, double startChapterDuration);

    void onChapterData(int chapter, double duration, JSONObject attr);

    void onDuration(double duration);

    void onProgress(double time, double duration, double playhead, int block, int chapter);

    void onSeek(double time, int blockIndex, int chapterIndex);

}
