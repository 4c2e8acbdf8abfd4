/*
 * Turns timed stream metadata into SDK events. onInternalEvent takes the raw bytes and timestamp
 * of each new-metadata event, and parseMetadata decodes them as &-separated, URL-encoded
 * name=value pairs and branches on the type value. Captions, cue ads and beacons are republished
 * as internal events. Cue identifiers and beacon event ids feed publishIdEvent, which uses
 * changeState, the last ids and a time limit to decide when a new-event notice goes out.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;
import com.jalvilix.androidsdk.util.UriParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MetadataManager extends PlayerBase implements JalvilixEvents.InternalEventListener {

    private static String TAG = "MetadataManager";

    /**
     * Both start as "0", but the constructor calls release at once, which sets them to the empty
     * string.
     */
    private String lastMcpid = "0";
    private String lastUpid = "0";
    /**
     * Time in milliseconds of the latest mcpid change; publishIdEvent measures the wait for a
     * matching upid change from it.
     */
    private long  lastMcpidChangeTime = 0;
    private long timestamp;
    private ChangeState changeState  = ChangeState.NO_CHANGE;

    public MetadataManager() {
        release();
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle data) {
        if (isClosed()){
            AnvtLog.e(TAG,getClass()+" is called after being closed.");
            return false;
        }

        if (event== JalvilixEvents.InternalEvent.EVENT_NEW_METADATA) {
            byte[] binMetadata = data.getByteArray("metadata");
            if (binMetadata == null) {
                AnvtLog.e(TAG, "Null received in metadata");
                return false;
            }

            // Checked separately because Bundle.getLong returns 0 for a missing key, which would
            // pass as a real timestamp.
            if (!data.containsKey("timestamp")) {
                AnvtLog.e(TAG, "No timestamp in the metadata.");
                return false;
            }

            timestamp = data.getLong("timestamp");
            parseMetadata(binMetadata, timestamp);
        }
        return false;
    }

    private void parseMetadata(byte data[], long ts) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }

        String str = new String(data);
        AnvtLog.d(TAG, "Metadata: ts -> " + ts + " string -> " + str);

        try {
            List<NameValuePair> params = new ArrayList<>();
            String[] elem = str.split("&");
            // String.split drops trailing empty strings, so this branch is reached only when the
            // text holds nothing but & characters.
            if (elem.length == 0) {
                AnvtLog.e(TAG, "Unable to parse metadata " + str);
                return;
            }

            for (String s : elem) {
                String[] nv = s.split("=");
                // Pairs without exactly one = are dropped: "a=" splits into one part and "a=b=c"
                // into three.
                if (nv.length == 2)
                    params.add(new BasicNameValuePair(nv[0], URLDecoder.decode(nv[1], "UTF-8")));
            }

            // findParam matches names ignoring case and returns the first match, so a repeated
            // name keeps its first value.
            String type = findParam(params, "type");
            String payload = findParam(params, "payload");
            String instream = findParam(params, "instream");

            if (type != null && !type.equalsIgnoreCase("caption")) {
                AnvtLog.d(TAG, "metadata: " + type + "/" + payload);
            }

            // The caption is the text entry of the payload parsed as a URL query. It is stamped
            // with the timestamp field, which onInternalEvent has just set to ts.
            if ((type != null) && (payload != null) && (type.equalsIgnoreCase("caption"))) {
                Map<String, String> capPair = UriParser.parsingUrl2Map(payload);
                String capStr = capPair.get("text");

                TimedEvent timedEvent = new TimedEvent(timestamp, TimedEvent.MetadataType.EVENT_CC);
                timedEvent.addString("caption", capStr);

                Bundle eventData = new Bundle();
                eventData.putLong("ts", timedEvent.getTime());
                eventData.putBundle("bundle", timedEvent.getBundle());

                JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_INCOMING_CC_TEXT, eventData);
                return;
            }

            if ((type != null) && (payload != null) && (type.equalsIgnoreCase("cue"))) {
                Map<String, String> tagSet = UriParser.parsingUrl2Map(payload);

                if (tagSet.get("type") == null) {
                    AnvtLog.e(TAG, "Metadata type is not set??? " + payload + " ts:" + ts);
                    return;
                }

                // Identifier cues are handled before the instream check, so they are published
                // even for instream content. When both upip and dtmf are present, upip is used.
                if (tagSet.get("type").equalsIgnoreCase("cid")) {

                    String s = "";
                    boolean valid = true;
                    AnvtLog.d(TAG, "CID tag: " + tagSet.toString());
                    if (tagSet.containsKey("upip"))
                        s = tagSet.get("upip");
                    else if (tagSet.containsKey("dtmf"))
                        s = tagSet.get("dtmf");
                    else {
                        AnvtLog.e(TAG, "Unknown CID tag: " + tagSet.toString());
                        valid = false;
                    }

                    if (valid) {
                        publishIdEvent(s, false);
                    }
                    return;
                }

                // skip "instream" ads
                if ((instream != null) && (instream.equalsIgnoreCase("1"))) {
                    return;
                }

                // For ret, lad and nad, the bundle carries type and ts. For lad and nad it also
                // describes a one-ad pod, with podDur equal to dur.
                if ("ret".equals(tagSet.get("type"))) {
                    Bundle d = new Bundle();
                    d.putString("type", "ret");
                    d.putLong("ts", ts);
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_BROADCAST_AD, d);
                    return;
                }

                if ("lad".equals(tagSet.get("type"))) {
                    // A missing or non-numeric dur makes parseInt throw; the outer catch logs the
                    // exception and no event is published.
                    int dur = Integer.parseInt(tagSet.get("dur"));
                    Bundle d = new Bundle();
                    d.putString("type", "lad");
                    d.putInt("seq", 1);
                    d.putInt("dur", dur);
                    d.putInt("podDur", dur);
                    d.putInt("numAds", 1);
                    d.putLong("ts", ts);
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_BROADCAST_AD, d);
                    return;
                }

                if ("nad".equals(tagSet.get("type"))) {
                    int dur = Integer.parseInt(tagSet.get("dur"));
                    Bundle d = new Bundle();
                    d.putString("type", "nad");
                    d.putInt("seq", 1);
                    d.putInt("dur", dur);
                    d.putInt("podDur", dur);
                    d.putInt("numAds", 1);
                    d.putLong("ts", ts);
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_BROADCAST_AD, d);
                    return;
                }

                // other cue types are not handled
                return;
            }

            if (((type != null) && (payload != null) && (type.equalsIgnoreCase("scte")))
                    || ((type != null) && (type.equalsIgnoreCase("cue_end")))) {
                // instream ad handing is not supported yet
                return;
            }

            if ((type != null) && (type.equalsIgnoreCase("beacon"))) {
                AnvtLog.d(TAG, "Beacon payload: " + payload);
                // A payload that is not valid JSON throws here, outside the inner try, so the
                // outer catch handles it.
                JSONObject json = new JSONObject(payload);

                try {
                    Bundle eventData = new Bundle();
                    eventData.putString("json", payload);
                    if (json.has("event_id")) {
                        String eventId = json.getString("event_id");

                        // newEvent is computed before publishIdEvent overwrites lastMcpid. It is
                        // true when the id differs from a non-empty previous id, false when it
                        // matches, and left out when the previous id is empty, as after release.
                        if (!eventId.equals(lastMcpid)) {
                            if (!lastMcpid.equals("")) {
                                eventData.putBoolean("newEvent", true);
                                AnvtLog.d(TAG, "EVENT HAS CHANGED!!!");
                            }
                        } else
                            eventData.putBoolean("newEvent", false);

                        publishIdEvent(eventId, true);

                        eventData.putString("event_id", eventId);
                    } else
                        eventData.putString("event_id", "");

                    if (json.has("external_id"))
                        eventData.putString("external_id", json.getString("external_id"));
                    if (json.has("title"))
                        eventData.putString("title", json.getString("title"));

                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_STREAM_BEACON, eventData);
                } catch (Exception e) {
                    e.printStackTrace();
                    AnvtLog.e(TAG, "Exception while parsing metadata");
                }

                return;
            }

            if ((type != null) && (type.equalsIgnoreCase("black_input"))) {
                // black input is recognized but not acted upon
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.e("Exception", "Metadataexception: " + e.getMessage());
        }
    }

    /**
     * Names which identifier change publishIdEvent is waiting for after the other one has changed.
     */
    private enum ChangeState {
        WAITING_BAECON_CHANGE,
        WAITING_UPID_CHANGE,
        NO_CHANGE,
    }

    /**
     * A upid change always sends a upid event, while an mcpid change only moves the state. The
     * mcpid event is sent later if the same mcpid keeps arriving past upidPeriod with no upid
     * change in between.
     */
    private synchronized void publishIdEvent(String id, boolean isMcpid) {
        boolean sendEvent = false;
        long currentTime = System.currentTimeMillis();
        // Scaled by 1000 to compare with millisecond times. For example, 5 gives 5000: an mcpid
        // that changed at time 0 and is seen again at 3000 sends nothing, but seen again at 6000,
        // with the state still WAITING_UPID_CHANGE, it sends the mcpid event.
        double upidPeriod = JalvilixConfig.getInstance().video.upidPeriod * 1000;
        if (!isMcpid){
            if (!id.equals(lastUpid)) {
                // new upid
                if (changeState == ChangeState.NO_CHANGE) {
                    sendEvent = true;
                    // From NO_CHANGE or WAITING_BAECON_CHANGE the state becomes
                    // WAITING_BAECON_CHANGE; only a pending mcpid change is settled by this upid
                    // change.
                    changeState = ChangeState.WAITING_BAECON_CHANGE;
                } else if (changeState==ChangeState.WAITING_UPID_CHANGE) {
                    sendEvent = true;
                    changeState = ChangeState.NO_CHANGE;
                } else {
                    sendEvent = true;
                    changeState = ChangeState.WAITING_BAECON_CHANGE;
                }
            }
            // Stored even when unchanged. After release, the empty lastUpid makes any non-empty id
            // count as new.
            lastUpid = id;
        } else {
            // if mcpid is not changed, more than upidPeriod has passed since
            // the last change of mcpid and a upid change is still awaited,
            // send a new event.
            if (!id.equals(lastMcpid)){
                // Any mcpid change restarts the timer. A change that answers a pending upid change
                // sets NO_CHANGE without sending an event.
                lastMcpidChangeTime = currentTime;
                if (changeState == ChangeState.NO_CHANGE) {
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                } else if (changeState == ChangeState.WAITING_BAECON_CHANGE) {
                    changeState = ChangeState.NO_CHANGE;
                } else {
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                }
            } else if ((currentTime - lastMcpidChangeTime > upidPeriod) && (changeState == ChangeState.WAITING_UPID_CHANGE)) {
                sendEvent = true;
                changeState = ChangeState.NO_CHANGE;
            }
            lastMcpid = id;
        }

        if (sendEvent) {
            Bundle d = new Bundle();
            d.putString("id", id);
            if (isMcpid) d.putString("type", "mcpid");
            else d.putString("type", "upid");
            AnvtLog.e(TAG, " <<<  <<< <<< NEW EVENT >>> >>> >>>  " + d.getString("type") + " " + id);
            JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_EVENT, d);
        }
    }

    @Override
    public void close() {
        // release runs first because it returns early once the object is closed.
        release();
        super.close();
    }

    @Override
    public void release() {
        if (isClosed()){
            AnvtLog.e(TAG,getClass()+ " is called after being closed.");
            return;
        }
        lastMcpid = "";
        lastUpid = "";
        // changeState and lastMcpidChangeTime are left as they are, so a pending change carries
        // over past release.
        timestamp = 0;
    }

    private String findParam(List<NameValuePair> params, String key) {
        for (NameValuePair kv : params) {
            if (kv.getName().equalsIgnoreCase(key))
                return kv.getValue();
        }
        return null;
    }
}
