/*
 * Buffers timestamped metadata, broadcast ad markers and caption events that arrive as internal
 * events, and releases each one when the playhead reaches its time. onInternalEvent wraps each
 * incoming bundle in a TimedEvent and appends it to metadataEvents or captionEvents; each list is
 * guarded by synchronizing on the list itself. On each playhead video event, onVideoEvent passes
 * one timestamp to dispatchMetadata, which removes and publishes due events, and then to
 * dispatchCaptions, which publishes due 608 bytes and joins active TTML cues into one caption.
 * Once a 608 caption is accepted, TTML cues are dropped until release resets that state, unless
 * external captions are active.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.util.ArrayList;

public class TimedMetadataProcessor
        extends PlayerBase
        implements JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener
{
    static final private String TAG = "at";

    /**
     * Set by the first accepted 608 event; while true and external captions are off, addTTMLEvent
     * rejects every TTML cue, and only release sets it back to false.
     */
    private boolean cc608Started = false;
    /**
     * Last TTML text published; new text is compared with it case-insensitively, so identical text
     * found on every playhead tick is published only once.
     */
    private String lastCaptionText = null;
    /**
     * Dispatch reads only the head, so events are expected in non-decreasing time;
     * addMetadataEvent empties the list when a new event is earlier than the head.
     */
    private final ArrayList<TimedEvent> metadataEvents = new ArrayList<>();
    /**
     * Holds both 608 and TTML events; shared between the adding path and the playhead dispatch
     * path.
     */
    private final ArrayList<TimedEvent> captionEvents = new ArrayList<>();

    // Present only as super class
    protected TimedMetadataProcessor()
    {
        super();
    }

    /**
     * Pops and publishes each head event whose time is at or before timeStamp, stopping at the
     * first later one; with events at 100, 200 and 300 and timeStamp 250, the first two are
     * published and 300 stays queued.
     */
    private void dispatchMetadata(final long timeStamp)
    {
        while (true)
        {
            TimedEvent peeked;
            TimedEvent.MetadataType mdType;

            // Peek and removal share one locked block, so the head cannot change between the check
            // and the removal; publishing runs after the lock is released.
            synchronized (metadataEvents)
            {
                peeked = metadataEvents.size() <= 0 ? null : metadataEvents.get(0);
                if (peeked == null || !(timeStamp >= peeked.getTime()))
                {
                    break;
                }

                peeked = metadataEvents.remove(0);
            }

            mdType = peeked.getType();

            if (mdType == TimedEvent.MetadataType.EVENT_METADATA)
            {
                JalvilixSDK.publishInternalEvent(InternalEvent.EVENT_NEW_METADATA, peeked.getBundle());
            }
            else if (mdType == TimedEvent.MetadataType.EVENT_AD)
            {
                // AdPod started
                Bundle bundlePod = new Bundle();
                // An in-stream ad is reported as a pod holding one ad: the pod duration and the ad
                // duration both come from the event's dur, and pod start is published before ad
                // start.
                bundlePod.putInt("podDur", peeked.getInteger("dur"));
                bundlePod.putInt("numAds", 1);
                bundlePod.putBoolean("isInStream", true);

                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, bundlePod);

                // Ad begin
                Bundle bundleAd = new Bundle();
                bundleAd.putInt("seq", 1);
                bundleAd.putInt("dur", peeked.getInteger("dur"));
                bundleAd.putInt("podDur", peeked.getInteger("dur"));
                bundleAd.putInt("numAds", 1);
                bundleAd.putBoolean("isInStream", true);

                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, bundleAd);
            }
            else if (mdType == TimedEvent.MetadataType.EVENT_AD_FINISHED)
            {
                // Content begin
                Bundle bundleCt = new Bundle();
                // A return-from-ad marker publishes content start with an empty bundle.
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bundleCt);
            }

        }
    }

    /**
     * Walks captionEvents by index. A due 608 event is published and removed, so the index stays
     * put. A due TTML cue stays in the list and the index advances, so TTML cues are rescanned on
     * every tick. After the scan, the active TTML lines are joined with newlines and published
     * once if they differ from lastCaptionText.
     */
    private void dispatchCaptions(final long timeStamp, boolean isVOD, boolean isAD)
    {
        String textFor608 = "";
        int index = 0;

        while (true)
        {
            final TimedEvent timedEvent;
            final Bundle bundleFor608;
            final TimedEvent.MetadataType type;
            long position;

            synchronized (captionEvents)
            {
                timedEvent = captionEvents.size() <= index ? null : captionEvents.get(index);
                long offset = 0;

                if (JalvilixConfig.getInstance().ui.isExternalCCActive)
                {
                    // The configured offset is multiplied by 1000 and added to the playhead, so
                    // captions become due earlier; an offset of 1.5 becomes 1500, making a cue
                    // timed 10000 due at timeStamp 8500.
                    offset = (long) (JalvilixConfig.getInstance().ui.externalCCDisplayOffset * 1000.0);
                }

                position = timeStamp + offset;

                // The first event not yet due ends the scan, so events behind it are not examined
                // on this tick.
                if (timedEvent == null || position < timedEvent.getTime())
                {
                    break;
                }
            }

            type = timedEvent.getType();

            if (type == TimedEvent.MetadataType.EVENT_608)
            {
                bundleFor608 = new Bundle();
                bundleFor608.putByteArray("caption", timedEvent.getBundle().getByteArray("metadata"));
                bundleFor608.putLong("time", timedEvent.getTime());
                bundleFor608.putBoolean("is608", true);
                JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX, bundleFor608);
                synchronized (captionEvents)
                {
                    // The lock was released while publishing, so the list may have been cleared
                    // meanwhile; the size check avoids removing from an emptied list.
                    if (captionEvents.size() > index)
                    {
                        captionEvents.remove(index);
                    }
                }
            }
            else if (type == TimedEvent.MetadataType.EVENT_TTML)
            {
                // TTML text is only collected for VOD content outside of ads
                if (!isVOD || isAD)
                {
                    // Breaking here ends the whole scan for this tick, so events queued after this
                    // cue are not dispatched either.
                    break;
                }

                long endTimeStamp = timedEvent.getBundle().getLong("endTime");

                // Only cues still running at position contribute; a cue from 1000 to 3000 adds its
                // text at position 2000 but not at 3000.
                if (endTimeStamp > position)
                {
                    textFor608 += timedEvent.getBundle().getString("text") + "\n";
                }

                index++;
            }
        }

        // When no cue is active, nothing is published and lastCaptionText is kept, so the same
        // text becoming active later is not sent again.
        if (textFor608.length() > 0)
        {
            Bundle captionBundle = new Bundle();

            // We don't need the very last new line character
            textFor608 = textFor608.substring(0, textFor608.length() - 1);

            // Only publish when the captions differ from the previous ones.
            if ((null == lastCaptionText)
                    || (null != lastCaptionText && !lastCaptionText.equalsIgnoreCase(textFor608)))
            {
                lastCaptionText = textFor608;
                captionBundle.putString("caption", textFor608);
                captionBundle.putBoolean("is608", false);
                JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX, captionBundle);
            }
        }
    }

    /**
     * Ignored while external captions are active. The first accepted 608 event empties the caption
     * buffer, including TTML cues, and requests a textbox clear. After that, an event earlier than
     * the buffer head empties the buffer before the event is appended.
     */
    private void addCC608Event(final TimedEvent timedEvent)
    {
        if (JalvilixConfig.getInstance().ui.isExternalCCActive)
        {
            return;
        }

        if (cc608Started == false)
        {
            synchronized (captionEvents)
            {
                clearCaptions();
            }
        }

        cc608Started = true;

        synchronized (captionEvents)
        {
            try
            {
                if (captionEvents.size() > 0 && captionEvents.get(0).getTime() > timedEvent.getTime())
                {
                    // Clear older buffer than new timedEvent.
                    clearCaptions();
                }
            }
            catch (NullPointerException e)
            {
                // Only logged; the event is still appended below.
                AnvtLog.d(TAG, "addCC608Data: buffer" + captionEvents.get(0) + " timedEvent" + timedEvent);
            }

            captionEvents.add(timedEvent);
        }
    }

    private void addTTMLEvent(final TimedEvent timedEvent)
    {
        // Once 608 captions have started, TTML is ignored unless external captions are active
        if (!JalvilixConfig.getInstance().ui.isExternalCCActive && cc608Started)
        {
            return;
        }

        synchronized (captionEvents)
        {
            // TTML cues are appended with no ordering check, so their arrival order is their
            // dispatch order.
            captionEvents.add(timedEvent);
        }
    }

    private void addMetadataEvent(final TimedEvent timedEvent)
    {
        synchronized (metadataEvents)
        {
            // Compares with the head, not the last element; with the head at 500, a new event at
            // 200 leaves only the new event in the list.
            if (metadataEvents.size() > 0 && metadataEvents.get(0).getTime() > timedEvent.getTime())
            {
                clearMetadataEvents();
            }

            metadataEvents.add(timedEvent);
        }
    }

    private void clearMetadataEvents()
    {
        synchronized (metadataEvents)
        {
            metadataEvents.clear();
        }
    }

    private void clearCaptions()
    {
        synchronized (captionEvents)
        {
            // The clear request below is published after the list lock is released; callers that
            // already hold this lock re-enter it, since Java monitors are reentrant.
            captionEvents.clear();
        }

        JalvilixSDK.publishInternalEvent(InternalEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    @Override
    protected synchronized void close()
    {
        // release is called before super.close; release returns without clearing whenever isClosed
        // is already true.
        release();
        super.close();
    }

    @Override
    protected void release()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        // Resetting the flag lets TTML cues be accepted again.
        cc608Started = false;
        clearMetadataEvents();
        clearCaptions();
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle extra)
    {
        if (isClosed())
        {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED)
        {
            clearMetadataEvents();
        }
        else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED)
        {
            clearCaptions();
        }
        else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD)
        {
            // On playhead events, extra must be present because it is read without a null check.
            boolean isVOD = extra.getBoolean("curIsVod");
            boolean isAD = extra.getBoolean("curIsAd");

            // For VOD with an ots value, ots drives dispatch instead of ts; both dispatchers
            // always receive the same timestamp.
            if (isVOD && extra.containsKey("ots"))
            {
                dispatchMetadata(extra.getLong("ots"));
                dispatchCaptions(extra.getLong("ots"), isVOD, isAD);
            }
            else
            {
                dispatchMetadata(extra.getLong("ts"));
                dispatchCaptions(extra.getLong("ts"), isVOD, isAD);
            }

        }

        // Always returns false, here and in the closed case.
        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent internalEvent, Bundle extra)
    {
        if (isClosed())
        {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        // Each kind of event is keyed on a different field: timestamp for metadata and 608, ts for
        // broadcast ads, and beginTime for TTML.
        if (internalEvent == InternalEvent.EVENT_NEW_TIMED_METADATA)
        {
            addMetadataEvent(new TimedEvent(extra.getLong("timestamp"), TimedEvent.MetadataType.EVENT_METADATA, extra));
        }
        else if (internalEvent == InternalEvent.EVENT_NEW_METADATA_608)
        {
            addCC608Event(new TimedEvent(extra.getLong("timestamp"), TimedEvent.MetadataType.EVENT_608, extra));
        }
        else if (internalEvent == InternalEvent.EVENT_NEW_BROADCAST_AD)
        {
            // Publish the timed events
            if (extra.getString("type").equalsIgnoreCase("nad")
                    || extra.getString("type").equalsIgnoreCase("lad"))
            {
                addMetadataEvent(new TimedEvent(extra.getLong("ts"), TimedEvent.MetadataType.EVENT_AD, extra));
            }
            else if (extra.getString("type").equalsIgnoreCase("ret"))
            {
                addMetadataEvent(new TimedEvent(extra.getLong("ts"), TimedEvent.MetadataType.EVENT_AD_FINISHED, extra));
            }
        }
        else if (internalEvent == InternalEvent.EVENT_NEW_METADATA_TTML)
        {
            addTTMLEvent(new TimedEvent(extra.getLong("beginTime"), TimedEvent.MetadataType.EVENT_TTML, extra));
        }

        // Returns false for every event, handled or not.
        return false;
    }
}
