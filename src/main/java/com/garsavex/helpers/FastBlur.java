package com.garsavex.helpers;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java, for devices where RenderScript is not available: a box blur of
 * the given radius, run horizontally and then vertically over the pixels.
 */
public final class FastBlur {

    private FastBlur() {
    }

    /**
     * The source is only read; the result is always a new ARGB_8888 bitmap. A radius of 0 or less
     * copies the pixels unchanged.
     */
    public static Bitmap apply(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            // Rows first: width pixels one apart, rows width apart. Then columns with the two
            // strides swapped, writing back into pixels.
            blurPass(pixels, buffer, width, height, radius, 1, width);
            blurPass(buffer, pixels, height, width, radius, width, 1);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with its neighbours along one direction: lines of the given length,
     * pixels step apart inside a line and lines lineStep apart.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges and count shrinks with it: with radius 2,
                // pixel 0 averages pixels 0 to 2 only.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[start + k * step];
                    // Unsigned shift, so an alpha above 127 is not read as negative.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                // Integer division rounds each channel down.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
