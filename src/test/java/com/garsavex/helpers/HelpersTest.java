/*
 * Checks the app's helper utilities under Robolectric with a US English locale: query-string
 * parsing, euro-based currency conversion, date formatting and parsing, comparators and text
 * formatting. The currency test writes exchange rates to the app's database and deletes them again
 * in a finally block. The date test changes the JVM's default time zone and restores it before
 * continuing.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.ExchangeRates;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The helpers' rules: query strings, currency conversion, dates, sorting and text formatting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class HelpersTest {

    @Test
    public void queryStringBecomesParameters() {
        Map<String, String> expected = new HashMap<>();
        expected.put("location_id", "8");
        expected.put("coupon", "");
        expected.put("utm", "a b");
        // For a repeated key the last value wins (8 replaces 7035). "coupon=" keeps an empty
        // value. "flag", which has no '=', and "x=1=2", which has two, are both dropped. The space
        // in "a b" is kept as is.
        assertEquals(expected, StringUtils.queryToParameters("location_id=7035&coupon=&flag&x=1=2&utm=a b&location_id=8"));
        assertTrue(StringUtils.queryToParameters(null).isEmpty());
        // Empty tokens are kept, including a trailing one, so "a,,b," splits into four parts.
        assertArrayEquals(new String[]{"a", "", "b", ""}, StringUtils.split("a,,b,", ','));
        assertArrayEquals(new String[]{"", "a"}, StringUtils.split(",a", ','));
        assertEquals("SPRING", StringUtils.getUrlParameterByName("https://x.example/p?product_id=SPRING&a=1", "product_id"));
        assertNull(StringUtils.getUrlParameterByName("https://x.example/p?a=1", "product_id"));
    }

    @Test
    public void currencyConversionGoesThroughEuroRatesFromTheDatabase() throws Exception {
        // Each entry gives the amount of that currency per euro, so conversions between two
        // currencies pass through EUR.
        ExchangeRatesManager.getInstance().parseAndStoreEuroExchangeRates("CHF:1.25;JPY:160;");
        try {
            CurrencyConverter converter = CurrencyConversionManager.getInstance();
            // 10 CHF / 1.25 = 8.00 EUR, with two decimal places.
            assertEquals(new BigDecimal("8.00"), converter.toEuro("CHF", 10));
            assertEquals(new BigDecimal("1600"), converter.fromEuro("JPY", 10));
            // 10 CHF = 8.00 EUR = 1280 JPY, and back again.
            assertEquals(new BigDecimal("1280"), converter.convert("CHF", "JPY", 10));
            // 1280 JPY / 160 = 8 EUR, and 8 × 1.25 = 10.00 CHF, which returns the starting amount.
            assertEquals(new BigDecimal("10.00"), converter.convert("JPY", "CHF", 1280));
            assertEquals(new BigDecimal("2.35"), converter.fromEuro("EUR", 2.345, RoundingMode.HALF_UP));
            // Without an explicit rounding mode, 2.345 comes out as 2.34, whereas HALF_UP above
            // gives 2.35.
            assertEquals(new BigDecimal("2.34"), converter.fromEuro("EUR", 2.345));
            try {
                // SEK has no stored rate, so the conversion must throw instead of returning a
                // value.
                converter.convert("CHF", "SEK", 1);
                fail("converted to a currency without a rate");
            } catch (UnsupportedOperationException expected) {
            }
        } finally {
            // Removes only the two rows inserted above, matched on currency_to, so other tests
            // never see these rates.
            DeleteBuilder<ExchangeRates, Void> delete = DBHelperFactory.getHelper().getExchangeRatesDao().deleteBuilder();
            delete.where().in("currency_to", "CHF", "JPY");
            delete.delete();
        }
    }

    @Test
    public void datesAreFormattedAndParsed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // A map installed at 2021-03-04 20:00 UTC (5 March, 05:00 in Tokyo) is stored less the
            // zone offset, as the map provider does, and shown with the local date.
            long installed = 1614888000000L;
            // Tokyo is nine hours ahead of UTC, so the stored instant is the install time minus
            // nine hours.
            Date stored = new Date(installed - TimeZone.getDefault().getOffset(installed));
            // The formatter shifts the stored value back to the local day, giving 5 March in the
            // en-US short form.
            assertEquals("3/5/21", DateHelper.getFormattedDate(RuntimeEnvironment.getApplication(), stored));
        } finally {
            // Restores the default zone so the parsing below and later tests run in the original
            // zone.
            TimeZone.setDefault(zone);
        }
        // 10:00 UTC on 4 March 2021 is 1614888000 − 36000 = 1614852000 seconds.
        assertEquals(1614852000L, StringUtils.getTimeFromDateString("Thu, 04 Mar 2021 10:00:00 +0000",
                "EEE, dd MMM yyyy HH:mm:ss Z", TimeUnit.SECONDS));
        // The preview countdown: hours are not wrapped at a day.
        assertEquals("25:01:01", StringUtils.getTimeString(90_061_000L));
    }

    @Test
    public void integerSortKeepsMissingValuesLastInBothDirections() {
        IntegerPropertyExtractor<Integer> value = new IntegerPropertyExtractor<Integer>() {
            @Override
            public int extract(Integer object) {
                return object;
            }
        };
        // Missing facts are sorted with Integer.MAX_VALUE (ascending) or MIN_VALUE (descending).
        List<Integer> ascending = new ArrayList<>(Arrays.asList(Integer.MAX_VALUE, 7, -5, 3));
        // In ascending order Integer.MAX_VALUE sorts last. The pair −5 and MAX_VALUE checks that
        // the comparison does not overflow.
        Collections.sort(ascending, ComparatorFactory.newIntegerComparator(value, true));
        assertEquals(Arrays.asList(-5, 3, 7, Integer.MAX_VALUE), ascending);
        List<Integer> descending = new ArrayList<>(Arrays.asList(Integer.MIN_VALUE, 3, -5, 7));
        // In descending order Integer.MIN_VALUE sorts last, after −5.
        Collections.sort(descending, ComparatorFactory.newIntegerComparator(value, false));
        assertEquals(Arrays.asList(7, 3, -5, Integer.MIN_VALUE), descending);
    }

    @Test
    public void objectSortPutsNullsLastAndComparesNamesByLocale() {
        ObjectPropertyExtractor<Date, Date> self = new ObjectPropertyExtractor<Date, Date>() {
            @Override
            public Date extract(Date object) {
                return object;
            }
        };
        List<Date> dates = new ArrayList<>(Arrays.asList(null, new Date(1), new Date(3), new Date(2)));
        // Sorts newest first, and the null date still goes to the end.
        Collections.sort(dates, ComparatorFactory.newDateComparator(self, false));
        assertEquals(Arrays.asList(new Date(3), new Date(2), new Date(1), null), dates);

        ObjectPropertyExtractor<String, String> name = new ObjectPropertyExtractor<String, String>() {
            @Override
            public String extract(String object) {
                return object;
            }
        };
        List<String> names = new ArrayList<>(Arrays.asList("zurich", "Ålesund", "Berlin", "aachen"));
        // German collation ignores case and sorts Å with A, so "aachen" comes before "Ålesund",
        // then "Berlin" and "zurich".
        Collections.sort(names, ComparatorFactory.newLocaleSensitiveStringComparator(name, Locale.GERMANY, true));
        assertEquals(Arrays.asList("aachen", "Ålesund", "Berlin", "zurich"), names);
    }

    @Test
    public void textIsShortenedAndSizedForDisplay() throws Exception {
        // Zero is printed with no unit.
        assertEquals("0", StringUtils.getReadableFileSize(0, "#"));
        // Units are powers of 1024, so 1024 bytes shows as 1 KB.
        assertEquals("1 KB", StringUtils.getReadableFileSize(1024, "#"));
        // 1,500,000 / 1024 / 1024 ≈ 1.43, shown with one decimal as 1.4 MB.
        assertEquals("1.4 MB", StringUtils.getReadableFileSize(1_500_000, StringUtils.DECIMAL_FORMAT_SINGLE_DECIMAL));
        // With word cutting on, the text is cut back to the last whole word that fits in 12
        // characters ("Old Town"), then the ellipsis is added.
        assertEquals("Old Town\u2026", StringUtils.ellipsizeText("Old Town Square", 12, true));
        // With word cutting off, exactly 12 characters are kept and the ellipsis is added after
        // them.
        assertEquals("Old Town Squ\u2026", StringUtils.ellipsizeText("Old Town Square", 12, false));
        assertEquals("short", StringUtils.ellipsizeText("short", 12, true));
        assertEquals("Open daily", StringUtils.stripSimpleHtml("<b>Open</b> <i>daily</i>"));
        // A null element is written as the text "null".
        assertEquals("a, b, null", StringUtils.join(Arrays.asList("a", "b", null), ", "));
        assertEquals("1,2", StringUtils.join(new int[]{1, 2}, ','));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", StringUtils.digest("a", "MD5"));
        assertEquals("Google Play", com.garsavex.billing.BillingFactory.BillingMethod.GOOGLE_PLAY.toString());
    }

    @Test
    public void longerDigestsKeepTheirLeadingZeros() throws Exception {
        // Both hex digests begin with a zero digit, which must be kept so the SHA-256 result has
        // 64 characters and the SHA-1 result has 40.
        assertEquals("0a8ad51fea30c29587f61bd8420a49602aa78304833627829cd29d7594ce3c57", StringUtils.digest("Dublin", "SHA-256"));
        assertEquals("062b06ba8e755765c6b049809b7430fd54fe5b21", StringUtils.digest("Berlin", "SHA-1"));
    }
}
