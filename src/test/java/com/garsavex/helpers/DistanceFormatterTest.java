/*
 * Each test pins one expected output of DistanceFormatter or DistanceUnit. The formatter tests
 * take a formatter from getDefaultForLocale or from the Builder and compare the strings that
 * format returns for raw distances. The remaining tests call DistanceUnit.convert directly, or
 * expect format to throw on a negative value.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class DistanceFormatterTest {

    @Test
    public void metricLocalePicksTheLargestThresholdReached() {
        // The UK is expected to get kilometres and metres, so the unit switches from metres to
        // kilometres once 1000 m is reached.
        DistanceFormatter formatter = DistanceFormatter.getDefaultForLocale(Locale.UK);
        assertEquals("500 m", formatter.format(500, DistanceUnit.METERS));
        assertEquals("1.5 km", formatter.format(1500, DistanceUnit.METERS));
        assertEquals("25 km", formatter.format(25000, DistanceUnit.METERS));
    }

    @Test
    public void usLocaleMixesFeetYardsAndMiles() {
        DistanceFormatter formatter = DistanceFormatter.getDefaultForLocale(Locale.US);
        // 3 m is 9.84 ft and 100 m is 109.36 yd; both expected strings show the whole part only.
        assertEquals("9 ft", formatter.format(3, DistanceUnit.METERS));
        assertEquals("109 yd", formatter.format(100, DistanceUnit.METERS));
        assertEquals("1.2 mi", formatter.format(2000, DistanceUnit.METERS));
    }

    @Test
    public void thresholdsInMixedUnitsAreOrderedBySizeAndStartAtTheirValue() {
        // The builder's base unit is metres with 0 decimals, and the mile threshold is added
        // before the yard threshold, so the assertions show that they are used by size and not by
        // the order they were added in.
        DistanceFormatter formatter = new DistanceFormatter.Builder(DistanceUnit.METERS, 0)
                .addThreshold(1, DistanceUnit.MILES, 2).addThreshold(100, DistanceUnit.YARDS, 0).build();
        // 91.43 m is just under 100 yd, so the base unit still applies.
        assertEquals("91 m", formatter.format(91.43, DistanceUnit.METERS));
        assertEquals("100 yd", formatter.format(91.44, DistanceUnit.METERS));
        // 1.7 km is 1.0563 mi, past the 1 mi threshold with 2 decimals, and the expected string
        // keeps 1.05.
        assertEquals("1.05 mi", formatter.format(1.7, DistanceUnit.KILOMETERS));
        DistanceFormatter metric = DistanceFormatter.getDefaultForLocale(Locale.GERMANY);
        // 999.9 m stays in metres and is shown as 999, not rounded up to 1000.
        assertEquals("999 m", metric.format(999.9, DistanceUnit.METERS));
        assertEquals("1.0 km", metric.format(1000, DistanceUnit.METERS));
        assertEquals("20 km", metric.format(20, DistanceUnit.KILOMETERS));
    }

    @Test
    public void unitsConvertBothWaysAndClampAtTheLargestDouble() {
        assertEquals(5279.9869, DistanceUnit.FEET.convert(1, DistanceUnit.MILES), 1e-9);
        assertEquals(0.621373, DistanceUnit.MILES.convert(1, DistanceUnit.KILOMETERS), 1e-6);
        assertEquals(91.44, DistanceUnit.CENTIMETERS.convert(1, DistanceUnit.YARDS), 1e-9);
        assertEquals(1.0936, DistanceUnit.YARDS.convert(1, DistanceUnit.METERS), 1e-9);
        // Multiplying Double.MAX_VALUE metres by 100 would overflow to infinity, so the expected
        // result is the clamped largest finite double, and the same holds for the negative side.
        assertEquals(Double.MAX_VALUE, DistanceUnit.CENTIMETERS.convert(Double.MAX_VALUE, DistanceUnit.METERS), 0);
        assertEquals(-Double.MAX_VALUE, DistanceUnit.CENTIMETERS.convert(-Double.MAX_VALUE, DistanceUnit.METERS), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeDistanceIsRefused() {
        DistanceFormatter.getDefaultForLocale(Locale.UK).format(-1, DistanceUnit.METERS);
    }
}
