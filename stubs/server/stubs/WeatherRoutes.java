/*
 * Stand-in for the weather radar service (api.wunderground.com, pointed here by stubs/hosts):
 * GET /api/<key>/animatedradar/q/<zip>.gif?num=N&width=W&height=H answers an animated GIF of
 * W x H pixels with N frames (at most 15), made here: a rain band crossing a plain map.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class WeatherRoutes {

    private static final int MAX_SIZE = 2048;
    private static final int MAX_FRAMES = 15;

    public static void register(StubServer server) {
        server.route("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                int width = number(query.get("width"));
                int height = number(query.get("height"));
                int frames = Math.min(Math.max(number(query.get("num")), 1), MAX_FRAMES);
                // Only the shape of the path is checked, so any key and any location name get the
                // same drawn animation in this stub, while the Weather Underground API checks the
                // key and returns radar imagery for the location that was asked for.
                if (!path.matches("/api/[^/]+/animatedradar/q/[^/]+\\.gif")) {
                    StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (width <= 0 || height <= 0 || width > MAX_SIZE || height > MAX_SIZE) {
                    StubServer.send(exchange, 400, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
                } else {
                    StubServer.send(exchange, 200, "image/gif", radar(width, height, frames));
                }
            }
        });
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return values;
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] radar(int width, int height, int frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
        IIOMetadata metadata = writer.getDefaultImageMetadata(type, writer.getDefaultWriteParam());
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);

        // 200 ms a frame, looping for ever
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("delayTime", "20");
        IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
        loop.setAttribute("applicationID", "NETSCAPE");
        loop.setAttribute("authenticationCode", "2.0");
        loop.setUserObject(new byte[]{1, 0, 0});
        extensions.appendChild(loop);
        root.appendChild(extensions);
        metadata.setFromTree(format, root);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(new Color(0xC8E6C9));
                g.fillRect(0, 0, width, height);
                g.setColor(new Color(0x1E88E5));
                int x = (width * i) / frames - width / 4;
                g.fillOval(x, height / 3, width / 2, height / 3);
                g.dispose();
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
