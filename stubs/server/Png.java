/*
 * Part of the API server's stand-in (see ApiServer): makes the images it sends, small PNGs of one
 * colour (derived from a key, so that images differ), drawn with the JDK's headless imaging.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Png {

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private Png() {
    }

    /** A colour for a key: its hash spread over the hues, at a fixed saturation and brightness. */
    static int colour(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        h ^= h >>> 15;
        float hue = (h & 0xFFFF) / 65536f;
        return Color.HSBtoRGB(hue, 0.45f, 0.85f) & 0xFFFFFF;
    }

    /** The colour darkened by a factor (0..1). */
    static int darker(int rgb, float factor) {
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /** A width x height PNG filled with rgb, with a border of borderWidth pixels in borderRgb (0: none). */
    static byte[] solid(int width, int height, int rgb, int borderRgb, int borderWidth) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            if (borderWidth > 0) {
                g.setColor(new Color(borderRgb));
                g.fillRect(0, 0, width, height);
            }
            g.setColor(new Color(rgb));
            g.fillRect(borderWidth, borderWidth, width - 2 * borderWidth, height - 2 * borderWidth);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }
}
