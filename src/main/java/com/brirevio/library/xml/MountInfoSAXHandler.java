/*
 * Turns a provisioning reply into a MountInfo through SAX callbacks, keeping parse state in fields
 * between events. Nothing is recorded until a mountpoint start tag creates the MountInfo;
 * transport, side-band and server elements then fill pending state, and the mountpoint end tag
 * writes the HLS and side-band flags and the chosen suffix, then sets done so any later mountpoint
 * is ignored. getMountInfo() hands the result out only when a non-empty mount name was seen and
 * the status was OK. name() is shared with the package's other handlers.
 */
package com.brirevio.library.xml;

import com.brirevio.library.containers.MountInfo;
import com.brirevio.library.containers.MountServerInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the first mountpoint of a provisioning (livestream) reply into a MountInfo:
 * <pre>
 * &lt;mountpoint&gt;
 *   &lt;status&gt;&lt;status-code&gt;200&lt;/status-code&gt;&lt;/status&gt;
 *   &lt;transports&gt;&lt;transport mountSuffix=".flv"&gt;http&lt;/transport&gt;&lt;transport mountSuffix=".m3u8"&gt;hls&lt;/transport&gt;&lt;/transports&gt;
 *   &lt;metadata&gt;&lt;sse-sideband enabled="true" metadataSuffix="/sbm"/&gt;&lt;/metadata&gt;
 *   &lt;servers&gt;&lt;server&gt;&lt;ip&gt;host&lt;/ip&gt;&lt;ports&gt;&lt;port&gt;80&lt;/port&gt;&lt;/ports&gt;&lt;/server&gt;&lt;/servers&gt;
 *   &lt;mount&gt;NAME&lt;/mount&gt;
 * &lt;/mountpoint&gt;
 * </pre>
 * The hls transport's suffix is used only when the side-band is enabled too, since only then is
 * the mount played as HLS; otherwise the http transport's suffix is. A status-code other than
 * 200, or no mount name, gives no MountInfo.
 */
public class MountInfoSAXHandler extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();
    private MountInfo mountInfo;
    private MountServerInfo server;
    private String transportSuffix;
    /**
     * Empty rather than null, so setMountSuffix gets "" when the matching transport never appears.
     */
    private String httpSuffix = "";
    private String hlsSuffix = "";
    private boolean hls;
    private boolean sideBand;
    private boolean mountFound;
    /**
     * True until a status-code says otherwise, so a reply without any status-code still counts as
     * OK.
     */
    private boolean statusOk = true;
    private boolean done;

    public MountInfo getMountInfo() {
        return mountFound && statusOk ? mountInfo : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared even after done, so the buffer does not grow over the rest of the document.
        text.setLength(0);
        if (done) return;
        String name = name(localName, qName);
        if (name.equals("mountpoint")) {
            mountInfo = new MountInfo();
        } else if (mountInfo == null) {
            return;
        } else if (name.equals("transport")) {
            // Kept until this transport's end tag, where its text decides whether it becomes the
            // http or the hls suffix; a missing attribute gives "".
            transportSuffix = attributes.getValue("mountSuffix");
        } else if (name.equals("sse-sideband")) {
            sideBand = "true".equalsIgnoreCase(attributes.getValue("enabled"));
            String suffix = attributes.getValue("metadataSuffix");
            mountInfo.setSideBandSuffix(suffix != null ? suffix : "");
        } else if (name.equals("server")) {
            server = new MountServerInfo();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (done || mountInfo == null) return;
        String name = name(localName, qName);
        String value = text.toString().trim();
        if (name.equals("status-code")) {
            // Compared after trimming; any other code, e.g. "404", makes getMountInfo() return
            // null even with a mount set, and a later status-code overrides an earlier one.
            statusOk = value.equals("200");
        } else if (name.equals("mount")) {
            mountInfo.setMount(value);
            mountFound = value.length() > 0;
        } else if (name.equals("transport")) {
            String suffix = transportSuffix != null ? transportSuffix : "";
            // Matched ignoring case; any transport other than hls or http leaves both suffixes as
            // they were.
            if (value.equalsIgnoreCase("hls")) {
                hls = true;
                hlsSuffix = suffix;
            } else if (value.equalsIgnoreCase("http")) {
                httpSuffix = suffix;
            }
        } else if (name.equals("ip") && server != null) {
            server.setServerIP(value);
        } else if (name.equals("port") && server != null) {
            try {
                server.addServerPort(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                // a port that is not a number is left out
            }
        } else if (name.equals("server") && server != null) {
            // Added whether or not isValid() holds.
            mountInfo.addStreamServer(server);
            server = null;
        } else if (name.equals("mountpoint")) {
            mountInfo.setHlsAvailable(hls);
            mountInfo.setSideBandAvailable(sideBand);
            // E.g. hls ".m3u8" and http ".flv": with the side-band enabled the suffix is ".m3u8",
            // otherwise ".flv"; with no hls transport it is ".flv" either way.
            mountInfo.setMountSuffix(hls && sideBand ? hlsSuffix : httpSuffix);
            done = true;
        }
    }

    /**
     * A parser that is not namespace-aware may leave localName empty, so qName is used then.
     */
    static String name(String localName, String qName) {
        return localName != null && localName.length() > 0 ? localName : qName;
    }
}
