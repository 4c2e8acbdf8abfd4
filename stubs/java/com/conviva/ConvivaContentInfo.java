/*
 * Stand-in for the Conviva LivePass library (com.conviva), which is not served to this build.
 * Plain: the called members only; nothing is reported.
 */
package com.conviva;

import java.util.Map;

public class ConvivaContentInfo {
    public String defaultReportingCdnName;
    public String streamUrl;
    public boolean isLive;
    public String playerName;
    public final String assetName;
    public final Map<String, String> tags;

    public ConvivaContentInfo(String assetName, Map<String, String> tags) {
        this.assetName = assetName;
        this.tags = tags;
    }
}
