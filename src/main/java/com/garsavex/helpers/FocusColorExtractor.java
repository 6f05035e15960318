/*
 * Samples a bitmap on a grid and counts each exact pixel colour that is neither near-grey nor too
 * dark or too bright. Each counted colour then gets a score from its saturation, from how far its
 * brightness lies from 0.6, and from its count. The highest-scoring colour is passed through
 * ColorManager.getNormalizedReadableColor. When no sampled pixel qualifies, the result is
 * Color.TRANSPARENT.
 */
package com.garsavex.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

public class FocusColorExtractor {
	
    private static final int GREY_RANGE_TOLERANCE = 20;
    private static final int RGB_SUM_LOWER_THRESHOLD = 200;
    private static final int RGB_SUM_UPPER_THRESHOLD = 550;
    
    private static final float SAMPLE_SIZE_RATIO = 0.05f;


    public static int getFocusColor(Bitmap image) {
    	
        int[] rgb = new int[3];
        int i;
        SparseIntArray colorFrequency = new SparseIntArray();
        
        final int height = image.getHeight();
        final int width = image.getWidth();
        int currentColor;
    	// The step is 5% of the side, but at least 1 pixel. A width of 100 samples every 5th
    	// column, while a width of 10 gives 0.5, truncated to 0, so every column is sampled.
    	int spaceX = Math.max(1, (int) ((float) width * SAMPLE_SIZE_RATIO));
    	int spaceY = Math.max(1, (int) ((float) height * SAMPLE_SIZE_RATIO));
    	    	
        for (int x = 0; x < width; x += spaceX) {
            for (int y = 0; y < height; y += spaceY) {
                currentColor = image.getPixel(x, y);
                colorToRGB(currentColor, rgb);
                if (!isGreyWhiteOrBlack(rgb)) {
                    // Missing keys read as 0, so the first sighting of a colour stores 1.
                    int colorFreq = colorFrequency.get(currentColor);
                    colorFrequency.put(currentColor, ++colorFreq);
                }
            }
        }

        int resultColor = Color.TRANSPARENT;
        int sColorFreqSize = colorFrequency.size();
        if (sColorFreqSize == 0) {
            resultColor = Color.TRANSPARENT;
        } else {
            int color;
            double currentFitness;
            double maxFitness = 0;
            float[] hsv = new float[3];

            for (i = 0; i < sColorFreqSize; i++) {
                color = colorFrequency.keyAt(i);

                Color.colorToHSV(color, hsv);
                // Favours saturated colors with a brightness near 0.6 that occur often.
                currentFitness = (Math.pow((hsv[1] * 10f), 2) / (Math.abs(0.6f - hsv[2]) * 10f) + colorFrequency.valueAt(i));
                if (currentFitness > maxFitness) {
                    maxFitness = currentFitness;
                    resultColor = color;
                }
            }
            resultColor = ColorManager.getNormalizedReadableColor(resultColor);
        }
        return resultColor;
    }

    private static void colorToRGB(int color, int[] rgb) {
        rgb[0] = (color >> 16) & 0xFF;
        rgb[1] = (color >> 8) & 0xFF;
        rgb[2] = (color) & 0xFF;
    }

    /**
     * The red-green and red-blue differences are tested separately. A colour counts as grey if red
     * is within 20 of both green and blue.
     */
    private static boolean isGreyWhiteOrBlack(int[] rgb) {
        boolean isGreyOrWhite;
        boolean isBlack = false;

        int rg = rgb[0] - rgb[1];
        int rb = rgb[0] - rgb[2];
        int rgb_sum = rgb[0] + rgb[1] + rgb[2];

        isGreyOrWhite = (rg <= GREY_RANGE_TOLERANCE && rg >= -GREY_RANGE_TOLERANCE)
                && (rb <= GREY_RANGE_TOLERANCE && rb >= -GREY_RANGE_TOLERANCE);

        if (!isGreyOrWhite) {
            // Colours whose channel sum is under 200 or over 550 are also rejected. For example,
            // (250, 200, 150) passes the grey test but sums to 600.
            isBlack = (!(rgb_sum >= RGB_SUM_LOWER_THRESHOLD)
                    || rgb_sum > RGB_SUM_UPPER_THRESHOLD);

        }

        return isGreyOrWhite || isBlack;
    }
}
