/*
 * Stand-in for the radio library's outside servers (see StubServer and stubs/README-radio.md):
 * the provisioning (livestream) service, the live stream servers, and the diagnostics collector.
 * Mounts come from stubs/data/radio/mounts.txt; a stream is FLV made here from
 * stubs/data/radio/tone.aac (ADTS AAC, looped) with an onCuePoint script tag from
 * stubs/data/radio/nowplaying.txt before each pass, sent at playing speed after a short burst.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioRoutes {

    /** The port the stream servers listen on (beside 80 and 443, as the real ones do). */
    public static final int STREAM_PORT = 3690;
    private static final String DIAGNOSTICS_HOST = "diagnostics.example";
    private static final File DATA = new File(StubServer.DATA, "radio");
    /** A stream ends on its own after this long, so no test leaves one running. */
    private static final long MAX_STREAM_MS = 120000;
    private static final long BURST_MS = 2000;
    private static final long STALL_MS = 5000;

    private static final List<Map<String, String>> sDiagnostics =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<String> sStreamRequests = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, String> sStreamUserAgents = new ConcurrentHashMap<>();
    private static ServerSocket sStreamServer;
    /** The listener tracker asks for a ping this often, in seconds. */
    private static final int PING_SECONDS = 1;
    /** An on-demand item lasts this long, longer than a paused AudioTrack's buffer holds. */
    private static final int ITEM_SECONDS = 4;
    /** A slow download comes in pieces of this many bytes. */
    private static final int PIECE_BYTES = 1000;
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final List<String> sLoginCookies = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> sPlayHistory = Collections.synchronizedList(new ArrayList<String>());
    private static final long START = System.currentTimeMillis();

    private RadioRoutes() {
    }

    public static void register(StubServer server) throws IOException {
        final Map<String, String[]> mounts = readMounts();
        server.route("/api/livestream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String mount = query(exchange.getRequestURI().getRawQuery()).get("mount");
                byte[] reply = provisioning(mount, mounts.get(mount)).getBytes(StandardCharsets.UTF_8);
                StubServer.send(exchange, 200, "application/xml; charset=utf-8", reply);
            }
        });
        server.route("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.split(":")[0].equals(DIAGNOSTICS_HOST)
                        && exchange.getRequestMethod().equals("POST")) {
                    String body = new String(StubServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    sDiagnostics.add(query(body));
                    StubServer.send(exchange, 200, "text/plain", new byte[0]);
                    return;
                }
                // Any other request gets what StubServer gives when no route matches.
                File file = new File(StubServer.DATA, exchange.getRequestURI().getRawPath());
                if (file.isFile()) {
                    StubServer.send(exchange, 200, StubServer.contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.route("/BrainRelay/BrainRelay.asmx/GetNextItemEx3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                if (q.get("stationID").equals("0")) {
                    // station 0 is one the relay does not know
                    StubServer.send(exchange, 404, "text/plain", "no such station".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] reply = nextItem(exchange.getRequestHeaders().getFirst("Host"), q).getBytes(StandardCharsets.UTF_8);
                StubServer.send(exchange, 200, "text/xml; charset=utf-8", reply);
            }
        });
        server.route("/ondemand/ars", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                byte[] reply = vast(exchange.getRequestHeaders().getFirst("Host"), q).getBytes(StandardCharsets.UTF_8);
                StubServer.send(exchange, 200, "text/xml; charset=utf-8", reply);
            }
        });
        server.route("/ondemand/item.aac", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An on-demand item: the tone four times over (ADTS frames simply follow on).
                byte[] tone = Files.readAllBytes(new File(DATA, "tone.aac").toPath());
                ByteArrayOutputStream item = new ByteArrayOutputStream();
                for (int i = 0; i < ITEM_SECONDS; i++) item.write(tone);
                StubServer.send(exchange, 200, "audio/aac", item.toByteArray());
            }
        });
        server.route("/podcasts/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An episode (the on-demand item) comes in slowly, in small pieces, as a long file
                // does over a slow network.
                byte[] tone = Files.readAllBytes(new File(DATA, "tone.aac").toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/aac");
                exchange.sendResponseHeaders(200, (long) tone.length * ITEM_SECONDS);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < ITEM_SECONDS; i++) {
                        for (int at = 0; at < tone.length; at += PIECE_BYTES) {
                            out.write(tone, at, Math.min(PIECE_BYTES, tone.length - at));
                            out.flush();
                            Thread.sleep(250L * PIECE_BYTES / tone.length);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.route("/ondemand/impression", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 204, "text/plain", new byte[0]);
            }
        });
        server.route("/lt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first ping names the station and gets a listener session; later ones name it.
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                String session = q.containsKey("guid") ? q.get("guid") : "lt-" + q.get("sid") + "-" + SESSIONS.incrementAndGet();
                StubServer.send(exchange, 200, "text/plain", (PING_SECONDS + "," + session).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.route("/PlayerUserService/PlayerLogin.aspx", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // This server would spell the header "Set-cookie": the login is the stream port's,
                // which spells it "Set-Cookie" as servers do.
                String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                exchange.getResponseHeaders().add("Location", "http://" + host + ":" + STREAM_PORT
                        + exchange.getRequestURI().getRawPath());
                StubServer.send(exchange, 302, "text/plain", new byte[0]);
            }
        });
        server.route("/PlayHistoryVerificationService/PlayHistoryVerificationService.svc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Play history is taken only with the cookie the login handed out.
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                boolean known = cookie != null && sLoginCookies.contains(cookie);
                if (known) {
                    String path = exchange.getRequestURI().getRawPath();
                    sPlayHistory.add(path.substring(path.lastIndexOf('/') + 1) + "?" + exchange.getRequestURI().getRawQuery());
                }
                StubServer.send(exchange, known ? 200 : 403, "text/plain", new byte[0]);
            }
        });
        startStreamServer();
    }

    private static String login() {
        int listener = SESSIONS.incrementAndGet();
        sLoginCookies.add("session=" + listener);
        return "session=" + listener + "; Path=/";
    }

    private static byte[] loginReply() {
        return ("<PlayerLogin><ListenerID>listener-" + SESSIONS.get() + "</ListenerID></PlayerLogin>").getBytes(StandardCharsets.UTF_8);
    }

    /** The play-history updates accepted (with the login's cookie), as "UpdateStatus?query". */
    public static List<String> playHistory() {
        synchronized (sPlayHistory) {
            return new ArrayList<>(sPlayHistory);
        }
    }

    /** The relay's reply to a next-item request: the item after the one sequenceID names. */
    static String nextItem(String host, Map<String, String> q) throws IOException {
        List<String> items = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, "relay.txt").toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) items.add(line.trim());
        }
        int sequence = Integer.parseInt(q.get("sequenceID")) + 1;
        String[] item = items.get((sequence - 1) % items.size()).split("\\|", -1);
        String media = "http://" + host + "/ondemand/item.aac";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NextItem><SequenceID>")
                .append(sequence).append("</SequenceID><Token/><Error/><StationID>").append(q.get("stationID"))
                .append("</StationID><Format>").append(q.get("format")).append("</Format><Bitrate>")
                .append(q.get("format").replaceAll("\\D", "")).append("</Bitrate><AllowSkip>").append(item[1])
                .append("</AllowSkip><URL>").append(media).append("</URL><FallbackURL>").append(media).append("</FallbackURL>")
                .append("<Meta key=\"ID\">").append(item[0]).append("</Meta>");
        String[] type = item[2].split("=", 2);
        xml.append("<Meta key=\"").append(type.length > 1 ? "TARGETSPOT" : "ContentType").append("\">")
                .append(type.length > 1 ? type[1] : type[0]).append("</Meta>");
        String[] keys = {"Line1", "Line2", "Line3", "Duration"};
        for (int i = 0; i < keys.length; i++) {
            xml.append("<Meta key=\"").append(keys[i]).append("\">").append(item[3 + i]).append("</Meta>");
        }
        return xml.append("</NextItem>\n").toString();
    }

    /** An on-demand VAST ad for the station (stid) and listener (lsid) asked for. */
    static String vast(String host, Map<String, String> q) {
        String base = "http://" + host + "/ondemand/";
        String ids = "stid=" + q.get("stid") + "&amp;lsid=" + q.get("lsid");
        // The internal DTD makes the impression's id an ID, so getElementById finds it; a station
        // whose id starts with PLAIN gets VAST without it.
        String dtd = q.get("stid").startsWith("PLAIN") ? "" : "<!DOCTYPE VAST [<!ATTLIST Impression id ID #IMPLIED>]>\n";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + dtd
                + "<VAST version=\"2.0\"><Ad id=\"od-" + q.get("stid") + "\"><InLine><AdSystem>stand-in</AdSystem>"
                + "<Impression id=\"ImpressionConfirmationURL\">" + base + "impression?" + ids + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:01</Duration><MediaFiles>"
                + "<MediaFile type=\"audio/aac\">http://" + host + "/ondemand/item.aac</MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "companion.png?" + ids + "</StaticResource>"
                + "<CompanionClickThrough>" + base + "click?" + ids + "</CompanionClickThrough>"
                + "<TrackingEvents><Tracking event=\"creativeView\">" + base + "view?" + ids + "</Tracking></TrackingEvents>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>\n";
    }

    /** The diagnostics reports received, each as its decoded form fields, oldest first. */
    public static List<Map<String, String>> diagnostics() {
        synchronized (sDiagnostics) {
            return new ArrayList<>(sDiagnostics);
        }
    }

    /** The User-Agent header of the last stream request for "path?query", "" if it had none. */
    public static String streamUserAgent(String target) {
        return sStreamUserAgents.get(target);
    }

    /** "path?query" of every stream request received, oldest first. */
    public static List<String> streamRequests() {
        synchronized (sStreamRequests) {
            return new ArrayList<>(sStreamRequests);
        }
    }

    private static Map<String, String[]> readMounts() throws IOException {
        Map<String, String[]> mounts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File(DATA, "mounts.txt").toPath())) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] fields = line.trim().split("\\s+");
            mounts.put(fields[0], fields);
        }
        return mounts;
    }

    /** The livestream reply for a mount: its servers and transports, or a 404 status. */
    static String provisioning(String mount, String[] fields) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<live_stream_config version=\"1.9\"><mountpoints><mountpoint>");
        if (fields == null) {
            xml.append("<status><status-code>404</status-code><status-message>Mount not found</status-message></status>");
        } else {
            xml.append("<status><status-code>200</status-code><status-message>OK</status-message></status><transports>");
            for (String transport : fields[2].split(",")) {
                xml.append("<transport mountSuffix=\"").append(transport.equals("hls") ? "_HLS/playlist.m3u8" : ".flv")
                        .append("\">").append(transport).append("</transport>");
            }
            xml.append("</transports><metadata><sse-sideband enabled=\"").append(fields[2].contains("hls"))
                    .append("\" metadataSuffix=\"_SBM\"/></metadata><servers><server sid=\"1\"><ip>")
                    .append(System.getProperty("stubs.address", "127.0.0.1")).append("</ip><ports>");
            for (String port : fields[1].split(",")) {
                xml.append("<port type=\"http\">").append(port).append("</port>");
            }
            xml.append("</ports></server></servers><mount>").append(mount).append("</mount>");
        }
        return xml.append("</mountpoint></mountpoints></live_stream_config>\n").toString();
    }

    static Map<String, String> query(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IllegalArgumentException | IOException e) {
                values.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return values;
    }

    // The stream servers

    private static synchronized void startStreamServer() throws IOException {
        if (sStreamServer != null) return;
        sStreamServer = new ServerSocket(STREAM_PORT, 50,
                InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1")));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = sStreamServer.accept();
                        Thread stream = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveStream(socket);
                            }
                        }, "radio-stream");
                        stream.setDaemon(true);
                        stream.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "radio-stream-server");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serveStream(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String userAgent = "";
            for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
                // the headers are read and dropped, but for the User-Agent, which is kept
                if (line.toLowerCase().startsWith("user-agent:")) userAgent = line.substring(11).trim();
            }
            String target = requestLine == null ? "" : requestLine.split(" ")[1];
            String path = target.split("\\?")[0];
            if (!path.equals("/PlayerUserService/PlayerLogin.aspx")) {
                sStreamUserAgents.put(target, userAgent);
                sStreamRequests.add(target);
            }
            String[] fields = null;
            String kind = "";
            for (Map.Entry<String, String[]> mount : readMounts().entrySet()) {
                String name = "/" + mount.getKey();
                if (path.startsWith(name) && (path.equals(name + ".flv") || path.equals(name + "_SBM")
                        || path.startsWith(name + "_HLS/") && mount.getValue()[2].contains("hls"))) {
                    fields = mount.getValue();
                    kind = path.substring(name.length());
                }
            }
            String flag = fields != null && fields.length > 3 ? fields[3] : "";
            if (path.equals("/PlayerUserService/PlayerLogin.aspx")) {
                String cookie = login();
                byte[] body = loginReply();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nSet-Cookie: " + cookie + "\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } else if (fields == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (kind.equals(".flv")) {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: video/x-flv\r\nCache-Control: no-cache\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                streamFlv(out, flag.equals("stall"));
            } else if (kind.equals("_SBM")) {
                if (flag.equals("drop")) {
                    // A "drop" mount's metadata server is down.
                    out.write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // A "cut" mount's metadata server takes the connection, then drops it.
                if (!flag.equals("cut")) streamSideBand(out);
            } else if (kind.equals("_HLS/playlist.m3u8")) {
                long sequence = (System.currentTimeMillis() - START) / 1000;
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
                for (long i = sequence; i < sequence + 3; i++) {
                    playlist.append("#EXTINF:1.0,\nseg").append(i).append(".aac\n");
                }
                reply(out, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
            } else if (kind.matches("_HLS/seg\\d+\\.aac")) {
                reply(out, "audio/aac", Files.readAllBytes(new File(DATA, "tone.aac").toPath()));
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private static void reply(OutputStream out, String contentType, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    private static List<String> cues() throws IOException {
        List<String> cues = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, "nowplaying.txt").toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) cues.add(line.trim());
        }
        return cues;
    }

    /** Sends the cues of nowplaying.txt in turn, one "data: {json}" message a second. */
    private static void streamSideBand(OutputStream out) throws IOException, InterruptedException {
        List<String> cues = cues();
        long start = System.currentTimeMillis();
        for (int i = 0; System.currentTimeMillis() - start < MAX_STREAM_MS; i++) {
            String[] fields = cues.get(i % cues.size()).split("\\|");
            StringBuilder json = new StringBuilder("{\"name\":").append(json(fields[0]))
                    .append(",\"timestamp\":").append(System.currentTimeMillis() - start).append(",\"parameters\":{");
            for (int f = 1; f < fields.length; f++) {
                String[] kv = fields[f].split("=", 2);
                json.append(f > 1 ? "," : "").append(json(kv[0])).append(':').append(json(kv[1]));
            }
            out.write(("data: " + json + "}}\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(1000);
        }
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Writes the live FLV: the AAC config, then per pass a cue point and the tone's frames. */
    private static void streamFlv(OutputStream out, boolean stall) throws IOException, InterruptedException {
        byte[] adts = Files.readAllBytes(new File(DATA, "tone.aac").toPath());
        List<String> cues = cues();
        List<byte[]> frames = new ArrayList<>();
        int profile = 0, rateIndex = 0, channels = 0;
        for (int i = 0; i + 7 <= adts.length; ) {
            int headerLength = (adts[i + 1] & 1) == 1 ? 7 : 9;
            int frameLength = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xff) << 3) | ((adts[i + 5] & 0xff) >> 5);
            profile = ((adts[i + 2] & 0xff) >> 6) + 1;
            rateIndex = (adts[i + 2] >> 2) & 0xf;
            channels = ((adts[i + 2] & 1) << 2) | ((adts[i + 3] & 0xff) >> 6);
            byte[] frame = new byte[frameLength - headerLength];
            System.arraycopy(adts, i + headerLength, frame, 0, frame.length);
            frames.add(frame);
            i += frameLength;
        }
        int sampleRate = new int[] {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000}[rateIndex];

        out.write(new byte[] {'F', 'L', 'V', 1, 4, 0, 0, 0, 9, 0, 0, 0, 0});
        tag(out, 8, 0, new byte[] {(byte) 0xaf, 0, (byte) ((profile << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3))});
        long start = System.currentTimeMillis();
        long samples = 0;
        for (int pass = 0; ; pass++) {
            long ms = samples * 1000 / sampleRate;
            if (ms > MAX_STREAM_MS) return;
            // FFmpeg's FLV reader drops script data stamped 0, so a cue is never stamped 0.
            tag(out, 18, Math.max(1, ms), cuePoint(cues.get(pass % cues.size()), ms));
            for (byte[] frame : frames) {
                ms = samples * 1000 / sampleRate;
                byte[] body = new byte[frame.length + 2];
                body[0] = (byte) 0xaf;
                body[1] = 1;
                System.arraycopy(frame, 0, body, 2, frame.length);
                tag(out, 8, ms, body);
                samples += 1024;
            }
            out.flush();
            // After a stall the stream catches up at once, as a server does with its backlog.
            if (stall && pass == 4) Thread.sleep(STALL_MS);
            long ahead = samples * 1000 / sampleRate - BURST_MS - (System.currentTimeMillis() - start);
            if (ahead > 0) Thread.sleep(ahead);
        }
    }

    private static void tag(OutputStream out, int type, long ms, byte[] body) throws IOException {
        byte[] header = {(byte) type, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length,
                (byte) (ms >> 16), (byte) (ms >> 8), (byte) ms, (byte) (ms >> 24), 0, 0, 0};
        out.write(header);
        out.write(body);
        int size = body.length + 11;
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
    }

    /** AMF0 "onCuePoint" {name, time, type, parameters {key: value}} from a nowplaying.txt line. */
    private static byte[] cuePoint(String line, long ms) throws IOException {
        String[] fields = line.split("\\|");
        ByteArrayOutputStream amf = new ByteArrayOutputStream();
        amfString(amf, "onCuePoint");
        amf.write(3);
        amfKey(amf, "name");
        amfString(amf, fields[0]);
        amfKey(amf, "time");
        amf.write(0);
        long bits = Double.doubleToLongBits(ms / 1000.0);
        for (int i = 7; i >= 0; i--) amf.write((int) (bits >> (8 * i)));
        amfKey(amf, "type");
        amfString(amf, "event");
        amfKey(amf, "parameters");
        amf.write(3);
        for (int i = 1; i < fields.length; i++) {
            String[] kv = fields[i].split("=", 2);
            amfKey(amf, kv[0]);
            amfString(amf, kv[1]);
        }
        amf.write(new byte[] {0, 0, 9, 0, 0, 9});
        return amf.toByteArray();
    }

    private static void amfKey(ByteArrayOutputStream amf, String key) throws IOException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        amf.write(bytes.length >> 8);
        amf.write(bytes.length);
        amf.write(bytes);
    }

    private static void amfString(ByteArrayOutputStream amf, String value) throws IOException {
        amf.write(2);
        amfKey(amf, value);
    }
}
