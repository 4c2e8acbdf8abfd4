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
    private static ServerSocket sStreamServer;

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
        startStreamServer();
    }

    /** The diagnostics reports received, each as its decoded form fields, oldest first. */
    public static List<Map<String, String>> diagnostics() {
        synchronized (sDiagnostics) {
            return new ArrayList<>(sDiagnostics);
        }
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
            for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
                // the headers are read and dropped
            }
            String target = requestLine == null ? "" : requestLine.split(" ")[1];
            sStreamRequests.add(target);
            String mount = target.split("\\?")[0].substring(1);
            String[] fields = mount.endsWith(".flv") ? readMounts().get(mount.substring(0, mount.length() - 4)) : null;
            if (fields == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.0 200 OK\r\nContent-Type: video/x-flv\r\nCache-Control: no-cache\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            streamFlv(out, fields.length > 3 && fields[3].equals("stall"));
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    /** Writes the live FLV: the AAC config, then per pass a cue point and the tone's frames. */
    private static void streamFlv(OutputStream out, boolean stall) throws IOException, InterruptedException {
        byte[] adts = Files.readAllBytes(new File(DATA, "tone.aac").toPath());
        List<String> cues = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, "nowplaying.txt").toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) cues.add(line.trim());
        }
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
