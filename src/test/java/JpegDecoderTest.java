import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
    static byte[] jpeg(int type) throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, type);
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int r = x * 4, g = y * 5, b = (x + y) * 2 + random.nextInt(40);
                picture.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(picture, "jpg", out));
        return out.toByteArray();
    }

    // the largest difference of one channel between ImageIO's decoding and the game's
    static int largestDifference(byte[] data, boolean grey) throws Exception {
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
        Image decoded = new JpegDecoder(new ByteArrayInputStream(data)).decode();
        assertNotNull(decoded);
        assertEquals(expected.getWidth(), decoded.getWidth());
        assertEquals(expected.getHeight(), decoded.getHeight());
        int[] pixels = new int[decoded.getWidth() * decoded.getHeight()];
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
        assertTrue(largestDifference(jpeg(BufferedImage.TYPE_INT_RGB), false) <= 8);
        assertTrue(largestDifference(jpeg(BufferedImage.TYPE_BYTE_GRAY), true) <= 8);
    }

    @Test
    public void givesNullForDataThatIsNotAJpeg() {
        assertNull(new JpegDecoder(new ByteArrayInputStream("GIF89a not a jpeg".getBytes())).decode());
    }
}
