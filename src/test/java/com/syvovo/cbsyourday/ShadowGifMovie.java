/*
 * Stand-in for the platform's GIF decoder behind android.graphics.Movie, which Robolectric lacks
 * (its native methods do nothing there): decodes the GIF with javax.imageio and keeps its size,
 * its length (the sum of the frame delays) and the time last set, which draw records. The
 * movie decoded last is kept for the tests.
 */
package com.syvovo.cbsyourday;

import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Movie.class)
public class ShadowGifMovie {
    /**
     * Static, so it keeps the last movie across tests until the next successful decode.
     */
    public static ShadowGifMovie lastDecoded;

    public int width;
    public int height;
    private int mDuration;
    private int mTime;
    /** The movie time of the last draw, -1 before the first. */
    public int drawnTime = -1;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        try {
            // If no GIF reader is available, next() throws NoSuchElementException. The catch below
            // turns that into null.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length)));
            // The movie is built by reflection and then given the values read here through its
            // shadow.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            // getNumImages(true) reads through the whole stream to count the frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays are in hundredths of a second, so they are multiplied by 10 to get
                // ms. Frames of 5 and 10 give 150 ms. A frame without a control extension adds 0.
                shadow.mDuration += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
            }
            lastDecoded = shadow;
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return mDuration;
    }

    @Implementation
    protected boolean setTime(int time) {
        mTime = time;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        // Nothing is painted; only the time is recorded.
        drawnTime = mTime;
    }
}
