/*
 * Stand-in for play-services-cast's MediaInfo (com.google.android.gms.cast), which is not served
 * to this build. Plain: the called members only.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private JSONObject customData;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaInfo info;

        /**
         * This stub checks nothing, whereas the library throws IllegalArgumentException on an
         * empty or null content id or an unset stream type.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int type) {
            info.streamType = type;
            return this;
        }

        public Builder setContentType(String type) {
            info.contentType = type;
            return this;
        }

        public Builder setCustomData(JSONObject data) {
            info.customData = data;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
