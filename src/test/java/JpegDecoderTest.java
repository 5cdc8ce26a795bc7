/*
 * Checks JpegDecoder against ImageIO. Pictures written by ImageIO as JPEG are decoded by both, and
 * each channel of each pixel must agree within 8. The tests cover a colour picture, a grey one,
 * one larger than 64 KiB and a stream that returns at most 100 bytes a read, and data that is not
 * a JPEG must give null. start() brings up the emulator host before any MIDP Image is made.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class JpegDecoderTest extends MidletRunner {
    @BeforeClass
    public static void startHost() {
        start();
    }

    // a picture of gradients and noise, written by ImageIO as a baseline JPEG (4:2:0 in colour)
    static byte[] jpeg(int type, int width, int height) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, type);
        // The fixed seed 7 makes every run write the same picture and so the same JPEG bytes.
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // The largest channel stays under 256, so no channel spills into its neighbour: at
                // 64 by 48, red reaches 63 * 200 / 64 = 196, plus at most 39 of noise, which is
                // 235.
                int n = random.nextInt(40), r = x * 200 / width + n, g = y * 200 / height + n, b = (x + y) * 200 / (width + height) + n;
                picture.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(picture, "jpg", out));
        return out.toByteArray();
    }

    // the largest difference of one channel between ImageIO's decoding and the game's
    static int largestDifference(byte[] data, InputStream stream, boolean grey) throws Exception {
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
        Image decoded = new JpegDecoder(stream).decode();
        assertNotNull(decoded);
        assertEquals(expected.getWidth(), decoded.getWidth());
        assertEquals(expected.getHeight(), decoded.getHeight());
        int[] pixels = new int[decoded.getWidth() * decoded.getHeight()];
        // This fills one ARGB int per pixel, row after row, with a scan length of one row's width.
        decoded.getRGB(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
        int worst = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int got = pixels[y * decoded.getWidth() + x];
                for (int c = 0; c < 3; c++) {
                    // a grey image's samples are compared on the raster: getRGB applies a gamma
                    int want = grey ? expected.getRaster().getSample(x, y, 0) : expected.getRGB(x, y) >> (8 * c) & 255;
                    worst = Math.max(worst, Math.abs(want - (got >> (8 * c) & 255)));
                }
            }
        }
        return worst;
    }

    @Test
    public void decodesColourAndGreyJpegsAsImageIoDoes() throws Exception {
        // Both sides are multiples of 16, the size of a 4:2:0 block unit: 64 by 48 makes 4 by 3
        // units.
        byte[] colour = jpeg(BufferedImage.TYPE_INT_RGB, 64, 48), grey = jpeg(BufferedImage.TYPE_BYTE_GRAY, 64, 48);
        assertTrue(largestDifference(colour, new ByteArrayInputStream(colour), false) <= 8);
        assertTrue(largestDifference(grey, new ByteArrayInputStream(grey), true) <= 8);
    }

    @Test
    public void readsAJpegOf64KibAndMoreAndOneHandedOverInShortReads() throws Exception {
        byte[] large = jpeg(BufferedImage.TYPE_INT_RGB, 1024, 768);
        // This makes sure the encoded picture really passes 65536 bytes, so the test covers that
        // size.
        assertTrue(large.length > 65536);
        assertTrue(largestDifference(large, new ByteArrayInputStream(large), false) <= 8);
        // a stream that gives at most 100 bytes a read, as a resource or network stream may
        byte[] colour = jpeg(BufferedImage.TYPE_INT_RGB, 64, 48);
        InputStream shortReads = new ByteArrayInputStream(colour) {
            // Only the bulk read is capped; a one-byte read still goes straight to the array
            // stream.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertTrue(largestDifference(colour, shortReads, false) <= 8);
    }

    @Test
    public void givesNullForDataThatIsNotAJpeg() {
        // The data does not begin with the JPEG start-of-image marker.
        assertNull(new JpegDecoder(new ByteArrayInputStream("GIF89a not a jpeg".getBytes())).decode());
    }
}
