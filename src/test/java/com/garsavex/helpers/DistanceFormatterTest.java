package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class DistanceFormatterTest {

    @Test
    public void metricLocalePicksTheLargestThresholdReached() {
        DistanceFormatter formatter = DistanceFormatter.getDefaultForLocale(Locale.UK);
        assertEquals("500 m", formatter.format(500, DistanceUnit.METERS));
        assertEquals("1.5 km", formatter.format(1500, DistanceUnit.METERS));
        assertEquals("25 km", formatter.format(25000, DistanceUnit.METERS));
    }

    @Test
    public void usLocaleMixesFeetYardsAndMiles() {
        DistanceFormatter formatter = DistanceFormatter.getDefaultForLocale(Locale.US);
        assertEquals("9 ft", formatter.format(3, DistanceUnit.METERS));
        assertEquals("109 yd", formatter.format(100, DistanceUnit.METERS));
        assertEquals("1.2 mi", formatter.format(2000, DistanceUnit.METERS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeDistanceIsRefused() {
        DistanceFormatter.getDefaultForLocale(Locale.UK).format(-1, DistanceUnit.METERS);
    }
}
